/*
 * Drives AlarmReceiver.onReceive directly with hand-built intents and checks what it posts through
 * the shadowed NotificationManager. One test shows that two alarms with one id leave a single
 * notification with the latest text, the app name as title and a tap intent aimed at
 * UnityPlayerActivity, and that a stored cancel flag for that id then removes it. The other checks
 * that an intent with no extras yields the error toast and no notification.
 */
package com.Quavatec.BBM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps every posted notification by id, so size and getNotification read what
     * onReceive left behind.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * The extra keys are the ones the receiver reads; app_name is fixed to "Game" so the title
     * check has a known value.
     */
    private void alarm(String message, int id) {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class)
                .putExtra("alarm_message", message).putExtra("idNotification", id)
                .putExtra("app_name", "Game"));
    }

    @Test
    public void alarmShowsReplacesOrCancelsItsNotification() {
        alarm("Come back", 7);
        alarm("Your reward waits", 7);
        // Both alarms used id 7, so a count of 1 shows the second replaced the first instead of
        // adding one.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(7);
        assertEquals("Game", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your reward waits", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The flag is keyed by the id as text, "7"; commit writes at once, so the next alarm
        // already sees it.
        app.getSharedPreferences("notifikacijaCancel", Context.MODE_PRIVATE).edit().putBoolean("7", true).commit();
        alarm("Silenced", 7);
        // Notification 7 existed before this alarm, so null means the flag cancels it, not just
        // skips a new post.
        assertNull(notifications.getNotification(7));
    }

    @Test
    public void brokenAlarmShowsTheToast() {
        // With no extras at all, the receiver must still end in the toast instead of throwing.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals("There was an error somewhere, but we still received an alarm",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications.size());
    }
}
