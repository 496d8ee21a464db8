/*
 * Walks the app's lexicon screens from launch under Robolectric: the plant list and plant detail
 * with growth stages and harms, the harm list with its filters, pages and search, the harm detail
 * with images and affected plants, and pop-ups from a land's plants and from plant protection that
 * link into these details. Each navigation waits until the expected fragment is shown and the
 * content view is visible again. Some tests add HarmsList entries straight to m.mHarmsList before
 * the harms screen opens, which sets how many harms the list and its pages hold. The helpers
 * render adapter rows off screen and reach a search field's suggestion list by reflection.
 */
package hu.zalroro.macrofarm;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.HarmsList;
import hu.zalroro.macrofarm.model.data.LandPlantsData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.BugDetailFragment;
import hu.zalroro.macrofarm.view.fragment.BugsFragment;
import hu.zalroro.macrofarm.view.fragment.PlantDetailFragment;
import hu.zalroro.macrofarm.view.fragment.PlantProtectionFragment;
import hu.zalroro.macrofarm.view.fragment.PlantsFragment;

import static hu.zalroro.macrofarm.AppDriver.launch;
import static hu.zalroro.macrofarm.AppDriver.logIn;
import static hu.zalroro.macrofarm.AppDriver.newUser;
import static hu.zalroro.macrofarm.AppDriver.shown;
import static hu.zalroro.macrofarm.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Lexicon jobs J23..J27 from the app's start against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LexiconJobsTest {

    /** J23, J24, J26 logged out: plant list and search, plant detail, its harm, the harm's plant. */
    @Test
    public void plantsOpenTheirDetailsAndHarms() throws Exception {
        MainActivity m = launch();
        open(m, R.id.lexicon_menu_btn, R.id.plants_btn, PlantsFragment.class);
        ListView plants = m.findViewById(R.id.fragment_plants_list_view);
        // More than two attached rows means the list has loaded; texts below reads every row
        // through the adapter anyway.
        waitFor(() -> plants.getChildCount() > 2);
        // texts joins the row names with single spaces, so this fixes both the four plants and
        // their order.
        assertEquals("Alma Burgonya Búza Kukorica", texts(plants));

        // Index 2 is the third row, "Búza" in the order just checked.
        plants.getChildAt(2).performClick();
        waitFor(() -> shown(m) instanceof PlantDetailFragment && idle(m));
        assertEquals("Búza", text(m, R.id.plant_detail_fragment_name_text_view));
        assertEquals("Triticum aestivum", text(m, R.id.plant_detail_fragment_latin_name_text_view));
        assertEquals("A legfontosabb kenyérgabona.", text(m, R.id.plant_detail_fragment_description_text_view).trim());
        // The stage number and its description are joined with one space; the plant opens on stage
        // 1.
        assertEquals("1 Kelés", text(m, R.id.plant_detail_fragment_fenologia_no_text_view) + " "
                + text(m, R.id.plant_detail_fragment_fenologia_description_text_view));
        // The right arrow steps one stage forward, from 1 to 2.
        m.findViewById(R.id.plant_detail_fragment_fenologia_right_image_view).performClick();
        assertEquals("2 Bokrosodás", text(m, R.id.plant_detail_fragment_fenologia_no_text_view) + " "
                + text(m, R.id.plant_detail_fragment_fenologia_description_text_view));
        ListView harms = m.findViewById(R.id.plant_detail_fragment_list_view);
        assertEquals("Lisztharmat Sárgarozsda Hópenész Vetésfehérítő bogár Mezei pocok", texts(harms));

        // A null view and position 0 run the list's item click listener directly, opening the
        // first harm, "Lisztharmat".
        harms.performItemClick(null, 0, 0);
        waitFor(() -> shown(m) instanceof BugDetailFragment && idle(m));
        // back on the plant page, which shows the first stage again, the arrow steps from it
        m.onBackPressed();
        waitFor(() -> shown(m) instanceof PlantDetailFragment && idle(m));
        assertEquals("1 Kelés", text(m, R.id.plant_detail_fragment_fenologia_no_text_view) + " "
                + text(m, R.id.plant_detail_fragment_fenologia_description_text_view));
        // Stepping from stage 1 again must reach stage 2, not stage 3.
        m.findViewById(R.id.plant_detail_fragment_fenologia_right_image_view).performClick();
        assertEquals("2 Bokrosodás", text(m, R.id.plant_detail_fragment_fenologia_no_text_view) + " "
                + text(m, R.id.plant_detail_fragment_fenologia_description_text_view));
        ((ListView) m.findViewById(R.id.plant_detail_fragment_list_view)).performItemClick(null, 0, 0);
        waitFor(() -> shown(m) instanceof BugDetailFragment && idle(m));
        assertEquals("Lisztharmat Blumeria graminis", text(m, R.id.bug_detail_fragment_name_text_view) + " "
                + text(m, R.id.bug_detail_fragment_alter_scientific_name_text_view));
        assertEquals("A kalászosok gyakori gombás betegsége.", text(m, R.id.bug_detail_fragment_description_text_view).trim());
        assertEquals("Fehér, lisztszerű bevonat a leveleken.", text(m, R.id.fragment_bug_detail_symptoms_text_view).trim());
        assertEquals("Konídiumai széllel terjednek párás időben.", text(m, R.id.fragment_bug_detail_spread_text_view).trim());
        assertEquals("Ellenálló fajta, mérsékelt nitrogén, gombaölő szer.", text(m, R.id.bug_detail_fragment_protection_text_view).trim());
        ViewGroup agents = m.findViewById(R.id.fragment_bug_detail_agent_linear_layout);
        // The agent rows are read from the layout's second child.
        assertEquals("Búza", ((TextView) agents.getChildAt(1).findViewById(R.id.item_fragment_bug_detail_plant_text_view)).getText().toString());
        ListView affected = m.findViewById(R.id.bug_detail_fragment_affected_plants_list_view);
        // This harm's affected plants hold only the plant it was opened from.
        assertEquals("Búza", texts(affected));

        affected.getChildAt(0).performClick();
        waitFor(() -> shown(m) instanceof PlantDetailFragment && idle(m));
        assertEquals("Búza", text(m, R.id.plant_detail_fragment_name_text_view));

        // the search field: a typed part of a name suggests the plant, a tap opens it
        open(m, R.id.lexicon_menu_btn, R.id.plants_btn, PlantsFragment.class);
        // Upper-case "KU" still suggests "Kukorica", so suggestions ignore case.
        ListView suggestions = suggest(m, R.id.fragment_plants_auto_complete_text_view, "KU");
        assertEquals("Kukorica", texts(suggestions));
        suggestions.getChildAt(0).performClick();
        waitFor(() -> shown(m) instanceof PlantDetailFragment && idle(m));
        assertEquals("Kukorica", text(m, R.id.plant_detail_fragment_name_text_view));
    }

    /** J25, J26 logged out: type and group filters, the list and the search field open a harm. */
    @Test
    public void harmsFilterAndSearchOpenTheirDetails() throws Exception {
        MainActivity m = launch();
        open(m, R.id.lexicon_menu_btn, R.id.bugs_btn, BugsFragment.class);
        ListView list = m.findViewById(R.id.fragment_bugs_list_view);
        // Logged out the list holds 11 harms, fewer than a page of 15, so the page buttons stay
        // hidden.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(View.GONE, m.findViewById(R.id.fragment_bugs_buttons_linear_layout).getVisibility());

        Spinner types = m.findViewById(R.id.fragment_bugs_harm_type_spinner);
        Spinner groups = m.findViewById(R.id.fragment_bugs_harm_groups_spinner);
        types.setSelection(2); // Kártevő
        // The type filter leaves 5 harms.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(3, groups.getAdapter().getCount()); // Mind, Rovarok, Rágcsálók
        // The third group leaves a single harm, which opens below.
        groups.setSelection(2);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        waitFor(() -> shown(m) instanceof BugDetailFragment && idle(m));
        assertEquals("Mezei pocok Microtus arvalis", text(m, R.id.bug_detail_fragment_name_text_view) + " "
                + text(m, R.id.bug_detail_fragment_alter_scientific_name_text_view));

        // its second image, an affected plant and back: the first image shows, and the arrow
        // steps on to the second again
        m.findViewById(R.id.bug_detail_fragment_right_image_button).performClick();
        ((ListView) m.findViewById(R.id.bug_detail_fragment_affected_plants_list_view)).getChildAt(0).performClick();
        // The affected plant opens its detail, and back returns to the harm.
        waitFor(() -> shown(m) instanceof PlantDetailFragment && idle(m));
        m.onBackPressed();
        waitFor(() -> shown(m) instanceof BugDetailFragment && idle(m));
        // After returning, the harm shows its first image again, so the left arrow is disabled.
        assertFalse(m.findViewById(R.id.bug_detail_fragment_left_image_button).isEnabled());
        m.findViewById(R.id.bug_detail_fragment_right_image_button).performClick();
        assertTrue(m.findViewById(R.id.bug_detail_fragment_left_image_button).isEnabled());
        // One step right reaches the last image, so this harm has two images.
        assertFalse(m.findViewById(R.id.bug_detail_fragment_right_image_button).isEnabled());

        open(m, R.id.lexicon_menu_btn, R.id.bugs_btn, BugsFragment.class);
        ListView suggestions = suggest(m, R.id.fragment_bugs_auto_complete_text_view, "MOLY");
        // Passing the row view and position 0 selects the first suggestion as a tap would.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        waitFor(() -> shown(m) instanceof BugDetailFragment && idle(m));
        // "MOLY" finds "Almamoly", so suggestions match inside a name as well as ignoring case.
        assertEquals("Almamoly", text(m, R.id.bug_detail_fragment_name_text_view));
    }

    /** J25 pages: 31 harms make pages of 15, 15 and 1, each harm on one page only. */
    @Test
    public void harmPagesShowEachHarmOnce() throws Exception {
        MainActivity m = launch();
        // 20 pests of type 2 and group 3 join the 11 harms, 31 in all, giving pages of 15, 15 and
        // 1; the ids 100 to 119 must differ from the 11 harms' ids or seen.add below fails.
        for (int i = 0; i < 20; i++) {
            HarmsList harm = new HarmsList();
            harm.id = 100 + i;
            harm.name = "Kártevő " + i;
            harm.harm_type_id = 2;
            harm.harm_group_id = 3;
            // The harms are added before the screen opens, so it builds its pages from all 31.
            m.mHarmsList.add(harm);
        }
        open(m, R.id.lexicon_menu_btn, R.id.bugs_btn, BugsFragment.class);
        // With more than one page the page buttons show.
        assertEquals(View.VISIBLE, m.findViewById(R.id.fragment_bugs_buttons_linear_layout).getVisibility());
        ListView list = m.findViewById(R.id.fragment_bugs_list_view);
        Set<Integer> seen = new HashSet<>();
        int[] sizes = new int[3];
        // Page 0 is shown on opening; each later page is reached with the next button.
        for (int page = 0; page < 3; page++) {
            if (page > 0) {
                m.findViewById(R.id.fragment_bugs_next_button).performClick();
            }
            sizes[page] = list.getAdapter().getCount();
            for (int i = 0; i < sizes[page]; i++) {
                // seen.add returns false for an id already seen, so a harm shown on two pages
                // fails here.
                assertTrue(seen.add(((HarmsList) list.getAdapter().getItem(i)).id));
            }
        }
        assertEquals("[15, 15, 1]", java.util.Arrays.toString(sizes));
        // On the last page the next button is disabled.
        assertFalse(m.findViewById(R.id.fragment_bugs_next_button).isEnabled());

        // the last page by its own button, then next: it stays there
        m.findViewById(R.id.fragment_bugs_no_1_button).performClick();
        // Button 3 jumps straight to the last page; next does nothing there, and its single harm
        // stays.
        m.findViewById(R.id.fragment_bugs_no_3_button).performClick();
        m.findViewById(R.id.fragment_bugs_next_button).performClick();
        assertEquals(1, list.getAdapter().getCount());

        // 25 pests make two pages: next shows the second, with buttons for these two only
        ((Spinner) m.findViewById(R.id.fragment_bugs_harm_type_spinner)).setSelection(2);
        waitFor(() -> list.getAdapter().getCount() == 15);
        m.findViewById(R.id.fragment_bugs_next_button).performClick();
        assertEquals(10, list.getAdapter().getCount());
        // The page buttons are relabelled for the filtered list, and the third one hides.
        assertEquals("1 2", text(m, R.id.fragment_bugs_no_1_button) + " " + text(m, R.id.fragment_bugs_no_2_button));
        assertEquals(View.GONE, m.findViewById(R.id.fragment_bugs_no_3_button).getVisibility());
        assertFalse(m.findViewById(R.id.fragment_bugs_next_button).isEnabled());
    }

    /** J26: the app is left and its screen ended before a harm's answer, or its error, comes. */
    @Test
    public void harmPageLeftBeforeItsAnswerEndsQuietly() throws Exception {
        // Position 11 is the added harm, after the 11 known harms at indexes 0 to 10.
        for (int position : new int[] {0, 11}) { // Lisztharmat, then a harm the service does not know
            // Each round launches its own activity.
            MainActivity m = launch();
            HarmsList unknown = new HarmsList();
            unknown.id = 999;
            unknown.name = "Ismeretlen kártevő";
            unknown.harm_type_id = 2;
            unknown.harm_group_id = 3;
            m.mHarmsList.add(unknown);
            open(m, R.id.lexicon_menu_btn, R.id.bugs_btn, BugsFragment.class);
            // The click follows holdAnswers, so the detail screen opens before its data; the test
            // passes if leaveBeforeTheAnswers completes without an exception.
            AppDriver.holdAnswers();
            ((ListView) m.findViewById(R.id.fragment_bugs_list_view)).performItemClick(null, position, 0);
            waitFor(() -> shown(m) instanceof BugDetailFragment);
            AppDriver.leaveBeforeTheAnswers();
        }
    }

    /** J27: a land's plant and a current harm show a pop-up whose link opens their details. */
    @Test
    public void popUpsLinkToPlantAndHarmDetails() throws Exception {
        // The account and its land with one plant, species 101, are created through the service
        // before launch, so the land list shows that plant after login.
        String email = newUser("jelszo1", 0);
        WebserviceManager.GetInstance().Login(email, "jelszo1", RuntimeEnvironment.getApplication());
        LandPlantsData wheat = new LandPlantsData();
        wheat.speciesid = 101; // Őszi búza
        WebserviceManager.GetInstance().AddLand(47.6, 19.3, "Tábla", 10, 1, Collections.singletonList(wheat));
        MainActivity m = launch();
        logIn(m, email, "jelszo1");

        // After login the container holds the land list; the parent of the first plant label is
        // the row whose click raises the pop-up.
        View plantRow = (View) find(m.findViewById(R.id.fragment_container), R.id.item_landexpandable_plants_text).get(0).getParent();
        plantRow.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The pop-up names the species, then its plant in parentheses.
        assertEquals("Őszi búza (Búza)", ((TextView) popup.findViewById(R.id.text_dialog)).getText().toString());
        popup.findViewById(R.id.btn_dialog_yes).performClick(); // "Bezár"
        // The close button dismisses the pop-up.
        assertFalse(popup.isShowing());
        plantRow.performClick();
        // The pop-up is raised again because the last one was closed; text_dialog2 is its link to
        // the plant detail.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog2).performClick();
        waitFor(() -> shown(m) instanceof PlantDetailFragment && idle(m));
        assertEquals("Búza", text(m, R.id.plant_detail_fragment_name_text_view));

        open(m, R.id.my_farm_menu_btn, R.id.plant_protection_btn, PlantProtectionFragment.class);
        // The first harm name on the plant-protection screen.
        TextView harm = (TextView) find(m.findViewById(R.id.fragment_container), R.id.item_plantadapter_bugs_name).get(0);
        harm.performClick();
        popup = ShadowDialog.getLatestDialog();
        assertEquals(harm.getText().toString(), ((TextView) popup.findViewById(R.id.text_dialog)).getText().toString());
        popup.findViewById(R.id.text_dialog2).performClick();
        waitFor(() -> shown(m) instanceof BugDetailFragment && idle(m));
        assertEquals(harm.getText().toString(), text(m, R.id.bug_detail_fragment_name_text_view));
        // Following the link also closes the pop-up.
        assertFalse(popup.isShowing());
    }

    private static boolean idle(MainActivity m) {
        // Every wait in this class pairs this visibility with the expected screen, taking it as
        // the end of a load.
        return m.content.getVisibility() == View.VISIBLE;
    }

    private static void open(MainActivity m, int menu, int item, Class<?> screen) {
        m.findViewById(menu).performClick();
        m.findViewById(item).performClick();
        waitFor(() -> screen.isInstance(shown(m)) && idle(m));
    }

    private static String text(MainActivity m, int id) {
        // The view must be a TextView or the cast fails.
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    /** The names in a list's rows (each row is its name's TextView or holds it first). */
    private static String texts(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are rebuilt with a null convertView, so rows off screen count too.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row instanceof TextView ? (TextView) row : (TextView) find(row, -1).get(0);
            // One space separates the names and none comes before the first, e.g. "Alma Burgonya".
            names.append(i == 0 ? "" : " ").append(name.getText());
        }
        return names.toString();
    }

    /** Types into a search field and returns its suggestion list once shown. */
    private static ListView suggest(MainActivity m, int field, String typed) throws Exception {
        AutoCompleteTextView search = m.findViewById(field);
        search.setText(typed);
        // Exactly one match is awaited, so each call expects a single suggestion; a typed part
        // with more hits would keep this wait from being met.
        waitFor(() -> search.getAdapter().getCount() == 1);
        search.showDropDown();
        // The drop-down list is not public on AutoCompleteTextView, so its private mPopup field is
        // read by reflection after showDropDown has put the list on screen.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView list = ((ListPopupWindow) popup.get(search)).getListView();
        // Rows attach only after the drop-down lays out.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** Views under root with the id, or every TextView for id -1, in layout order. */
    private static List<View> find(View root, int id) {
        List<View> found = new ArrayList<>();
        // -1 is also View.NO_ID, but that case tests the type instead of the id, so views are not
        // collected merely for lacking an id.
        if (id == -1 ? root instanceof TextView : root.getId() == id) {
            // Each view is added before its children, which gives layout order, and all matches
            // are kept, not only the first.
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }
}
