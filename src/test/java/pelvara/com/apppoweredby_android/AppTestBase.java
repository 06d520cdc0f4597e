package pelvara.com.apppoweredby_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import pelvara.backend.Backend;

/** Starts the backend stand-in once on a free loopback port and points the app's config at it. */
public abstract class AppTestBase {
    protected static Backend backend;
    protected Application app;

    @Before
    public void startBackendAndConfigure() throws Exception {
        if (backend == null) {
            backend = Backend.start(0, new File("stubs/backend/data"));
        }
        app = RuntimeEnvironment.getApplication();
        newProcess();
        AppConfig.Instance(app).setConfigFromData(testConfig());
    }

    /**
     * As at a new process: no config or user singleton carried over (they load again from the
     * assets and preferences), no local broadcast receivers of the last test's screens, no
     * process-wide cookie store (SplashActivity installs one), and no in-app dialog still queued.
     */
    protected static void newProcess() throws Exception {
        java.net.CookieHandler.setDefault(null);
        ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(UserSingleton.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Application_PoweredBy.class, "displayAMessage", false);
        ReflectionHelpers.setStaticField(Application_PoweredBy.class, "displayIntent", null);
    }

    /**
     * Ends this test's app: its background tasks finish here (a late result would otherwise land
     * in the next test), and its 2 s timer stops acting on its stale screens.
     */
    @After
    public void endProcess() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        endTimer();
    }

    /** Stops the app's 2 s timer (a test that drives its ticks itself calls this first). */
    protected void endTimer() throws Exception {
        Field timer = Application_PoweredBy.class.getDeclaredField("idleTimer");
        timer.setAccessible(true);
        if (timer.get(app) != null) {
            ((Timer) timer.get(app)).cancel();
        }
    }

    /** The settings that point the app at this machine's stand-in. */
    protected JSONObject testConfig() throws Exception {
        String site = "http://" + backend.domain();
        return new JSONObject()
                .put("MainDomainString", backend.domain())
                .put("APIConnectivityString", "http://127.0.0.1")
                .put("LoginSignUpLink", site + "/signup")
                .put("LoginForgotPasswordLink", site + "/forgot-password")
                .put("WelcomeUrlString", site + "/welcome");
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected Intent nextStarted() {
        Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Waits for the app to start an activity of this class (skipping others) and creates it. */
    protected <T extends Activity> T launchNext(Class<T> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }
}
