/*
 * Drives the app under Robolectric through the contact screen, push-notification handling and ad
 * display, and checks views, started intents and posted notifications. The @Before hook replaces
 * WebserviceManager.instance with an anonymous subclass. That subclass calls the real SendPushId
 * and AddAdvertCount and appends a summary of each call to pushes or adCountsSent, which the tests
 * then poll with waitFor. The @After hook sets the instance back to null. The helpers total, byId
 * and adIcons turn ad state and view trees into numbers the assertions compare, and menu moves
 * through the farm menu and blocks until a different fragment is shown with content visible.
 */
package hu.zalroro.macrofarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hu.zalroro.corelibrary.jsonrpc.JsonRpcException;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.AdCount;
import hu.zalroro.macrofarm.model.data.LandPlantsData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.activity.SplashActivity;
import hu.zalroro.macrofarm.view.fragment.ContactFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandDetailFragment;
import hu.zalroro.macrofarm.view.fragment.PlantProtectionFragment;

import static hu.zalroro.macrofarm.AppDriver.launch;
import static hu.zalroro.macrofarm.AppDriver.logIn;
import static hu.zalroro.macrofarm.AppDriver.newUser;
import static hu.zalroro.macrofarm.AppDriver.popupText;
import static hu.zalroro.macrofarm.AppDriver.shown;
import static hu.zalroro.macrofarm.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contact, push notifications and ads (J44..J46) from the app's start against the web service
 * and Firebase stand-ins. What the app sends with sendPushToken and AddAdvertCount, and the
 * stand-in's answer, is recorded on the way through WebserviceManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPushAdsJobsTest {

    /**
     * Each entry reads "<token> <place> <answer>", where place is "0,0" when both coordinates are
     * exactly zero and "here" otherwise; the coordinate values themselves are not kept.
     */
    private final List<String> pushes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds one entry per AddAdvertCount call: the id-to-count map of what was sent when the
     * server answered true, or null when it answered false, so a failed send can never equal a
     * saved map.
     */
    private final List<Map<Integer, Integer>> adCountsSent = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void recordCalls() {
        // The overrides call super first, so the request and the server's answer pass through
        // unchanged and are only recorded.
        WebserviceManager.instance = new WebserviceManager() {
            @Override
            public Boolean SendPushId(String id, double lat, double lon) throws JsonRpcException, JSONException, IOException {
                Boolean answer = super.SendPushId(id, lat, lon);
                // For example, onTokenRefresh sending (0,0) records "<token> 0,0 true", while a
                // start with any nonzero place records "<token> here true".
                pushes.add(id + " " + (lat == 0 && lon == 0 ? "0,0" : "here") + " " + answer);
                return answer;
            }

            @Override
            public Boolean AddAdvertCount(List<AdCount> counts) throws JsonRpcException, JSONException, IOException {
                Boolean answer = super.AddAdvertCount(counts);
                // Recording null on a false answer still adds an entry, so the list length equals
                // the number of calls, which the later size() >= 2 wait counts on.
                adCountsSent.add(answer ? byId(counts) : null);
                return answer;
            }
        };
    }

    @After
    public void plainWebservice() {
        // Clearing the static instance keeps this recording subclass, and the lists it captured,
        // out of the next test.
        WebserviceManager.instance = null;
    }

    /**
     * A later entry with the same id overwrites an earlier one, so the map holds one count per id
     * and compares equal regardless of list order.
     */
    private static Map<Integer, Integer> byId(List<AdCount> counts) {
        Map<Integer, Integer> map = new HashMap<>();
        for (AdCount count : counts) {
            map.put(count.id, count.count);
        }
        return map;
    }

    /**
     * Sums the count field over the activity's adCounts; for example, the start's pop-up counted
     * once plus a visible top bar counted once gives 2.
     */
    private static int total(MainActivity m) {
        int total = 0;
        for (AdCount count : m.adCounts) {
            total += count.count;
        }
        return total;
    }

    /** The app numbers each notification by the millisecond it is shown, so pushes come a millisecond apart. */
    private static void nextMillisecond() {
        // Polls waitFor until the clock reads a later millisecond than the one captured here.
        long now = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > now);
    }

    private static Intent started(MainActivity m) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so successive calls
        // see successive launches, and it gives null when none is queued.
        return shadowOf(m).getNextStartedActivity();
    }

    @Test
    public void contactListsContactsOpensTheirIntentsAndChecksTheForm() throws Exception {
        MainActivity m = launch();
        // The forum menu button has to be clicked before contact_btn; the wait then needs both a
        // ContactFragment and visible content before any views are read.
        m.findViewById(R.id.forum_menu_btn).performClick();
        m.findViewById(R.id.contact_btn).performClick();
        waitFor(() -> shown(m) instanceof ContactFragment && m.content.getVisibility() == View.VISIBLE);
        View v = shown(m).getView();
        LinearLayout contacts = v.findViewById(R.id.fragment_contact_view_holder);
        View first = contacts.getChildAt(0);
        // Contacts are child rows of the holder; rows 0 and 2 are checked by their name text.
        assertEquals("Ügyfélszolgálat", ((TextView) first.findViewById(R.id.fragment_contact_contacts_name_text_view)).getText().toString());
        assertEquals("Szakmai támogatás", ((TextView) contacts.getChildAt(2)
                .findViewById(R.id.fragment_contact_contacts_name_text_view)).getText().toString());

        first.findViewById(R.id.fragment_contact_contacts_email_text_view).performClick();
        // The email click starts a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT, while the phone click below starts ACTION_DIAL directly.
        Intent mail = started(m).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@mailbox.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        first.findViewById(R.id.fragment_contact_contacts_phone_text_view).performClick();
        Intent dial = started(m);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getSchemeSpecificPart returns the number without the URI scheme.
        assertEquals("+36 1 234 5678", dial.getData().getSchemeSpecificPart());

        View send = v.findViewById(R.id.fragment_contact_contacts_send_button);
        // Each click with a missing field shows a pop-up and starts nothing; the name is checked
        // before the message.
        send.performClick();
        assertEquals("Adja meg a nevét", popupText());
        ((EditText) v.findViewById(R.id.fragment_contact_contacts_name_edit_text)).setText("Kiss Anna");
        send.performClick();
        assertEquals("Adjon meg üzenetet", popupText());
        ((EditText) v.findViewById(R.id.fragment_contact_contacts_message_edit_text)).setText("Kérdésem van.");
        ((EditText) v.findViewById(R.id.fragment_contact_contacts_phone_edit_text)).setText("+36 20 111 2222");
        send.performClick();
        // Once the name and message are filled in, send starts a chooser whose inner intent
        // carries the composed text and the same address as the contact row.
        Intent chooser = started(m);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The body is a fixed greeting, the message, then a signature line with the name and a
        // phone line, separated exactly as written here.
        assertEquals("Kedves Macrofarm!\n\nKérdésem van.\n\nTisztelettel: Kiss Anna\nTelefon: +36 20 111 2222",
                message.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"info@mailbox.example"}, message.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** J44: the app is left and its screen ended before the contacts come. */
    @Test
    public void contactLeftBeforeItsContactsComeEndsQuietly() throws Exception {
        MainActivity m = launch();
        m.findViewById(R.id.forum_menu_btn).performClick();
        // holdAnswers is called before the contact click, so the request is made while it is in
        // effect. The test has no assertion and passes unless something throws while leaving.
        AppDriver.holdAnswers();
        m.findViewById(R.id.contact_btn).performClick();
        waitFor(() -> shown(m) instanceof ContactFragment);
        AppDriver.leaveBeforeTheAnswers();
    }

    @Test
    public void pushTokenReachesTheServerAndAMessageIsShownOpeningTheApp() throws Exception {
        MainActivity m = launch();
        // The token is read from FirebaseInstanceId so that recorded push entries can be matched
        // by their text.
        String token = FirebaseInstanceId.getInstance().getToken();
        // at each start, with the device's or the default place
        waitFor(() -> pushes.contains(token + " here true"));
        // The (0,0) entry and the stored LoginManager token are checked with no wait, so
        // onTokenRefresh has to complete both before it returns.
        Robolectric.setupService(MacrofarmFirebaseIDService.class).onTokenRefresh();
        assertTrue(pushes.contains(token + " 0,0 true"));
        assertEquals(token, LoginManager.GetInstance(m).token);

        MacrofarmFirebaseMessagingService messaging = Robolectric.setupService(MacrofarmFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("type", "harm");
        data.put("typeId", "21");
        // First case: a message with both type and typeId. typeId arrives as the string "21" and
        // must reach the opened intent as the int 21.
        messaging.onMessageReceived(new RemoteMessage(data,
                new RemoteMessage.Notification("Riasztás", "Aktív a vetésfehérítő bogár", "default"), 1));
        // a message without type and typeId is still shown
        nextMillisecond();
        messaging.onMessageReceived(new RemoteMessage(new HashMap<>(),
                new RemoteMessage.Notification("Hír", "Új szakértői cikk", "default"), 0));
        // and one with a data payload only, which opens its own topic
        Map<String, String> topic = new HashMap<>();
        topic.put("type", "forum");
        topic.put("typeId", "5");
        nextMillisecond();
        // Third case: a message with no Notification part. Its notification has an empty title,
        // which is why it is looked up by "" below.
        messaging.onMessageReceived(new RemoteMessage(topic, null, 2));

        ShadowNotificationManager notifications = shadowOf(m.getSystemService(NotificationManager.class));
        // The posted notifications use channel "1", so that channel must have been created.
        assertNotNull(m.getSystemService(NotificationManager.class).getNotificationChannel("1"));
        Map<String, Notification> shown = new HashMap<>();
        // The map is keyed by title. The three titles differ (two given, one empty), so a size of
        // 3 shows that every notification was posted and none was replaced.
        for (Notification notification : notifications.getAllNotifications()) {
            shown.put(notification.extras.getString(Notification.EXTRA_TITLE), notification);
        }
        assertEquals(3, shown.size());
        Notification alert = shown.get("Riasztás");
        Notification news = shown.get("Hír");
        assertEquals("1", alert.getChannelId());
        assertEquals("Aktív a vetésfehérítő bogár", alert.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent starts SplashActivity with type and typeId copied as extras;
        // the started intent is read from the application's shadow.
        alert.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("harm", open.getStringExtra("type"));
        assertEquals(21, open.getIntExtra("typeId", 0));
        assertEquals("Új szakértői cikk", news.extras.getString(Notification.EXTRA_TEXT));
        shown.get("").contentIntent.send();
        open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("forum", open.getStringExtra("type"));
        assertEquals(5, open.getIntExtra("typeId", 0));
    }

    /** Setup: logs a new farmer in, with one wheat land the stand-in made first. */
    private static MainActivity farmer(MainActivity m) throws Exception {
        // The direct Login and AddLand calls run before the UI logIn, so the land already exists
        // when the logged-in screens load.
        String email = newUser("jelszo1", 0);
        WebserviceManager.GetInstance().Login(email, "jelszo1", m);
        LandPlantsData wheat = new LandPlantsData();
        wheat.speciesid = 101;
        WebserviceManager.GetInstance().AddLand(47.6, 19.3, "Alfa", 5, 1, Arrays.asList(wheat));
        logIn(m, email, "jelszo1");
        return m;
    }

    private static Fragment menu(MainActivity m, int item) {
        // The shown fragment is captured before clicking so the wait can see a change even when
        // the same kind of screen is opened again; it waits for a different instance with content
        // visible.
        Fragment before = shown(m);
        m.findViewById(R.id.my_farm_menu_btn).performClick();
        m.findViewById(item).performClick();
        waitFor(() -> shown(m) != before && m.content.getVisibility() == View.VISIBLE);
        return shown(m);
    }

    private static int adIcons(View view) {
        // Counts views carrying the harm-card ad id that have a click listener, recursing through
        // ViewGroups; a matching view's own children are not searched. For example, three harm
        // cards whose ad views all have listeners give 3.
        if (view.getId() == R.id.item_plantadapter_bugs_ad) {
            return view.hasOnClickListeners() ? 1 : 0;
        }
        int icons = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                icons += adIcons(((ViewGroup) view).getChildAt(i));
            }
        }
        return icons;
    }

    @Test
    public void adsAreShownCountedAndTheCountsSentAtTheNextStart() throws Exception {
        MainActivity m = launch();
        // the start's pop-up ad
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // and the top bar's, which the first screen shows at random
        assertEquals(m.upperAdBar.getVisibility() == View.VISIBLE ? 2 : 1, total(m));
        farmer(m);

        // plant protection: an ad on each harm card
        int before = total(m);
        View protection = menu(m, R.id.plant_protection_btn).getView();
        assertTrue(shown(m) instanceof PlantProtectionFragment);
        int cards = adIcons(protection);
        assertTrue(cards > 0);
        // Uses >= rather than ==, so counts added on the way are allowed; every listened ad icon
        // must still have been counted at least once.
        assertTrue(total(m) >= before + cards);

        // the top bar comes on some screen changes, at random
        for (int i = 0; i < 40 && m.upperAdBar.getVisibility() != View.VISIBLE; i++) {
            menu(m, i % 2 == 0 ? R.id.my_alerts_btn : R.id.ground_work_btn);
        }
        assertEquals(View.VISIBLE, m.upperAdBar.getVisibility());
        m.findViewById(R.id.ad_bar_image_view).performClick();
        assertEquals("http://portal.example/akcio", started(m).getDataString());

        // each display was saved, and the next start sends the counts, which the stand-in takes
        Map<Integer, Integer> saved = byId(m.getAdsList("ads"));
        assertEquals(byId(m.adCounts), saved);
        launch();
        // Waiting for at least two sends covers the first launch's send plus this one. The last
        // map recorded must equal the saved one, and a false answer would have recorded null and
        // failed the check.
        waitFor(() -> adCountsSent.size() >= 2);
        assertEquals(saved, adCountsSent.get(adCountsSent.size() - 1));
    }

    @Test
    public void landListAndDetailAdsAreEachCountedForTheirOwnAd() throws Exception {
        MainActivity m = farmer(launch());
        // a general ad (shown on every screen) for land list rows
        View row = ((LinearLayout) m.findViewById(R.id.fragment_my_land_landContainerr)).getChildAt(0);
        // A land-list row shows a header ad layout whose click opens the ad's link.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_land_header_ad_layout).getVisibility());
        row.findViewById(R.id.item_land_header_ad).performClick();
        assertEquals("https://portal.example/vetomag", started(m).getDataString());

        int before = total(m);
        // Opening the land's detail adds the weather strip's ad displays to the counts.
        row.findViewById(R.id.item_land_header_content).performClick();
        waitFor(() -> shown(m) instanceof MyLandDetailFragment && m.content.getVisibility() == View.VISIBLE);
        // the weather block's ad strip: one ad in each day (or hour) column, from two ads
        List<Integer> ids = new ArrayList<>();
        // Each id appears at most once in adCounts, so repeated displays of one ad raise that
        // entry's count instead of adding new entries.
        for (AdCount count : m.adCounts) {
            assertFalse(ids.contains(count.id));
            ids.add(count.id);
        }
        // The detail screen must add at least 7 displays to the total taken before it opened.
        assertTrue(total(m) >= before + 7);
    }
}
