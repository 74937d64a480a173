/*
 * Hosts the main reminder screen, which has a sliding side menu and a filter drop-down in the
 * action bar. onCreate builds the side menu from the static MENU table, whose row order must match
 * the position switch in the click listener. It also wires the action-bar list navigation so that
 * a chosen filter is saved under FILTER_SELECTED and passed through FilterCallback to the fragment
 * at R.id.fgmtReminderInstances. The saved filter is reselected at startup, and a password dialog
 * is shown on top when PASSWORD_SET is true. Both the options menu and the side menu launch other
 * screens, and the home button opens or closes the side menu.
 */
package com.elrivo.rxreminder;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.rxreminder.appointment.AppointmentActivity;
import com.elrivo.rxreminder.appointment.AppointmentsActivity;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.doctor.DoctorsActivity;
import com.elrivo.rxreminder.medicine.MedicinesActivity;
import com.elrivo.rxreminder.report.MetricGraphReportActivity;
import com.elrivo.rxreminder.setting.MetricsActivity;
import com.elrivo.rxreminder.setting.PasswordValidationDialogFragment;
import com.elrivo.rxreminder.setting.PatientsActivity;
import com.elrivo.rxreminder.setting.SettingsActivity;
import com.elrivo.rxreminder.setting.UnitsActivity;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingSherlockFragmentActivity;

public class ReminderInstancesActivity extends SlidingSherlockFragmentActivity {

    private static final String CLASS_NAME = ReminderInstancesActivity.class.getName();

    /**
     * Side-menu rows in display order. Each index is also the case number in onItemClick, so
     * inserting or reordering an entry means renumbering that switch too. Entries hold only
     * resource ids, so the label text is resolved when a row is drawn.
     */
    private static RxMenuItem[] MENU = new RxMenuItem[10];
    static {

        MENU[0] = RxMenuItem.create(R.string.reminders, R.drawable.alarm);
        MENU[1] = RxMenuItem.create(R.string.appointments, R.drawable.appointment);
        MENU[2] = RxMenuItem.create(R.string.metric_report, R.drawable.chart);
        MENU[3] = RxMenuItem.create(R.string.medicines, R.drawable.tablet);
        MENU[4] = RxMenuItem.create(R.string.patients, R.drawable.patient);
        MENU[5] = RxMenuItem.create(R.string.doctors, R.drawable.doctor);
        MENU[6] = RxMenuItem.create(R.string.units, R.drawable.scale);
        MENU[7] = RxMenuItem.create(R.string.metrics, R.drawable.metric_light);
        MENU[8] = RxMenuItem.create(R.string.settings, R.drawable.settings);
        MENU[9] = RxMenuItem.create(R.string.contact_us, R.drawable.email);
    }

    private ActionBar _actionBar;
    /**
     * Set from the fragment in onCreate; the navigation listener does nothing while this is null.
     */
    private FilterCallback _filterCallback;

