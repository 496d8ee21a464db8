/*
 * Robolectric tests that run the app through AppDriver's launch, shown and waitFor helpers and
 * check several areas: start-up and automatic log-in, JSON-RPC calls and their session cookie, the
 * HttpPersistence download store, screen-view hits, and navigation by menu, back key, rotation and
 * logo. Most tests start with launch() and act on the returned MainActivity by clicking views
 * found by id. Before asserting, they wait with waitFor until the expected fragment is shown and
 * the content view is visible. The analytics check reads the sentHits list that only the stub
 * Tracker has. The offline check swaps the shadow ConnectivityManager's active network for null
 * and back.
 */
package hu.zalroro.macrofarm;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.analytics.Tracker;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import hu.zalroro.corelibrary.jsonrpc.JsonRpcException;
import hu.zalroro.corelibrary.jsonrpc.JsonRpcRequest;
import hu.zalroro.macrofarm.model.Config;
import hu.zalroro.macrofarm.model.PreferenceManager;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.ProfilData;
import hu.zalroro.macrofarm.model.http.HttpPersistence;
import hu.zalroro.macrofarm.model.http.HttpRequest;
import hu.zalroro.macrofarm.model.http.HttpStreamReadIOException;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.AlertsFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandFragment;
import hu.zalroro.macrofarm.view.fragment.NationalWeatherFragment;

