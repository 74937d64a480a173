/*
 * Robolectric tests of the home-screen widget. Creating the widget, or pressing its refresh
 * button, makes the provider start RxWidgetService. The test then runs that service by hand, idles
 * until the service's background run is done, and reads the widget's view from the shadow
 * AppWidgetManager. Taps on that view are checked through the activities the application records
 * as started. Doses are made with ReminderAlarmTest's helpers, and that class also opens the
 * notification screen.
 */
package com.elrivo.rxreminder.widget;

import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.context;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.instance;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.reminder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.ReminderDetailActivity;
import com.elrivo.rxreminder.ReminderNotificationActivity;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.alarm.ReminderAlarmTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget shows the next doses, refreshes, and opens its screens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @After
    public void settle() {
        TestSupport.idle();
    }

    /**
     * Made anew for each test instance, on the same application context the data helpers use.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));

    /**
     * Runs the service that the provider started, as the system would, until its background run
     * has ended: that run sets the widget's texts before its taps, so the text alone does not tell.
     */
    private View runStartedService(int widget, String expectedName) {
        // Removes the provider's recorded start request, so each call handles one update.
        Intent started = shadowOf((Application) context()).getNextStartedService();
        assertEquals(RxWidgetService.class.getName(), started.getComponent().getClassName());
        // Start flags 0 and start id 1, as a first start would have.
        Robolectric.buildService(RxWidgetService.class, started).create().startCommand(0, 1);
        TestSupport.idle();
        // Fails unless the run has written the expected name.
        assertEquals(expectedName, text(widgets.getViewFor(widget), R.id.tvName));
        return widgets.getViewFor(widget);
    }

    /**
     * Fails on null if the view has no TextView with this id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void withNoWidgetsAndNoIdsTheServiceRunsAndStops() {
        // No widget exists and the intent carries no widget ids, yet the service must still end by
        // stopping itself.
        RxWidgetService service = Robolectric.buildService(RxWidgetService.class).create().startCommand(0, 1).get();
        assertTrue(TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void widgetShowsNextDosesRefreshesAndOpensTheirScreen() {
        // Adding the widget makes the provider start the service, which runStartedService then
        // takes up.
        int widget = widgets.createWidget(RxWidgetProvider.class, R.layout.rx_widget_layout);
        View view = runStartedService(widget, context().getString(R.string.no_reminders_widget));
        assertEquals(context().getString(R.string.create_reminder_widget), text(view, R.id.tvDetail));
        // With no reminders, a tap on the widget opens the reminder editor.
        view.findViewById(R.id.layout).performClick();
        assertEquals(ReminderDetailActivity.class.getName(),
                shadowOf((Application) context()).getNextStartedActivity().getComponent().getClassName());

        long reminder = reminder("Morning", "");
        // Two doses, one and two hours ahead.
        long next = instance(reminder, System.currentTimeMillis() + 3600000L);
        long after = instance(reminder, System.currentTimeMillis() + 7200000L);
        // Refresh makes the provider start the service again; runStartedService picks up that
        // start.
        view.findViewById(R.id.btnRefresh).performClick();
        TestSupport.idle();
        view = runStartedService(widget, "Morning");
        assertTrue(text(view, R.id.tvDetail).endsWith(", Ann"));

        view.findViewById(R.id.layout).performClick();
        Intent intent = shadowOf((Application) context()).getNextStartedActivity();
        // A tap passes the ids of both upcoming doses, nearest first.
        assertArrayEquals(new long[] { next, after }, intent.getLongArrayExtra(ReminderNotificationActivity.IDS));
        // Opened from the widget the screen only shows the doses: no buttons to handle them.
        ActivityController<ReminderNotificationActivity> screen = ReminderAlarmTest.open(intent);
        assertEquals(2, ReminderAlarmTest.list(screen).getAdapter().getCount());
        // The taken button is hidden on a screen opened this way.
        assertEquals(View.GONE, screen.get().findViewById(R.id.btnTaken).getVisibility());
    }
}
