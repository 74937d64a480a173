/*
 * Hosts the metrics entry screen for one reminder instance, setting its layout and an up-enabled
 * action bar titled with the metrics string; ReminderInstanceMetricFragment reads the instance id
 * from the intent this activity was started with.
 */
package com.elrivo.rxreminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;

public class ReminderInstanceMetricActivity extends ActivityBase {
    public static final String CLASS_NAME = ReminderInstanceMetricActivity.class.getName();

    public static final String REMINDER_INSTANCE_ID = "com.elrivo.rxreminder.ReminderInstanceMetricActivity.REMINDER_INSTANCE_ID";
    /**
     * Builds the same single extra that launchActivity puts on the intent, keyed by
     * REMINDER_INSTANCE_ID.
     */
    public static Bundle getExtraBundle(long reminderInstanceId) {
        Bundle bundle = new Bundle();
        bundle.putLong(REMINDER_INSTANCE_ID, reminderInstanceId);
        return bundle;
    }

    public static void launchActivity(Activity context, long reminderInstanceId) {
        Intent intent = new Intent(context, ReminderInstanceMetricActivity.class);
        intent.putExtra(REMINDER_INSTANCE_ID, reminderInstanceId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.reminder_instance_metric_activity_screen);
        ActionBar _actionBar = getSupportActionBar();
        // Shows up navigation and hides the logo so the title stands alone.
        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setDisplayUseLogoEnabled(false);
        
        _actionBar.setTitle(R.string.metrics);
    }
}