import static hu.zalroro.macrofarm.AppDriver.launch;
import static hu.zalroro.macrofarm.AppDriver.shown;
import static hu.zalroro.macrofarm.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1 start-up, with the web service calls and the downloads store it sets up, J47 screen views,
 * J48 navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Clicks the farm menu button, then its national weather button, and waits until the shown
     * fragment is the weather one and the content view is visible, so callers can use the new
     * fragment's view right after.
     */
    private static void openNationalWeather(MainActivity m) {
        m.findViewById(R.id.my_farm_menu_btn).performClick();
        m.findViewById(R.id.national_weather_btn).performClick();
        waitFor(() -> shown(m) instanceof NationalWeatherFragment && m.content.getVisibility() == View.VISIBLE);
    }

    @Test
    public void launchSyncsAndShowsTheLandListThenLogsInByItselfAtTheNextStart() throws Exception {
        MainActivity m = launch();
        assertTrue(shown(m) instanceof MyLandFragment);
        // Index 0 of usertypeName holds the fixed prompt, so a size above 1 and a non-empty
        // adsList show that entries arrived beyond it.
        assertEquals("Kérem válasszon", m.usertypeName.get(0));
        assertTrue(m.usertypeName.size() > 1);
        assertTrue(m.adsList.size() > 0);
        // The log-in button's label tells the session state: Bejelentkezés without a session and
        // Profilom once logged in, as checked after the second launch.
        assertEquals("Bejelentkezés", m.logInBtn.getText().toString());

        assertTrue(AppDriver.splash.isFinishing());

        String email = AppDriver.newUser("jelszo1", 0);
        AppDriver.logIn(m, email, "jelszo1");

        // The first HeaderCache entry, the kept session cookie, is read before relaunching so the
        // loop at the end can check that no log message contains it.
        String cookie = PreferenceManager.GetInstance(m).GetStringList("HeaderCache").get(0);
        // A second launch reuses the same preferences, so with the cookie kept from logIn the
        // button shows Profilom without logging in again.
        MainActivity again = launch();
        assertTrue(shown(again) instanceof MyLandFragment);
        assertEquals("Profilom", again.logInBtn.getText().toString());
        // the restored session cookie is not written to the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains(cookie));
        }
    }

    @Test
    public void webServiceCallsKeepTheSessionToItsHostAndReportWhatFails() throws Exception {
        // the session of a log-in goes along to the web service
        String email = AppDriver.newUser("jelszo1", 0);
        // Login goes through the WebserviceManager singleton, whose session the following
        // GetProfil call uses; the profile's email must match the new account.
        WebserviceManager.GetInstance().Login(email, "jelszo1", RuntimeEnvironment.getApplication());
        assertEquals(email, WebserviceManager.GetInstance().GetProfil().email);
        // the same server under another host name gets no session
        URI otherHost = URI.create(Config.WEBSERVICE_URL.toString().replace("127.0.0.1", "localhost"));
        JsonRpcException notLoggedIn = assertThrows(JsonRpcException.class,
                () -> new JsonRpcRequest(otherHost, "profile").execute(ProfilData.class));
        // -200 is the code WebserviceStub raises for a request without a live session.
        assertEquals(-200, notLoggedIn.getErrorCode());

        // an answer other than 200 is reported
        URI missing = Config.WEBSERVICE_URL.resolve("missing.php");
        // Under WebserviceStub a path other than /webservice.php or /img/ gets a 404 with an empty
        // body; the assertion expects execute to turn that into a JSONException.
        assertThrows(JSONException.class, () -> new JsonRpcRequest(missing, "getUserSubtypes").execute(Object.class));
        // https with the platform's trust fails only for want of a server there
        URI https = URI.create("https://127.0.0.1:1/webservice.php");
        assertThrows(IOException.class, () -> new JsonRpcRequest(https, "getUserSubtypes", false).execute(Object.class));
    }

    /**
     * Builds a bare 200 answer for persist; the entity length -1 means unknown, so the store
     * cannot rely on a size and must read the stream to its end.
     */
    private static HttpResponse answer(InputStream body) {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new InputStreamEntity(body, -1));
        return response;
    }

    @Test
    public void downloadsKeepAStoppedOneApartAndCloseAFailedOne() throws Exception {
        launch();
        HttpPersistence downloads = MacrofarmApplication.getHttpPersistence();
        // a long address, whose name is cut to its end on the disk
        HttpRequest request = new HttpRequest(Config.WEBSERVICE_URL.resolve(
                "img/orszagos-csapadek-terkep-minden-megyere-a-kovetkezo-het-napjaira.png"), HttpRequest.METHOD_GET);
        // a value with a space and accented letters stays one parameter
        request.setParameters(Arrays.asList(new BasicNameValuePair("név", "Őszi búza")));
        // getQuery gives the decoded query, so the pair reads back as typed only if setParameters
        // encoded the space and accented letters within one parameter.
        assertEquals("név=Őszi búza", request.getURI().getQuery());

        // a download stopped at once is kept as a partial one only
        downloads.setKeepTempFileOnInterrupt(true);
        // The cancel answer of true is what stops this download; onDownLoadProgress ignores the
        // sizes it gets.
        downloads.setOnDownLoadProgressListener(new HttpPersistence.OnDownLoadProgressListener() {
            @Override
            public void onDownLoadProgress(long bytesReceived, long totalSize) {
            }

            @Override
            public boolean cancel() {
                return true;
            }
        });
        downloads.persist(request, answer(new ByteArrayInputStream(new byte[]{1, 2, 3})));
        assertNotNull(downloads.getTempPersisted(request));
        assertNull(downloads.getPersisted(request));

        // a read that fails still closes the answer's stream
        boolean[] closed = {false};
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The cancelling listener is removed, so the read below runs until the stream throws
        // instead of being stopped first.
        downloads.setOnDownLoadProgressListener(null);
        // read() throws on its first call; persist is expected to wrap that IOException in
        // HttpStreamReadIOException, and the flag checks that close still ran.
        assertThrows(HttpStreamReadIOException.class, () -> downloads.persist(request, answer(broken)));
        assertTrue(closed[0]);
    }

    @Test
    public void eachScreenChangeReportsAScreenView() throws Exception {
        MainActivity m = launch();
        // The application's default tracker is the stub Tracker, whose sentHits list keeps every
        // hit instead of sending it.
        Tracker tracker = ((MacrofarmApplication) m.getApplication()).getDefaultTracker();
        openNationalWeather(m);
        // The stub Tracker copies the screen name set at send time into each hit's &cd field, so a
        // hit whose &cd equals this resource string was sent while the weather screen was named.
        String screen = m.getString(R.string.national_weather_fragment);
        // waitFor keeps polling, so the hit may be sent after openNationalWeather returns.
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
        // A copy of the current configuration with only the orientation changed, handed straight
        // to onConfigurationChanged instead of recreating the activity.
        Configuration landscape = new Configuration(m.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        m.onConfigurationChanged(landscape);
        waitFor(() -> shown(m).getView() != null && m.content.getVisibility() == View.VISIBLE);
        // A new view object shows that the fragment was rebuilt rather than kept.
        assertNotSame(before, shown(m).getView());

        // back returns to the land list, where a second press leaves the app
        m.onBackPressed();
        waitFor(() -> shown(m) instanceof MyLandFragment && m.content.getVisibility() == View.VISIBLE);
        // On the land list, the first back press shows the exit popup and the next one finishes
        // the activity.
        m.onBackPressed();
        assertEquals("Az app a következő vissza gombra bezárul.", AppDriver.popupText());
        m.onBackPressed();
        assertTrue(m.isFinishing());

        // The logo still takes clicks after finishing; its click must start MainActivity, read
        // from the shadow's record of started intents.
        m.findViewById(R.id.activity_main_action_bar_app_logo).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapRetriesAnOfflineScreenChangeOnlyUntilAnotherScreenOpens() throws Exception {
        MainActivity m = launch();
        ConnectivityManager cm = (ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be put back after the offline step.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the weather click gets the no_internet popup, and the land list
        // stays shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        m.findViewById(R.id.my_farm_menu_btn).performClick();
        m.findViewById(R.id.national_weather_btn).performClick();
        assertEquals(m.getString(R.string.no_internet), AppDriver.popupText());
        assertTrue(shown(m) instanceof MyLandFragment);

        // Back online, a different screen, the alerts, is opened before the content tap.
        shadowOf(cm).setActiveNetworkInfo(network);
        m.findViewById(R.id.my_alerts_btn).performClick();
        waitFor(() -> shown(m) instanceof AlertsFragment && m.content.getVisibility() == View.VISIBLE);
        // A tap on the content would retry a pending offline screen change; idle() runs the queued
        // main-looper work, so any retry has happened before the check that alerts are still
        // shown.
        m.content.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(m) instanceof AlertsFragment);
    }
}
