/*
 * Walks LoadActivity's start-up under Robolectric: the loading view, the storage permission
 * request, ad callbacks and the handoff to UnityPlayerActivity with the level extra. Each test
 * builds the activity through start, advances the main looper with idle so delayed work runs, and
 * then reads the next started intent and the finishing state through the activity's shadow. The
 * cases cover the launcher path, a return to the app, a permission answered late, which ad close
 * ends loading, leaving mid-load, and the user-type rule behind isRegular.
 */
package com.Quavatec.BBM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start and resume, so the permission must be granted before it for the
     * activity to skip its request; with granted false the request is made during setup.
     */
    private ActivityController<LoadActivity> start(Intent intent, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(LoadActivity.class, intent).setup();
    }

    /**
     * The main looper runs posted delayed work only as its clock is advanced, so this is what lets
     * timed steps fire.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * getNextStartedActivity takes the oldest unread started intent, so any earlier unread one
     * would be read here instead; finishing shows the loader does not stay under the game.
     */
    private static void assertGameStarted(LoadActivity activity, String level) {
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(level, game.getStringExtra("level"));
        assertTrue(activity.isFinishing());
    }

    /** The README's start: the launcher's activity runs through to the game. */
    @Test
    public void launchShowsLoadingThenStartsGame() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher entry is LoadActivity itself.
        assertEquals(LoadActivity.class.getName(), launch.getComponent().getClassName());
        LoadActivity activity = start(launch.putExtra("level", "1"), true).get();
        View loading = activity.findViewById(R.id.loadingHolder);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Right after setup nothing has started yet; the game waits behind the loading view.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Six seconds covers the loading delay in these tests; the view is then hidden as
        // INVISIBLE, not GONE.
        idle(6);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertGameStarted(activity, "1");
    }

    @Test
    public void backToAppStartsGameWhenNoAdIsShown() {
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a return to the app; with no ad shown, the flow
        // still ends in the game.
        Intent intent = new Intent(app, LoadActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("level", "2");
        LoadActivity activity = start(intent, true).get();
        idle(6);
        assertGameStarted(activity, "2");
    }

    @Test
    public void storagePermissionHoldsTheGameUntilAnswered() {
        ActivityController<LoadActivity> controller =
                start(new Intent(app, LoadActivity.class).putExtra("level", "3"), false);
        LoadActivity activity = controller.get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 200 is the one the later onRequestPermissionsResult call has to carry.
        assertEquals(200, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The request shows up as a started intent on the shadow; reading it here keeps it from
        // being taken for a game launch below.
        shadowOf(activity).getNextStartedActivity(); // the permission dialog

        idle(6);
        // Even after the loading time, nothing starts and the activity stays open while the answer
        // is pending.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(200,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Pause and resume stand for the dialog closing; the resume path then retries, and two
        // seconds let it reach the game.
        controller.pause().resume();
        idle(2);
        assertGameStarted(activity, "3");
    }

    @Test
    public void backToAppRetryAfterThePermissionShowsTheBackToAppAd() {
        ActivityController<LoadActivity> controller = start(new Intent(app, LoadActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), false);
        idle(6);
        controller.get().onRequestPermissionsResult(200,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Built after the answer but before resume; its constructor sets it as the instance
        // QuavatecAdManager.getInstance returns, so the retry reaches its overrides.
        RecordingAdManager ads = new RecordingAdManager();
        controller.pause().resume();
        idle(2);
        assertEquals("backToApp", ads.shown);
    }

    /**
     * Records which show method ran last; both return false, as when no ad is shown.
     */
    private class RecordingAdManager extends QuavatecAdManager {
        String shown;

        RecordingAdManager() {
            super(app);
        }

        @Override
        public boolean showStartAd() {
            shown = "start";
            return false;
        }

        @Override
        public boolean showBackToAppAd() {
            shown = "backToApp";
            return false;
        }
    }

    @Test
    public void onlyTheStartAdsCloseStartsTheGame() {
        LoadActivity activity = start(new Intent(app, LoadActivity.class).putExtra("level", "4"), true).get();
        activity.onInterstitialShow("OtherAd");
        // A close from an interstitial with another name leaves loading untouched.
        activity.onInterstitialClose("OtherAd");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity.onInterstitialShow("STARTAD");
        // The two names differ only in case, so the test expects the start ad's name match to
        // ignore case.
        activity.onInterstitialClose("startad");
        assertGameStarted(activity, "4");
    }

    @Test
    public void leavingWhileLoadingFinishesWithoutTheGame() {
        ActivityController<LoadActivity> controller = start(new Intent(app, LoadActivity.class), true);
        // Pausing before the delay runs out stands for leaving the app; the activity then finishes
        // without ever starting the game.
        controller.pause();
        idle(6);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void onlyTheProTypeIsNotRegular() {
        LoadActivity activity = start(new Intent(app, LoadActivity.class), true).get();
        // With no stored user type the user counts as regular, and any value but proType, such as
        // "gold", keeps it so.
        assertTrue(activity.isRegular());
        app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.userType), "gold").commit();
        assertTrue(activity.isRegular());
        app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.userType), app.getString(R.string.proType)).commit();
        assertFalse(activity.isRegular());
    }
}
