/*
 * Builds one editable dosage row for each time in the TIMES extra and, on save, returns only the
 * dosages that differ from the default. Each row's time label carries its time string as a tag,
 * and that tag becomes the JSON key on save. The EditText values survive recreation through a
 * DOSAGES list, which onSaveInstanceState writes and onCreateView reads back by row index. Rows
 * are appended to llRoot in TIMES order, so the row index, the saved list index and the time order
 * all line up.
 */
package com.elrivo.rxreminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.commons.Preferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderMedicineDosageFragment extends FragmentBase {

    private long _id;
    private double _defaultDosage;
    /**
     * Existing per-time overrides keyed by time string. It is null when none were passed, and it
     * is replaced on save by the new overrides.
     */
    private JSONObject _customDosage;

    private LinearLayout llRoot;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.reminder_medicine_dosage_fragment_screen, container, false);

        // All input comes from the host activity's intent, not from fragment arguments.
        Bundle extras = getActivity().getIntent().getExtras();

        _id = extras.getLong(ReminderMedicineDosageActivity.MEDICINE_ID);
        _defaultDosage = extras.getDouble(ReminderMedicineDosageActivity.MEDICINE_DEFAULT_DOSAGE);

        TextView tvMedicineName = (TextView) v.findViewById(R.id.tvMedicineName);
        tvMedicineName.setText(extras.getString(ReminderMedicineDosageActivity.MEDICINE_NAME));

        TextView tvDefaultDosage = (TextView) v.findViewById(R.id.tvDefaultDosage);
        tvDefaultDosage.setText(String.format("%s %s", Double.toString(_defaultDosage),
                extras.getString(ReminderMedicineDosageActivity.MEDICINE_UNIT)));

        llRoot = (LinearLayout) v.findViewById(R.id.llRoot);

        String times = extras.getString(ReminderMedicineDosageActivity.TIMES);

        try {

            String customDosage = extras.getString(ReminderMedicineDosageActivity.MEDICINE_CUSTOM_DOSAGE);
            // An empty string means no overrides, which leaves _customDosage null so every row
            // shows the default.
            if (customDosage.length() != 0) {

                _customDosage = new JSONObject(customDosage);
            }
        }
        catch (JSONException e) {

            e.printStackTrace();
        }

        Preferences p = new Preferences(getActivity());

        // Example: TIMES "900,x,1300" gives two rows. "x" fails parseInt and is skipped before any
        // view is added, so row indices stay in step with the saved DOSAGES list.
        for (String s : times.split(",")) {

            try {

                int iTime = Integer.parseInt(s);

                View listItem = View.inflate(getActivity(), R.layout.dosage_item, null);
                TextView tvTime = (TextView) listItem.findViewById(R.id.tvTime);
                tvTime.setText(U.getFormattedTime(iTime, p.getBoolean("TIME_FORMAT")));
                // The tag is the raw string, not iTime, so the keys written on save match the keys
                // read from _customDosage here.
                tvTime.setTag(s);

                try {

                    // An override wins only when one exists for this exact time string. For
                    // example, default 1.0 with overrides {"900":2} gives 2.0 for 900 and 1.0 for
                    // 1300.
                    double d = _customDosage == null || !_customDosage.has(s) ? _defaultDosage : _customDosage.getDouble(s);
                    EditText etDosage = (EditText) listItem.findViewById(R.id.etDosage);
                    // Every row's field has the same id, so their own saved texts would overwrite
                    // one another; the fragment keeps them in order instead.
                    etDosage.setSaveEnabled(false);
                    // Before this row is added, the child count equals its index, so on recreation
                    // the row picks up the text saved for the same position.
                    etDosage.setText(savedInstanceState == null ? Double.toString(d)
                            : savedInstanceState.getStringArrayList("DOSAGES").get(llRoot.getChildCount()));
                }
                catch (JSONException e) {

                    e.printStackTrace();
                }

                llRoot.addView(listItem);
            }
            catch (NumberFormatException e) {

                e.printStackTrace();
            }
        }

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Collects the current field texts in row order; onCreateView reads them back by the same
        // index.
        ArrayList<String> dosages = new ArrayList<String>();
        for (int i = 0; i < llRoot.getChildCount(); i++) {

            dosages.add(((EditText) llRoot.getChildAt(i).findViewById(R.id.etDosage)).getText().toString());
        }
        outState.putStringArrayList("DOSAGES", dosages);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.item_save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {

            case R.id.menu_dialog_save :

                // Starts empty, so an earlier override that is now set back to the default is
                // dropped rather than kept.
                _customDosage = new JSONObject();

                for (int i = 0; i < llRoot.getChildCount(); i++) {

                    LinearLayout lItem = (LinearLayout) llRoot.getChildAt(i);
                    EditText etDosage = (EditText) lItem.findViewById(R.id.etDosage);
                    String text = etDosage.getText().toString();

                    try {

                        double dosage = Double.parseDouble(text);
                        // Only values that differ from the default are stored. For example,
                        // default 1.0 with fields "1.0" for 900 and "2.5" for 1300 gives
                        // {"1300":2.5}.
                        if (dosage != _defaultDosage) {

                            TextView tvTime = (TextView) lItem.findViewById(R.id.tvTime);

                            try {

                                _customDosage.put(tvTime.getTag().toString(), dosage);
                            }
                            catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }
                    }
                    catch (NumberFormatException e) {

                        // unparsable input is skipped, leaving the default dosage for that time
                    }
                }

                Intent intent = new Intent();
                intent.putExtra(ReminderMedicineDosageActivity.MEDICINE_ID, _id);
                intent.putExtra(ReminderMedicineDosageActivity.MEDICINE_CUSTOM_DOSAGE, _customDosage.toString());

                // Returns the id and the new overrides as a JSON string; leaving without saving
                // sets no result here.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

                result = true;
                break;

            default :

                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
