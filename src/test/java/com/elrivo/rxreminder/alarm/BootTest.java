/*
 * Checks recovery after a restart. Two doses and two appointments are inserted: the first of each
 * falls due 400 ms from now, and the others an hour and two hours later. Both schedulers arm their
 * alarms; the test then waits past the due time and cancels the alarms, as a restart would, before
 * sending ACTION_BOOT_COMPLETED. Afterwards only the two later items have alarms, and the two
 * overdue ones have been notified. Rows and system services come from the static fixtures of
 * ReminderAlarmTest.
 */
package com.elrivo.rxreminder.alarm;

import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.alarms;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.context;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.insert;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.instance;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.notifications;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.reminder;
import static com.elrivo.rxreminder.alarm.ReminderAlarmTest.waitPast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.elrivo.rxreminder.ReminderNotificationActivity;
import com.elrivo.rxreminder.TestSupport;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** After a restart the alarms are set again and what fell due meanwhile is notified. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * Runs after each test so that the receiver's background work cannot spill into the next
     * test's database.
     */
    @After
    public void settle() {
        TestSupport.idle();
    }

    @Test
    public void bootSetsBothAlarmsAgainAndNotifiesWhatFellDueMeanwhile() throws Exception {
        long reminder = reminder("Morning", "");
        // Due 400 ms ahead, so the alarms are set for a future moment that waitPast then lets
        // pass.
        long due = System.currentTimeMillis() + 400;
        long dose = instance(reminder, due);
        instance(reminder, due + 3600000L);
        // Check-up is due together with the first dose; Dentist is due two hours later.
        insert(Table.Appointment.CONTENT_URI, Table.Appointment.createValues(1, due, "Check-up", 2));
        insert(Table.Appointment.CONTENT_URI, Table.Appointment.createValues(1, due + 7200000L, "Dentist", 2));
        // The app set both alarms; then the phone is off while they are due, and the restart loses them.
        ScheduleAlarm.scheduleNextAlarm(context());
        ScheduleAppointmentAlarm.scheduleNextAlarm(context());
        // Both schedulers armed an alarm, one each.
        assertEquals(2, alarms().getScheduledAlarms().size());
        waitPast(due);
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Walks a copy, so cancelling cannot change the list while it is being walked.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            alarmManager.cancel(alarm.operation);
        }

        // idle waits until the receiver's background tasks and the main looper's messages are
        // done.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();

        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        // Sorted so that the check does not depend on the shadow's order. What remains is the dose
        // an hour ahead and the appointment two hours ahead.
        times.sort(null);
        assertEquals(List.of(due + 3600000L, due + 7200000L), times);

        // The dose notification's tap intent carries exactly the overdue dose's id, not the later
        // one.
        Notification doses = shadowOf(notifications()).getNotification(16585);
        assertNotNull(doses);
        assertArrayEquals(new long[] { dose }, shadowOf(doses.contentIntent).getSavedIntent()
                .getLongArrayExtra(ReminderNotificationActivity.IDS));
        Notification appointments = shadowOf(notifications()).getNotification(2381990);
        assertNotNull(appointments);
        // Only Check-up fell due while the phone was off, so the appointment notification counts
        // one.
        assertEquals(1, appointments.number);
    }
}
