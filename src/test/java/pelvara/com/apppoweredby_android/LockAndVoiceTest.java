/*
 * Drives the app under Robolectric through its start-up gates and voice entry points: the lock
 * screen at launch and after idle time, the confirm-user screen, and the voice-search and shortcut
 * screen that runs a trigger and answers by speech or in a dialog. Each test logs a user in
 * through the shared base, sets config flags and starts the splash screen. It then takes the next
 * started activity and presses its buttons. Robolectric shadows supply the task list, biometric
 * result, speech-engine callbacks, dialogs and toasts, and the main looper is idled so posted work
 * runs before each assertion.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LockAndVoiceTest extends ShellTestBase {

    /**
     * Runs the splash screen through its full lifecycle, then advances the paused main-looper
     * clock by three seconds so the navigation the splash posts with a delay has run before the
     * test reads which activity it started.
     */
    private void startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Types the password and taps unlock; callers read the outcome from isFinishing, since a wrong
     * password leaves the lock screen open and the right one finishes it.
     */
    private void unlockWithPassword(LockScreenActivity lock, String password) {
        ((EditText) lock.findViewById(R.id.lock_screen_password_edittext)).setText(password);
        lock.findViewById(R.id.lock_screen_password_unlock_button).performClick();
    }

    /** The lock at start and after the idle time-out; unlock goes on, Back keeps it, logging out is the way out. */
    @Test
    public void lockScreenAtStartAndAfterIdleTimeOut() throws Exception {
        login("erin", "Sh3llTour");
        // The shadow ActivityManager is given one running task with the main screen on top before
        // the app starts, so the lock flow runs with that task list in place.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        config("BiometricsScreenEnabled", true);
        startApp();
        LockScreenActivity lock = next(LockScreenActivity.class).get();
        // Back must not finish the lock screen, so it cannot be skipped without a password.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        unlockWithPassword(lock, "wrong");
        assertFalse(lock.isFinishing());
        unlockWithPassword(lock, "Sh3llTour");
        assertTrue(lock.isFinishing());
        Intent toMain = started(MainActivity.class.getName());

        // idle on the main screen: the app's timer locks it; the sensor's stand-in unlocks
        ShadowBiometricManager sensor = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(BiometricManager.class));
        // Reporting that biometrics can authenticate lets the idle lock offer the biometric prompt
        // that is later passed.
        sensor.setCanAuthenticate(true);
        // With an interval of 1 and a last touch dated 5000 ms back, the next idle check finds the
        // limit passed.
        config("BiometricsTimeOutInterval", 1);
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        // no touch for 5 s, then a tick of the app's idle timer (earlier tests' timers share the clock)
        Application_PoweredBy.onUserInteraction(new Date(System.currentTimeMillis() - 5000));
        // checkIdleTime is private, so it is reached by reflection and run once on the app
        // instance instead of waiting for the real timer.
        Method tick = Application_PoweredBy.class.getDeclaredMethod("checkIdleTime");
        tick.setAccessible(true);
        tick.invoke(app);
        LockScreenActivity idleLock = next(LockScreenActivity.class).get();
        // The idle lock is not flagged as coming from the splash, which tells it apart from the
        // launch lock.
        assertFalse(idleLock.getIntent().getBooleanExtra("fromSplash", false));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The biometric success callback arrives through the main looper, so it must be idled
        // before checking that the lock finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(idleLock.isFinishing());

        // the way out: log out
        LockScreenActivity third = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        third.findViewById(R.id.lock_screen_logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(SplashActivity.class.getName()));
        assertFalse(UserSingleton.Instance(app).isThereALoggedInUser());
    }

    /** Confirm-user at start: confirm goes to the main screen, "not me" logs out. */
    @Test
    public void userConfirmGoesOnOrLogsOut() throws Exception {
        login("erin", "Sh3llTour");
        config("ConfirmUserEnabled", true);
        startApp();
        UserConfirmActivity confirm = next(UserConfirmActivity.class).get();
        // The confirm screen shows the full display name of the user who logged in.
        assertEquals("Erin Eze", ((TextView) confirm.findViewById(R.id.user_confirm_name_textview)).getText().toString());
        confirm.findViewById(R.id.user_confirm_confirm_button).performClick();
        assertNotNull(started(MainActivity.class.getName()));

        // The user is still logged in after confirming, so a second start shows the confirm screen
        // again for the "not me" path.
        startApp();
        UserConfirmActivity again = next(UserConfirmActivity.class).get();
        again.findViewById(R.id.user_confirm_not_me_button).performClick();
        assertNotNull(started(SplashActivity.class.getName()));
        assertFalse(UserSingleton.Instance(app).isThereALoggedInUser());
    }

    /** Starts the voice/shortcut entry with this intent and lets its speech engine come up. */
    private VoiceSearchActivity voice(Intent intent) {
        VoiceSearchActivity screen = Robolectric.buildActivity(VoiceSearchActivity.class, intent).setup().get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return screen;
    }

    /** With a speech engine that failed to start, a voice trigger's reply shows in the dialog. */
    @Test
    public void voiceTriggerWithoutSpeechEngineRepliesInTheDialog() throws Exception {
        login("erin", "Sh3llTour");
        Robolectric.buildActivity(VoiceSearchActivity.class,
                new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "Open The Gate")).setup();
        // Init reports ERROR here, so the reply cannot be spoken and has to appear as the dialog's
        // message text.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog reply = ShadowDialog.getLatestDialog();
        assertEquals("The gate is opening, Erin", ((TextView) reply.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) reply).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(SplashActivity.class.getName()));
    }

    /** Voice phrases and launcher shortcuts from the login run their trigger at the stand-in. */
    @Test
    public void voiceSearchAndShortcutsRunTriggers() throws Exception {
        login("erin", "Sh3llTour");
        Intent search = new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "Open The Gate");
        voice(search);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        waitUntil(() -> shadowOf(tts).getLastSpokenText() != null);
        assertEquals("The gate is opening, Erin", shadowOf(tts).getLastSpokenText());
        // The splash only starts once the utterance-done callback fires with the success utterance
        // id.
        shadowOf(tts).getUtteranceProgressListener().onDone("com.apppoweredby.success");
        assertNotNull(started(SplashActivity.class.getName()));

        // A phrase naming a page opens the main screen and leaves a pending action whose URL is
        // the site's reports path.
        voice(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "show my reports"));
        assertNotNull(started(MainActivity.class.getName()));
        assertEquals(site() + "/shell/reports", UserSingleton.Instance(app).getPendingAction().fullUrlStr);

        // A phrase that matches nothing shows a toast and returns to the splash.
        voice(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "sing a song"));
        assertEquals("NOT SEARCHABLE", ShadowToast.getTextOfLatestToast());
        assertNotNull(started(SplashActivity.class.getName()));

        // Dynamic shortcuts are published after login; the gate shortcut is found by short label,
        // and contentEquals is used because the label is a CharSequence.
        ShortcutInfo gate = null;
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if ("Open the gate".contentEquals(s.getShortLabel())) gate = s;
        }
        assertNotNull(gate);
        // The shortcut's intent goes through the same screen, and for it the reply is checked in a
        // dialog rather than as spoken text.
        voice(gate.getIntent());
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog reply = ShadowDialog.getLatestDialog();
        assertEquals("The gate is opening, Erin", ((TextView) reply.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) reply).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(SplashActivity.class.getName()));
    }
}
