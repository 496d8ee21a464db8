package hu.zalroro.macrofarm;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import hu.zalroro.macrofarm.model.PreferenceManager;
import hu.zalroro.macrofarm.view.fragment.AlertsFragment;

import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.MyLandFragment;
import hu.zalroro.macrofarm.view.fragment.NationalWeatherFragment;

import static hu.zalroro.macrofarm.AppDriver.launch;
import static hu.zalroro.macrofarm.AppDriver.shown;
import static hu.zalroro.macrofarm.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 start-up, J47 screen views, J48 navigation. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private static void openNationalWeather(MainActivity m) {
        m.findViewById(R.id.my_farm_menu_btn).performClick();
        m.findViewById(R.id.national_weather_btn).performClick();
        waitFor(() -> shown(m) instanceof NationalWeatherFragment && m.content.getVisibility() == View.VISIBLE);
    }

    @Test
    public void launchSyncsAndShowsTheLandListThenLogsInByItselfAtTheNextStart() throws Exception {
        MainActivity m = launch();
        assertTrue(shown(m) instanceof MyLandFragment);
        assertEquals("Kérem válasszon", m.usertypeName.get(0));
        assertTrue(m.usertypeName.size() > 1);
        assertTrue(m.adsList.size() > 0);
        assertEquals("Bejelentkezés", m.logInBtn.getText().toString());

        assertTrue(AppDriver.splash.isFinishing());

        String email = AppDriver.newUser("jelszo1", 0);
        AppDriver.logIn(m, email, "jelszo1");

        String cookie = PreferenceManager.GetInstance(m).GetStringList("HeaderCache").get(0);
        MainActivity again = launch();
        assertTrue(shown(again) instanceof MyLandFragment);
        assertEquals("Profilom", again.logInBtn.getText().toString());
        // the restored session cookie is not written to the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains(cookie));
        }
    }

    @Test
    public void eachScreenChangeReportsAScreenView() throws Exception {
        MainActivity m = launch();
        Tracker tracker = ((MacrofarmApplication) m.getApplication()).getDefaultTracker();
        openNationalWeather(m);
        String screen = m.getString(R.string.national_weather_fragment);
        waitFor(() -> {
            for (Map<String, String> hit : tracker.sentHits) {
                if (screen.equals(hit.get("&cd"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void menusBackLogoAndRotation() throws Exception {
        MainActivity m = launch();
        View myFarmMenu = m.findViewById(R.id.my_farm_menu);
        m.findViewById(R.id.my_farm_menu_btn).performClick();
        assertEquals(View.VISIBLE, myFarmMenu.getVisibility());
        m.onBackPressed();
        assertEquals(View.GONE, myFarmMenu.getVisibility());

        // rotation rebuilds the shown screen
        openNationalWeather(m);
        View before = shown(m).getView();
        Configuration landscape = new Configuration(m.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        m.onConfigurationChanged(landscape);
        waitFor(() -> shown(m).getView() != null && m.content.getVisibility() == View.VISIBLE);
        assertNotSame(before, shown(m).getView());

        // back returns to the land list, where a second press leaves the app
        m.onBackPressed();
        waitFor(() -> shown(m) instanceof MyLandFragment && m.content.getVisibility() == View.VISIBLE);
        m.onBackPressed();
        assertEquals("Az app a következő vissza gombra bezárul.", AppDriver.popupText());
        m.onBackPressed();
        assertTrue(m.isFinishing());

        m.findViewById(R.id.activity_main_action_bar_app_logo).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapRetriesAnOfflineScreenChangeOnlyUntilAnotherScreenOpens() throws Exception {
        MainActivity m = launch();
        ConnectivityManager cm = (ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        m.findViewById(R.id.my_farm_menu_btn).performClick();
        m.findViewById(R.id.national_weather_btn).performClick();
        assertEquals(m.getString(R.string.no_internet), AppDriver.popupText());
        assertTrue(shown(m) instanceof MyLandFragment);

        shadowOf(cm).setActiveNetworkInfo(network);
        m.findViewById(R.id.my_alerts_btn).performClick();
        waitFor(() -> shown(m) instanceof AlertsFragment && m.content.getVisibility() == View.VISIBLE);
        m.content.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(m) instanceof AlertsFragment);
    }
}
