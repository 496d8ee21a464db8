package hu.zalroro.macrofarm;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import hu.zalroro.corelibrary.http.HttpClient;

import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.PreferenceManager;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.activity.SplashActivity;
import hu.zalroro.macrofarm.view.fragment.MyLandFragment;
import stubs.webservice.WebserviceStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does: the web service stand-in on this machine, the launcher activity,
 * then the MainActivity it opens, waiting for the tasks that talk to the stand-in.
 */
public class AppDriver {

    /** Starts the stand-in once a JVM and points Config at it, before Config loads. */
    public static void useWebserviceStandIn() throws Exception {
        if (System.getProperty("macrofarm.webservice") == null) {
            System.setProperty("macrofarm.webservice", WebserviceStub.start(0));
        }
    }

    /**
     * Runs the main looper until the condition holds, letting background tasks finish; the clock
     * moves on a little each round, so frames (layout of new list rows) and timers come due.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Application process;

    /** The launcher activity of the newest launch. */
    public static SplashActivity splash;

    /**
     * Robolectric gives each test a new application but keeps the app's static singletons, which
     * on a device live and die with the process: a new test starts them afresh.
     */
    private static void newProcess() throws Exception {
        if (process == RuntimeEnvironment.getApplication()) {
            return;
        }
        process = RuntimeEnvironment.getApplication();
        Field preferences = PreferenceManager.class.getDeclaredField("mInstance");
        preferences.setAccessible(true);
        preferences.set(null, null);
        LoginManager.instance = null;
        MyLandFragment.LAND_LIST = null;
        Field cookies = HttpClient.class.getDeclaredField("msCookieManager");
        cookies.setAccessible(true);
        cookies.set(null, new CookieManager());
    }

    /** The MainActivity that launch opened last. */
    public static ActivityController<MainActivity> main;

    /** The splash passes and opens MainActivity, which is run until no progress bar shows. */
    public static MainActivity launch() throws Exception {
        useWebserviceStandIn();
        newProcess();
        // The device's GPS is off, so the splash asks for no location permission and goes on.
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity m = main.get();
        waitFor(() -> shown(m) != null && m.content.getVisibility() == View.VISIBLE);
        return m;
    }

    private static List<Runnable> held;

    /** From here on the web service calls that screens start wait for leaveBeforeTheAnswers. */
    public static void holdAnswers() {
        held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /**
     * The user has left the app and the system ends MainActivity, as it may; then the held calls
     * are made and their answers come.
     */
    public static void leaveBeforeTheAnswers() throws InterruptedException {
        ShadowPausedAsyncTask.overrideExecutor(null);
        main.pause().stop().destroy();
        for (Runnable call : held) {
            Thread thread = new Thread(call);
            thread.start();
            thread.join();
        }
        waitFor(() -> true);
    }

    /** Registers an account on the stand-in (a test's setup, not a job) and returns its e-mail. */
    public static String newUser(String password, int expertIdentifier) throws Exception {
        useWebserviceStandIn();
        String email = "gazda" + System.nanoTime() + "@macrofarm.hu";
        WebserviceManager.GetInstance().Registration(email, password, expertIdentifier, "Teszt Gazda", 1);
        return email;
    }

    /** Logs in through the account menu's login dialog, as a user does. */
    public static void logIn(final MainActivity m, String email, String password) {
        m.findViewById(R.id.activity_main_action_bar_account_btn).performClick();
        m.findViewById(R.id.login_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_login_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.fragment_login_password)).setText(password);
        dialog.findViewById(R.id.fragment_login_login).performClick();
        waitFor(() -> LoginManager.GetInstance(m).IsLogged(m) && shown(m) instanceof MyLandFragment
                && m.content.getVisibility() == View.VISIBLE);
    }

    /** The text of the newest pop-up message (MainActivity.toastUp). */
    public static String popupText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString();
    }

    /** The fragment in the content frame. */
    public static Fragment shown(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