    private Preferences _preferences;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.reminder_instances_activity_screen);

        // The behind view is the side menu, and its ListView is found below through
        // android.R.id.list.
        setBehindContentView(R.layout.list);

        // The behind offset leaves a home-button width of content visible while the menu is open.
        // A scroll scale of 0.25 moves the menu at a quarter of the content's speed, and
        // full-screen touch lets a swipe anywhere open it.
        getSlidingMenu().setBehindOffsetRes(R.dimen.actionbar_home_width);
        getSlidingMenu().setBehindScrollScale(0.25f);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        _preferences = new Preferences(this);

        _actionBar = getSupportActionBar();
        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setDisplayUseLogoEnabled(false);
        _actionBar.setTitle("");
        _actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // menu
        ListView lvMenu = (ListView) findViewById(android.R.id.list);

        int menuBg = getResources().getColor(R.color.menu_bg);
        // Stored in a field because the adapter's getView runs later and reads it for every row.
        _whiteColor = getResources().getColor(android.R.color.white);

        lvMenu.setBackgroundColor(menuBg);
        // The cache color hint matches the background, so rows don't show a different color while
        // the list scrolls.
        lvMenu.setCacheColorHint(menuBg);

        Resources resources = getResources();
        // Captured as final so the anonymous adapter can use it as the gap between icon and label.
        final float padding = resources.getDimension(R.dimen.view_margin);

        ArrayAdapter<RxMenuItem> menuAdapter = new ArrayAdapter<RxMenuItem>(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, MENU) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Rows are recycled, so a new view is inflated only when the list has none to
                // reuse. Every field is set each time, so a reused row shows no stale text or
                // icon.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null);
                }

                TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                text1.setTextColor(_whiteColor);

                RxMenuItem item = getItem(position);

                text1.setText(getString(item.Name));
                text1.setCompoundDrawablePadding((int) padding);
                // Puts the icon to the left of the label at its own size.
                text1.setCompoundDrawablesWithIntrinsicBounds(item.Drawable, 0, 0, 0);

                return convertView;
            }

        };

        menuAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);

        lvMenu.setAdapter(menuAdapter);

        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position is the index into MENU; position 9 sends an email through contactUs
                // instead of opening a screen.
                switch (position) {

                    case 0 :

                        RemindersActivity.launchActivity(ReminderInstancesActivity.this, false);
                        break;

                    case 1 :

                        AppointmentsActivity.launchActivity(ReminderInstancesActivity.this);
                        break;

                    case 2 :

                        MetricGraphReportActivity.launchActivity(ReminderInstancesActivity.this);
                        break;

                    case 3 :

                        MedicinesActivity.launchActivity(ReminderInstancesActivity.this);
                        break;

                    case 4 :

                        PatientsActivity.launchActivity(ReminderInstancesActivity.this);
                        break;

                    case 5 :

                        DoctorsActivity.launchActivity(ReminderInstancesActivity.this);
                        break;

                    case 6 :

                        UnitsActivity.launchActivity(ReminderInstancesActivity.this);
                        break;

                    case 7 :

                        MetricsActivity.launchActivity(ReminderInstancesActivity.this);
                        break;

                    case 8 :

                        SettingsActivity.launchActivity(ReminderInstancesActivity.this);
                        break;

                    case 9 :

                        contactUs();
                        break;
                }

            }
        });

        // drop down
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),
                R.array.filters, R.layout.sherlock_spinner_item);

        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

        // Spinner positions 0, 1 and 2 map to filter codes 1, 2 and 3. For example, picking the
        // second entry stores 2 and calls filter(2). Positions beyond 2 are ignored.
        _actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {

            public boolean onNavigationItemSelected(int itemPosition, long itemId) {

                if (_filterCallback != null) {

                    if (itemPosition == 0) {

                        _preferences.setInt("FILTER_SELECTED", 1);
                        _filterCallback.filter(1);
                    }
                    else if (itemPosition == 1) {

                        _preferences.setInt("FILTER_SELECTED", 2);
                        _filterCallback.filter(2);
                    }
                    else if (itemPosition == 2) {

                        _preferences.setInt("FILTER_SELECTED", 3);
                        _filterCallback.filter(3);
                    }
                }

                return false;
            }
        });

        // setup callback
        _filterCallback = (FilterCallback) getSupportFragmentManager().findFragmentById(R.id.fgmtReminderInstances);

        // Inverse of the listener's mapping: a stored 2 selects position 1 and a stored 3 selects
        // position 2. A stored 1, any other value, or a missing key (which defaults to 1) selects
        // position 0.
        int filter = _preferences.getInt("FILTER_SELECTED", 1);
        _actionBar.setSelectedNavigationItem(filter == 2
                ? 1
                : filter == 3 ? 2 : 0);

        // show password dialog
        if (_preferences.getBoolean("PASSWORD_SET")) {

            Log.i(CLASS_NAME, "Password security is enabled, requesting for password.");

            // Shown after the screen is built, so the password prompt sits over the reminder list.
            PasswordValidationDialogFragment fragment = new PasswordValidationDialogFragment();
            showDialog(fragment, "Dialog");
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.reminder_instances, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {

            // Home toggles the side menu rather than navigating up, even though the action bar
            // shows it as an up button.
            case android.R.id.home :

                toggle();
                result = true;
                break;

            case R.id.menu_reminder_instances_add_reminder :

                // Opens the reminder detail screen with no extras.
                Intent intent = new Intent(this, ReminderDetailActivity.class);
                startActivity(intent);
                result = true;
                break;

            case R.id.menu_reminder_instances_add_appointment :

                AppointmentActivity.launchActivity(this);
                result = true;
                break;

            case R.id.menu_reminder_instances_reminders :

                intent = new Intent(this, RemindersActivity.class);
                startActivity(intent);
                result = true;
                break;

            case R.id.menu_reminder_instances_medications :

                intent = new Intent(this, MedicinesActivity.class);
                startActivity(intent);
                result = true;
                break;

            case R.id.menu_reminder_instances_settings :

                intent = new Intent(this, com.elrivo.rxreminder.setting.SettingsActivity.class);
                startActivity(intent);
                result = true;
                break;

            case R.id.menu_reminder_instances_contact_us :

                contactUs();
                result = true;
                break;

            default :

                // Unhandled ids go to the superclass so that its own items still work.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void contactUs() {

        // Asks the system for an app that handles a plain-text send, prefilled with one recipient
        // and a fixed subject.
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@app.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Rx Reminder");
        intent.setType("text/plain");

        startActivity(intent);
    }

    /**
     * Row label color, read in onCreate; it stays 0, which is transparent, until then.
     */
    private int _whiteColor;

    /**
     * A plain pair of resource ids for one side-menu row: a string id for the label and a drawable
     * id for the left icon.
     */
    static class RxMenuItem {

        public int Name;
        public int Drawable;

        public static RxMenuItem create(int name, int drawable) {

            RxMenuItem item = new RxMenuItem();
            item.Name = name;
            item.Drawable = drawable;

            return item;
        }

    }

}
