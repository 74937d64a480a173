/*
 * Hosts the dosage-customizing fragment and defines the intent extra keys that the fragment reads.
 * Callers start it with launchActivityForResult. That call packs the medicine id, name, unit,
 * default dosage, the comma-separated TIMES string and the custom dosages serialized from JSON.
 * The fragment reads these from this activity's intent and returns the edited dosages as the
 * result.
 */
package com.elrivo.rxreminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;

import org.json.JSONObject;

public class ReminderMedicineDosageActivity extends ActivityBase {

    public static final String MEDICINE_ID = "com.elrivo.rxreminder.ReminderMedicineDosageActivity.MEDICINE_ID";
    public static final String MEDICINE_NAME = "com.elrivo.rxreminder.ReminderMedicineDosageActivity.MEDICINE_NAME";
    public static final String MEDICINE_UNIT = "com.elrivo.rxreminder.ReminderMedicineDosageActivity.MEDICINE_UNIT";
    public static final String MEDICINE_DEFAULT_DOSAGE = "com.elrivo.rxreminder.ReminderMedicineDosageActivity.MEDICINE_DEFAULT_DOSAGE";
    public static final String MEDICINE_CUSTOM_DOSAGE = "com.elrivo.rxreminder.ReminderMedicineDosageActivity.MEDICINE_CUSTOM_DOSAGE";
    public static final String TIMES = "com.elrivo.rxreminder.ReminderMedicineDosageActivity.TIMES";

    public static final String CLASS_NAME = ReminderMedicineDosageActivity.class.getName();

    /**
     * Uses the same keys and values as launchActivityForResult, but puts them in a Bundle and
     * takes customDosage already as a string rather than a JSONObject.
     */
    public static Bundle getExtraBundle(long id, String name, String unit, double defaultDosage, String times, String customDosage) {

        Bundle bundle = new Bundle();
        bundle.putLong(MEDICINE_ID, id);
        bundle.putString(MEDICINE_NAME, name);
        bundle.putString(MEDICINE_UNIT, unit);
        bundle.putDouble(MEDICINE_DEFAULT_DOSAGE, defaultDosage);
        bundle.putString(MEDICINE_CUSTOM_DOSAGE, customDosage);
        bundle.putString(TIMES, times);

        return bundle;
    }

    public static void launchActivityForResult(Activity activity, long medicineId, String medicineName, String medicineUnit,
            double medicineDefaultDosage, String times, JSONObject customDosage, int requestCode) {

        Intent intent = new Intent(activity, ReminderMedicineDosageActivity.class);
        intent.putExtra(ReminderMedicineDosageActivity.MEDICINE_ID, medicineId);
        intent.putExtra(ReminderMedicineDosageActivity.MEDICINE_NAME, medicineName);
        intent.putExtra(ReminderMedicineDosageActivity.MEDICINE_UNIT, medicineUnit);
        intent.putExtra(ReminderMedicineDosageActivity.MEDICINE_DEFAULT_DOSAGE, medicineDefaultDosage);
        // The fragment parses this only when it is non-empty, and an empty JSONObject serializes
        // to "{}", so this path always hands it a JSON object.
        intent.putExtra(ReminderMedicineDosageActivity.MEDICINE_CUSTOM_DOSAGE, customDosage.toString());
        intent.putExtra(ReminderMedicineDosageActivity.TIMES, times);

        // The result arrives in the caller's onActivityResult under requestCode, carrying
        // MEDICINE_ID and MEDICINE_CUSTOM_DOSAGE when the user saves.
        activity.startActivityForResult(intent, requestCode);
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.reminder_medicine_dosage_activity_screen);

        ActionBar _actionBar = getSupportActionBar();
        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setDisplayUseLogoEnabled(false);
        // The title comes from a string resource, and the logo is hidden, so only the up arrow and
        // the title show.
        _actionBar.setTitle(R.string.customize_dosage);
    }

}
