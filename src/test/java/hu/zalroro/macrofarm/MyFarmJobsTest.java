/*
 * Robolectric tests that start MainActivity, log a fresh farmer in and drive the my-farm screens
 * through clicks and spinner picks: the land list and its filters, land detail, adding, checking,
 * editing and deleting a land, alerts, groundwork, plant protection and national weather. Each
 * test goes through home, which registers the user, signs in on WebserviceManager, runs the setup
 * lambda that creates lands, then logs in through the UI so the list loads those lands. After each
 * action, waitFor polls until the shown fragment has changed and the content view is visible
 * again. Several tests edit the static MyLandFragment.LAND_LIST directly before navigating, so its
 * data, not the web service, drives what those screens show.
 */
package hu.zalroro.macrofarm;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandHarmsData;
import hu.zalroro.macrofarm.model.data.LandPlantsData;
import hu.zalroro.macrofarm.model.data.Warnings;
import hu.zalroro.macrofarm.view.CustomMap;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.AlertsFragment;
import hu.zalroro.macrofarm.view.fragment.GroundworkFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandDetailFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandEditFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandFragment;
import hu.zalroro.macrofarm.view.fragment.NationalWeatherFragment;
import hu.zalroro.macrofarm.view.fragment.PlantProtectionFragment;

import static hu.zalroro.macrofarm.AppDriver.launch;
import static hu.zalroro.macrofarm.AppDriver.logIn;
import static hu.zalroro.macrofarm.AppDriver.newUser;
import static hu.zalroro.macrofarm.AppDriver.popupText;
import static hu.zalroro.macrofarm.AppDriver.shown;
import static hu.zalroro.macrofarm.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My farm jobs J8..J16 from the app's start against the web service stand-in, logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFarmJobsTest {

    /**
     * Setup callback that, unlike Runnable, may throw checked exceptions, so AddLand and
     * AddSpraying calls can sit directly in a lambda.
     */
    private interface Lands {
        void make() throws Exception;
    }

    /** Starts the app and logs a new farmer in, whose lands (setup) the stand-in made first. */
    private static MainActivity home(Lands lands) throws Exception {
        MainActivity m = launch();
        // The returned e-mail is used for both the web service sign-in and the UI log-in below, so
        // the lands and the screen belong to the same farmer.
        String email = newUser("jelszo1", 0);
        // Signs in on the web service before lands.make runs, so the AddLand calls in the setup
        // are made as this user; the UI log-in afterwards loads what they created.
        WebserviceManager.GetInstance().Login(email, "jelszo1", m);
        lands.make();
        logIn(m, email, "jelszo1");
        return m;
    }

    /** Setup: a land of the logged-in farmer on the stand-in. */
    private static void land(String name, double lat, double lon, int areaId, int... species) throws Exception {
        List<LandPlantsData> plants = new ArrayList<>();
        // Each species id becomes one LandPlantsData with only speciesid set; with no ids the land
        // is saved with an empty plant list.
        for (int id : species) {
            LandPlantsData plant = new LandPlantsData();
            plant.speciesid = id;
            plants.add(plant);
        }
        // Every land gets area 5, which is why the list row shows "5 HA" and the edit screen shows
        // "5".
        WebserviceManager.GetInstance().AddLand(lat, lon, name, 5, areaId, plants);
    }

    /** Opens an item of the my-farm menu and waits until its screen is up. */
    private static Fragment menu(MainActivity m, int item) {
        // The fragment shown before the click is kept so the wait ends only once a different
        // fragment object is shown, not the same screen still sitting there.
        Fragment before = shown(m);
        // The menu button has to open the my-farm menu before the item inside it can be clicked.
        m.findViewById(R.id.my_farm_menu_btn).performClick();
        m.findViewById(item).performClick();
        waitFor(() -> shown(m) != before && m.content.getVisibility() == View.VISIBLE);
        return shown(m);
    }

    private static void confirm() {
        // Clicks yes on the most recently shown dialog, so it must come right after the click that
        // opens the confirmation; otherwise it hits an older dialog or finds none.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
    }

    private static void idle() {
        // The condition is true at once, so this only lets waitFor step queued work; it follows
        // spinner picks and dialog openings so their posted updates land before the next check.
        waitFor(() -> true);
    }

    private static MyLandEditFragment edit(MainActivity m, View button) {
        button.performClick();
        // Waiting for mLand as well as the fragment type means the edit screen has finished
        // setting up its land, both when adding and when editing.
        waitFor(() -> shown(m) instanceof MyLandEditFragment && ((MyLandEditFragment) shown(m)).mLand != null
                && m.content.getVisibility() == View.VISIBLE);
        return (MyLandEditFragment) shown(m);
    }

    private static String text(View root, int id) {
        // Throws if the id is missing under root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ViewGroup group, int id) {
        // Reads one text per direct child, in child order, so the lists compared in the tests keep
        // the on-screen row order.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            list.add(text(group.getChildAt(i), id));
        }
        return list;
    }

    private static LinearLayout landRows(MainActivity m) {
        // The id is used exactly as the layout spells it.
        return m.findViewById(R.id.fragment_my_land_landContainerr);
    }

    @Test
    public void landListShowsEachLandAndFilters() throws Exception {
        MainActivity m = home(() -> {
            land("Alfa", 47.6, 19.3, 1, 101, 201);
            land("Béta", 46.2, 20.1, 4, 301);
        });
        LinearLayout rows = landRows(m);
        // Rows appear in the order the setup added the lands.
        assertEquals(Arrays.asList("Alfa", "Béta"), texts(rows, R.id.item_land_header_city));
        View alfa = rows.getChildAt(0);
        // Area id 1 from the setup shows as this district name.
        assertEquals("Gödöllői járás", text(alfa, R.id.item_land_header_jaras));
        // Latitude and longitude are shown on two lines, latitude first.
        assertEquals("47.6\n19.3", text(alfa, R.id.item_land_header_coordinates));
        assertEquals("5 HA", text(alfa, R.id.item_land_header_area));
        LinearLayout plants = alfa.findViewById(R.id.item_land_header_plants_layout);
        // Species 101 and 201 appear with their names and group in brackets, in the order they
        // were added.
        assertEquals(Arrays.asList("Őszi búza\n (Búza)", "Takarmánykukorica\n (Kukorica)"),
                texts(plants, R.id.item_landexpandable_plants_text));
        ImageView level = plants.getChildAt(0).findViewById(R.id.item_landexpandable_plants_pest);
        // A nonzero resource id proves the harm-level icon was set from a drawable resource.
        assertTrue(shadowOf(level.getDrawable()).getCreatedFromResId() != 0);

        // a level-1 harm listed first does not hide a higher level (and its type) after it
        for (LandHarmsData harm : MyLandFragment.LAND_LIST.get(0).PlantsData.get(0).harms) {
            // Only this one harm gets level 4 and every other harm on Alfa's first plant gets 1,
            // so the icon later shown must come from the highest level, not from the first harm
            // listed.
            harm.harmIconIndex.set(0, harm.HarmName.equals("Vetésfehérítő bogár") ? 4 : 1);
        }
        ((Spinner) m.findViewById(R.id.framgent_my_land_plant_spinner)).setSelection(3);
        // Plant filter position 3 keeps only Béta, whose plant is species 301.
        idle();
        assertEquals(Arrays.asList("Béta"), texts(landRows(m), R.id.item_land_header_city));
        ((Spinner) m.findViewById(R.id.framgent_my_land_plant_spinner)).setSelection(0);
        // The plant filter is set back to its first entry before the land filter is tried, so the
        // two filters do not combine.
        idle();
        ((Spinner) m.findViewById(R.id.framgent_my_land_spinner)).setSelection(1);
        idle();
        // Land filter position 1 keeps only Alfa.
        assertEquals(Arrays.asList("Alfa"), texts(landRows(m), R.id.item_land_header_city));
        level = ((ViewGroup) landRows(m).getChildAt(0).findViewById(R.id.item_land_header_plants_layout))
                .getChildAt(0).findViewById(R.id.item_landexpandable_plants_pest);
        // The rebuilt row shows the level-4 icon set above, even though a level-1 harm comes
        // before it.
        assertEquals(R.drawable.mf_ikon_pest4, shadowOf(level.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sprayingWithoutAStartDateStillProtectsToday() throws Exception {
        home(() -> {
            land("Alfa", 47.6, 19.3, 1, 101);
            // The date is written in yyyy-MM-dd form, with the device locale, and used as the
            // spraying's end date.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            // a spraying the service keeps no start date for
            WebserviceManager.GetInstance().AddSpraying(WebserviceManager.GetInstance().GetLands().get(0).Landid,
                    101, new int[]{26}, "", today, "Réz");
        });
        for (LandHarmsData harm : MyLandFragment.LAND_LIST.get(0).PlantsData.get(0).harms) {
            // For each harm of the sprayed plant, icon index 0 is expected exactly when the harm
            // id is 26, the one sprayed; the harm name is the assertion message.
            assertEquals(harm.HarmName, harm.Harmid == 26, harm.harmIconIndex.get(0) == 0);
        }
    }

    @Test
    public void landDetailShowsGridsAndIconPopUps() throws Exception {
        MainActivity m = home(() -> land("Alfa", 47.6, 19.3, 1, 101));
        // A click on the row's header content opens that land's detail screen.
        landRows(m).getChildAt(0).findViewById(R.id.item_land_header_content).performClick();
        waitFor(() -> shown(m) instanceof MyLandDetailFragment && m.content.getVisibility() == View.VISIBLE);
        View detail = shown(m).getView();
        assertEquals("Alfa", text(detail, R.id.mylandName));
        Spinner days = detail.findViewById(R.id.fragment_myland_detail_daySpinner);
        // Selects day position 1 and then 0, checking that each day's grid still has all five
        // category titles.
        for (int day : new int[]{1, 0}) {
            days.setSelection(day);
            idle();
            List<String> titles = new ArrayList<>();
            collect(detail.findViewById(R.id.fragment_myland_detail_categoryLayout), titles);
            // The title list goes into the failure message, so a missing category shows what was
            // actually there.
            assertTrue(titles.toString(), titles.containsAll(Arrays.asList(
                    "Időjárás", "Kártevők", "Kórokozók", "Talajmunka", "Permetezés")));
        }
        // the first icon of the grid: the warning of the first hour
        LandData alfa = MyLandFragment.LAND_LIST.get(0);
        // the hourly spraying pop-up speaks of suitability, as the daily one does
        assertTrue(alfa.TudayWeather.get(0).sprayingMessage.matches("Permetezésre (korlátozottan |nem )?alkalmas"));
        // The first clickable ImageView found depth-first in the grid is the icon that opens a
        // pop-up.
        firstIcon(detail.findViewById(R.id.fragment_myland_detail_listLayout)).performClick();
        // Any of today's hourly warnings may match, so the check does not depend on which hour's
        // icon came first.
        assertTrue(alfa.TudayWeather.stream().anyMatch(w -> w.warning.description.equals(popupText())));
    }

    /**
     * Depth-first walk that gathers the text of every TextView, including subclasses such as
     * buttons, in layout order; other leaf views add nothing.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Pre-order depth-first search; returns the first ImageView with a click listener, or null
     * when the subtree has none.
     */
    private static View firstIcon(View view) {
        if (view instanceof ImageView && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View icon = firstIcon(((ViewGroup) view).getChildAt(i));
                if (icon != null) {
                    return icon;
                }
            }
        }
        return null;
    }

    @Test
    public void addLandByMapGpsFieldsAndEov() throws Exception {
        MainActivity m = home(() -> { });
        MyLandEditFragment f = edit(m, m.findViewById(R.id.fragment_my_land_addland));
        View v = f.getView();
        ((EditText) v.findViewById(R.id.fragment_myland_edit_name)).setText("Új föld");
        ((EditText) v.findViewById(R.id.fragment_myland_edit_land_size)).setText("12");
        ((Spinner) v.findViewById(R.id.fragment_myland_edit_sub_area_spinner)).setSelection(1);
        v.findViewById(R.id.fragment_myland_edit_addplant).performClick();
        Dialog plant = ShadowDialog.getLatestDialog();
        // Lets the dialog fill its species spinner before a position is picked from it.
        idle();
        ((Spinner) plant.findViewById(R.id.dialog_plant_spec)).setSelection(1);
        idle();
        // Species position 1 is the one listed on the saved land, Takarmánykukorica.
        plant.findViewById(R.id.dialog_plant_yes).performClick();

        // by EOV coordinates
        ((EditText) v.findViewById(R.id.fragment_myland_edit_EOVX)).setText("650000");
        ((EditText) v.findViewById(R.id.fragment_myland_edit_EOVY)).setText("240000");
        // Converts EOV 650000, 240000 to GPS; the latitude field then reads 47.503932 and the map
        // marker is moved to it.
        v.findViewById(R.id.fragment_myland_edit_toGps).performClick();
        waitFor(() -> m.content.getVisibility() == View.VISIBLE);
        assertEquals("47.503932", f.mGps_Y.getText().toString());
        assertEquals(47.503932, CustomMap.mMarker[0].getPosition().latitude, 1e-6);
        // by the GPS fields (the geocoder here finds no address)
        f.mGps_X.setText("20.5");
        f.mGps_Y.setText("46.9");
        // Done on the longitude field looks up the new point and moves the marker; with no address
        // found, the pop-up asks for a district from the list.
        f.mGps_X.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("A járás nem meghatározható, kérjük válassza ki a listából", popupText());
        assertEquals(46.9, CustomMap.mMarker[0].getPosition().latitude, 1e-9);
        // by a tap on the map: the first opens the picker, the second fixes the point
        CustomMap.mMapView.performClick();
        // After both taps the fields still read 46.9 and 20.5.
        CustomMap.mMapView.performClick();
        assertEquals("46.9", f.mGps_Y.getText().toString());
        assertEquals("20.5", f.mGps_X.getText().toString());

        v.findViewById(R.id.fragment_myland_edit_addland).performClick();
        // Saving asks for confirmation first; only yes stores the land and returns to the list.
        confirm();
        waitFor(() -> shown(m) instanceof MyLandFragment && m.content.getVisibility() == View.VISIBLE);
        View row = landRows(m).getChildAt(0);
        assertEquals("Új föld", text(row, R.id.item_land_header_city));
        // The district comes from the spinner pick made earlier, not from the coordinates.
        assertEquals("Debreceni járás", text(row, R.id.item_land_header_jaras));
        assertEquals("46.9\n20.5", text(row, R.id.item_land_header_coordinates));
        assertEquals("12 HA", text(row, R.id.item_land_header_area));
        assertEquals(Arrays.asList("Takarmánykukorica\n (Kukorica)"), texts(
                row.findViewById(R.id.item_land_header_plants_layout), R.id.item_landexpandable_plants_text));
    }

    @Test
    public void addLandChecksItsFields() throws Exception {
        // Alfa exists beforehand so the duplicate-name check below has a name to clash with.
        MainActivity m = home(() -> land("Alfa", 47.6, 19.3, 1, 101));
        MyLandEditFragment f = edit(m, m.findViewById(R.id.fragment_my_land_addland));
        View v = f.getView();
        EditText name = v.findViewById(R.id.fragment_myland_edit_name);
        EditText size = v.findViewById(R.id.fragment_myland_edit_land_size);
        View save = v.findViewById(R.id.fragment_myland_edit_addland);

        save.performClick();
        // An empty name is rejected before any confirmation dialog, so no confirm follows this
        // click.
        assertEquals("A föld neve nem lehet üres!", popupText());
        name.setText("Alfa");
        size.setText("0");
        save.performClick();
        confirm();
        // The area check runs only after the confirmation, so zero is caught on yes.
        assertEquals("A terület nem lehet 0", popupText());
        size.setText("3");
        save.performClick();
        confirm();
        // A new land may not reuse the name of an existing one, here Alfa.
        assertEquals("Már van ilyen nevű földed!", popupText());
        name.setText("Gamma");
        f.mGps_Y.setText("44");
        save.performClick();
        confirm();
        // Latitude 44 is below the allowed 45.5 to 49 range.
        assertEquals("A szélességnek 45,5 és 49 között kell lennie", popupText());
        // a decimal comma gets the range message too, and Done clears the field
        f.mGps_Y.setText("46,5");
        save.performClick();
        confirm();
        // "46,5" is inside the range but has a decimal comma, and still gets the range message.
        assertEquals("A szélességnek 45,5 és 49 között kell lennie", popupText());
        f.mGps_Y.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", f.mGps_Y.getText().toString());
        f.mGps_Y.setText("46");
        f.mGps_X.setText("30");
        save.performClick();
        confirm();
        // Longitude 30 is above the allowed 15.95 to 23 range.
        assertEquals("A hosszúságnak 15,95 és 23 között kell lennie", popupText());
        f.mGps_X.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", f.mGps_X.getText().toString());
        f.mGps_X.setText("20,5");
        f.mGps_X.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done alone checks the longitude field too: "20,5" gets the range message and is cleared.
        assertEquals("A hosszúságnak 15,95 és 23 között kell lennie", popupText());
        assertEquals("", f.mGps_X.getText().toString());
        ((EditText) v.findViewById(R.id.fragment_myland_edit_EOVX)).setText("");
        v.findViewById(R.id.fragment_myland_edit_toGps).performClick();
        // Converting with an empty EOV X field shows the missing-coordinate message.
        assertEquals("Hiányzó EOV koordináta", popupText());
        ((EditText) v.findViewById(R.id.fragment_myland_edit_EOVX)).setText("1");
        ((EditText) v.findViewById(R.id.fragment_myland_edit_EOVY)).setText("1");
        v.findViewById(R.id.fragment_myland_edit_toGps).performClick();
        waitFor(() -> m.content.getVisibility() == View.VISIBLE);
        // EOV 1, 1 cannot be converted, which gives a separate message from the empty case.
        assertEquals("Hibás EOV koordináta!", popupText());
        assertTrue(shown(m) instanceof MyLandEditFragment);
        // None of the rejected attempts saved a land; only Alfa from the setup remains.
        assertEquals(1, MyLandFragment.LAND_LIST.size());
    }

    /** The device's geocoder: every look-up finds a place in the Debrecen district, with no locality. */
    @Implements(Geocoder.class)
    public static class DebrecenGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinate look-ups give the same single result as name look-ups, whatever point is
            // passed.
            return getFromLocationName("", maxResults);
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // The locale only tags the Address; the district and coordinates below are what the
            // tests read.
            Address place = new Address(new Locale("hu"));
            place.setSubAdminArea("Debreceni");
            place.setLatitude(47.53);
            place.setLongitude(21.63);
            return Collections.singletonList(place);
        }
    }

    @Test
    @Config(shadows = DebrecenGeocoder.class)
    public void gpsFieldsAndSearchPickTheGeocodedDistrict() throws Exception {
        MainActivity m = home(() -> { });
        MyLandEditFragment f = edit(m, m.findViewById(R.id.fragment_my_land_addland));
        Spinner district = f.getView().findViewById(R.id.fragment_myland_edit_sub_area_spinner);
        f.mGps_X.setText("21.63");
        f.mGps_Y.setText("47.53");
        // Done on the latitude field triggers a look-up, which selects the geocoded district in
        // the spinner.
        f.mGps_Y.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Debreceni", district.getSelectedItem());
        // The district is reset so the next check proves Done on the longitude field selects it as
        // well.
        district.setSelection(0);
        f.mGps_X.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Debreceni", district.getSelectedItem());
        district.setSelection(0);
        // Longitude is cleared so the search has to fill it back in from the geocoded place,
        // 21.63.
        f.mGps_X.setText("");
        EditText search = f.getView().findViewById(R.id.fragment_myland_edit_search);
        search.setText("Debrecen");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("21.63", f.mGps_X.getText().toString());
        assertEquals("Debreceni", district.getSelectedItem());
    }

    @Test
    public void editLandChangesFieldsAndPlants() throws Exception {
        MainActivity m = home(() -> land("Alfa", 47.6, 19.3, 1, 101, 201));
        MyLandEditFragment f = edit(m, landRows(m).getChildAt(0).findViewById(R.id.item_land_header_edit));
        View v = f.getView();
        EditText name = v.findViewById(R.id.fragment_myland_edit_name);
        assertEquals("Alfa", name.getText().toString());
        // Size 5 comes from the setup helper, which gives every land that area.
        assertEquals("5", text(v, R.id.fragment_myland_edit_land_size));
        // Area id 1 from the setup is preselected as this district.
        assertEquals("Gödöllői", ((Spinner) v.findViewById(R.id.fragment_myland_edit_sub_area_spinner)).getSelectedItem());
        assertEquals("47.6", f.mGps_Y.getText().toString());
        assertEquals(2, f.mPlantsContainer.getChildCount());
        // removes Őszi búza
        ((ViewGroup) f.mPlantsContainer.getChildAt(0)).getChildAt(3).performClick();
        confirm();
        waitFor(() -> m.content.getVisibility() == View.VISIBLE);
        // After the yes, the row is gone and only Takarmánykukorica is left.
        assertEquals(1, f.mPlantsContainer.getChildCount());
        v.findViewById(R.id.fragment_myland_edit_addplant).performClick();
        Dialog plant = ShadowDialog.getLatestDialog();
        idle();
        ((Spinner) plant.findViewById(R.id.dialog_plant_spec)).setSelection(2);
        idle();
        // Species position 2 adds Jonatán, which the saved land shows after Takarmánykukorica.
        plant.findViewById(R.id.dialog_plant_yes).performClick();
        // a plant added, then removed before saving, is not saved
        v.findViewById(R.id.fragment_myland_edit_addplant).performClick();
        plant = ShadowDialog.getLatestDialog();
        idle();
        ((Spinner) plant.findViewById(R.id.dialog_plant_spec)).setSelection(3);
        idle();
        plant.findViewById(R.id.dialog_plant_yes).performClick();
        ((ViewGroup) f.mPlantsContainer.getChildAt(2)).getChildAt(3).performClick();
        confirm();
        waitFor(() -> m.content.getVisibility() == View.VISIBLE);
        assertEquals(2, f.mPlantsContainer.getChildCount());
        name.setText("Alfa 2");
        v.findViewById(R.id.fragment_myland_edit_addland).performClick();
        confirm();
        // Saving returns to the land list, which shows the new name and the edited plants.
        waitFor(() -> shown(m) instanceof MyLandFragment && m.content.getVisibility() == View.VISIBLE);
        View row = landRows(m).getChildAt(0);
        assertEquals("Alfa 2", text(row, R.id.item_land_header_city));
        assertEquals(Arrays.asList("Takarmánykukorica\n (Kukorica)", "Jonatán\n (Alma)"), texts(
                row.findViewById(R.id.item_land_header_plants_layout), R.id.item_landexpandable_plants_text));
    }

    @Test
    public void deleteLandAsksThenRemovesIt() throws Exception {
        MainActivity m = home(() -> {
            land("Alfa", 47.6, 19.3, 1, 101);
            land("Béta", 46.2, 20.1, 4, 301);
        });
        MyLandEditFragment f = edit(m, landRows(m).getChildAt(0).findViewById(R.id.item_land_header_edit));
        f.getView().findViewById(R.id.fragment_myland_edit_deleteland).performClick();
        // The confirmation names the land to be deleted.
        assertEquals("Biztos szeretnéd törölni ezt a földet: Alfa?", popupText());
        confirm();
        // Deleting ends by starting MainActivity anew, so the test waits for that started intent
        // rather than a fragment change.
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        // Builds the new activity from the started intent, because Robolectric only records it and
        // does not launch it.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        waitFor(() -> shown(restarted) instanceof MyLandFragment && restarted.content.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Béta"), texts(landRows(restarted), R.id.item_land_header_city));
    }

    /** The stand-in's weather follows the date, so today's alert and groundwork are set here. */
    private static MainActivity twoLands() throws Exception {
        MainActivity m = home(() -> {
            land("Alfa", 47.6, 19.3, 1, 101);
            land("Béta", 46.2, 20.1, 4, 301);
        });
        for (LandData land : MyLandFragment.LAND_LIST) {
            // Empty warnings and level-1 harms on every land leave no alert, so each test adds
            // only the alert it checks.
            land.warnings = new ArrayList<>();
            for (LandHarmsData harm : land.HarmData) {
                harm.harmIconIndex.set(0, 1);
            }
            // Both lands start at 3 for today; the groundwork test sets one land to 1 and expects
            // only that land to be listed.
            land.mWeekWeather.get(0).groundWorkingWarning = 3;
        }
        return m;
    }

    private static void opensDetailOf(MainActivity m, ListView list, String land) {
        // The list is laid out at a fixed 1000 by 1000 before its adapter rows are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Exactly one land must be listed; the other must have been left out.
        assertEquals(1, list.getAdapter().getCount());
        // The row is built through the adapter, which sets the land name and the click that opens
        // its detail.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.alerts_and_groundwork_text_view);
        assertEquals(land, row.getText().toString());
        row.performClick();
        waitFor(() -> shown(m) instanceof MyLandDetailFragment && m.content.getVisibility() == View.VISIBLE);
        assertEquals(land, text(shown(m).getView(), R.id.mylandName));
    }

    @Test
    public void alertsListLandsWithAnAlertToday() throws Exception {
        MainActivity m = twoLands();
        Warnings storm = new Warnings();
        storm.level = 2;
        // A level-2 warning on Béta gives it an alert for today.
        MyLandFragment.LAND_LIST.get(1).warnings.add(storm);
        Fragment alerts = menu(m, R.id.my_alerts_btn);
        assertTrue(alerts instanceof AlertsFragment);
        opensDetailOf(m, alerts.getView().findViewById(R.id.fragment_alerts_list_view), "Béta");
        // an active harm is an alert too
        storm.level = 0;
        // A harm at level 4 on Alfa is enough to list it with no weather warning.
        MyLandFragment.LAND_LIST.get(0).HarmData.get(0).harmIconIndex.set(0, 4);
        // Opening the menu item again rebuilds the list from the edited LAND_LIST.
        alerts = menu(m, R.id.my_alerts_btn);
        opensDetailOf(m, alerts.getView().findViewById(R.id.fragment_alerts_list_view), "Alfa");
    }

    @Test
    public void groundworkListsLandsSuitableToday() throws Exception {
        MainActivity m = twoLands();
        // Only Béta is changed to 1, so Alfa stays at 3 and must be left out.
        MyLandFragment.LAND_LIST.get(1).mWeekWeather.get(0).groundWorkingWarning = 1;
        Fragment groundwork = menu(m, R.id.ground_work_btn);
        assertTrue(groundwork instanceof GroundworkFragment);
        opensDetailOf(m, groundwork.getView().findViewById(R.id.fragment_groundwork_list_view), "Béta");
    }

    @Test
    public void plantProtectionPagesEveryPlantAndLeavesTheLandsAlone() throws Exception {
        MainActivity m = home(() -> {
            // The two lands share species 201, so there are eight distinct plants in all: 101,
            // 102, 103, 201, 202, 301, 302 and 401.
            land("Alfa", 47.6, 19.3, 1, 101, 102, 103, 201);
            land("Béta", 46.2, 20.1, 4, 201, 202, 301, 302, 401);
        });
        Fragment f = menu(m, R.id.plant_protection_btn);
        assertTrue(f instanceof PlantProtectionFragment);
        LinearLayout pages = f.getView().findViewById(R.id.framgent_plant_protection_container);
        List<String> names = new ArrayList<>();
        collect(pages, names);
        // plant cards with their harms, lands and wheat's current phenology stage
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Őszi búza\n(Búza)", "Lisztharmat", "Alfa", "Béta")));
        assertTrue(names.toString(), names.stream().anyMatch(Arrays.asList("Kelés", "Bokrosodás", "Kalászolás", "Érés")::contains));
        // Each card takes two children of the page, so this counts five cards on the first page.
        assertEquals(5, ((ViewGroup) pages.getChildAt(0)).getChildCount() / 2);
        f.getView().findViewById(R.id.jobb).performClick();
        // The right arrow turns to page 2, which holds the remaining three of the eight plants.
        assertEquals("2", text(f.getView(), R.id.plant_protection_pagetext));
        assertEquals(3, ((ViewGroup) pages.getChildAt(0)).getChildCount() / 2);
        // the first land keeps its own four plants
        assertEquals(4, MyLandFragment.LAND_LIST.get(0).PlantsData.size());
    }

    @Test
    public void nationalWeatherShowsMapTabsAndRadar() throws Exception {
        MainActivity m = home(() -> { });
        NationalWeatherFragment f = (NationalWeatherFragment) menu(m, R.id.national_weather_btn);
        View v = f.getView();
        LinearLayout buttons = v.findViewById(R.id.fragment_national_weather_buttonsLayout);
        // today's and tomorrow's maps are told apart by their names, which the spinner loads by
        Spinner maps = (Spinner) buttons.getChildAt(0);
        // A set removes repeated names, so four entries means every map name in the spinner is
        // distinct.
        Set<Object> names = new HashSet<>();
        for (int i = 0; i < maps.getCount(); i++) {
            names.add(maps.getItemAtPosition(i));
        }
        assertEquals(4, names.size());
        assertTrue(maps.getItemAtPosition(0).toString().startsWith("Talajnedvesség"));
        v.findViewById(R.id.fragment_national_weather_warning).performClick();
        // The warning tab reloads the spinner, whose first entry then starts with the warnings
        // name.
        assertTrue(((Spinner) buttons.getChildAt(0)).getItemAtPosition(0).toString().startsWith("Figyelmeztetések"));
        v.findViewById(R.id.fragment_national_weather_uv).performClick();
        // Calendar months count from 0, so 1 is added to get 1 for January through 12 for
        // December.
        int month = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
        // On the UV tab the button row holds a single child exactly in months 5 to 9.
        assertEquals(month >= 5 && month <= 9, buttons.getChildCount() == 1);
        v.findViewById(R.id.fragment_national_weather_radar).performClick();
        WebView radar = v.findViewById(R.id.fragment_national_weather_radar_webview);
        assertEquals(View.VISIBLE, radar.getVisibility());
        assertTrue(shadowOf(radar).getLastLoadedUrl().contains("radar"));
        // With the radar open, the radar web view is visible and the map image is no longer shown.
        assertFalse(v.findViewById(R.id.fragment_national_weather_mapimage).isShown());
    }
}
