/*
 * Drives the harm calendar, the spraying form, the spraying history and the spraying detail
 * through MainActivity under Robolectric. farmer creates an account and its lands directly through
 * the WebserviceManager singleton, logs that session out, then launches the app and logs in
 * through the UI, so the screens load the data as a user would meet it. The static email keeps the
 * address for the tests that log the singleton in again later. The helpers read spinner rows and
 * every text below a view, tap calendar cells at computed positions and answer the newest
 * DatePickerDialog. Each step ends in waitFor, so background tasks and posted work finish before
 * the next assertion.
 */
package hu.zalroro.macrofarm;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandHarmsData;
import hu.zalroro.macrofarm.model.data.LandPlantsData;
import hu.zalroro.macrofarm.model.data.SprayingWS;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.CalendarFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandFragment;
import hu.zalroro.macrofarm.view.fragment.SprayingDateSelectorFragment;
import hu.zalroro.macrofarm.view.fragment.SprayingDetailFragment;
import hu.zalroro.macrofarm.view.fragment.SprayingHistoryFragment;

import static hu.zalroro.macrofarm.AppDriver.popupText;
import static hu.zalroro.macrofarm.AppDriver.shown;
import static hu.zalroro.macrofarm.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The harm calendar and the sprayings (J17 to J22), from the app's start against the web service
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    /**
     * Year-month-day, the form in which the tests pass dates to AddSpraying and look for end dates
     * among the calendar's texts.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /** The farmer's e-mail, for logging in again. */
    private static String email;

    /**
     * Setup: a farmer whose lands (a name, then species ids) are stored on the stand-in, logged in
     * through the app. Latitude 47 keeps the stand-in's harm seasons unshifted, so "Mezei pocok"
     * is active on any day.
     */
    private static MainActivity farmer(Object... lands) throws Exception {
        // The account and its lands are made on the web service directly, so only the screens
        // under test are driven through the UI.
        email = AppDriver.newUser("jelszo", 0);
        WebserviceManager ws = WebserviceManager.GetInstance();
        ws.Login(email, "jelszo", RuntimeEnvironment.getApplication());
        // lands alternates a name and an int array of species ids, so it is walked two at a time;
        // ("Alfa", {101}, "Béta", {201}) adds two lands with one plant each.
        for (int i = 0; i < lands.length; i += 2) {
            List<LandPlantsData> plants = new ArrayList<>();
            for (int species : (int[]) lands[i + 1]) {
                LandPlantsData plant = new LandPlantsData();
                plant.speciesid = species;
                plants.add(plant);
            }
            // Latitude 47.0 is what the setup note relies on; the other numbers are the same for
            // every land.
            ws.AddLand(47.0, 19.3, (String) lands[i], 10, 1, plants);
        }
        // Ending the direct session means the app starts logged out and loads the lands through
        // its own login.
        ws.Logout();
        MainActivity m = AppDriver.launch();
        AppDriver.logIn(m, email, "jelszo");
        // The land list may show before its data is complete, so this waits until LAND_LIST holds
        // one entry per land, lands.length / 2, here 2.
        waitFor(() -> MyLandFragment.LAND_LIST != null && MyLandFragment.LAND_LIST.size() == lands.length / 2);
        return m;
    }

    private static void settled(MainActivity m, Class<?> screen) {
        // A screen counts as settled once it is the fragment in the container and the content
        // frame is visible; tests call this after each navigation.
        waitFor(() -> screen.isInstance(shown(m)) && m.content.getVisibility() == View.VISIBLE);
    }

    private static CalendarFragment openCalendar(MainActivity m) {
        m.findViewById(R.id.my_farm_menu_btn).performClick();
        m.findViewById(R.id.calendar_btn).performClick();
        settled(m, CalendarFragment.class);
        CalendarFragment calendar = (CalendarFragment) shown(m);
        // The grid adapter is set after the fragment shows, and day taps need it.
        waitFor(() -> calendar.gridView.getAdapter() != null);
        return calendar;
    }

    /** The text of a spinner's row. */
    private static String row(Spinner spinner, int position) {
        // Builds a fresh row view with no recycled view and takes its first text, so the row's
        // label must be its first TextView in depth-first order.
        return texts(spinner.getAdapter().getView(position, null, spinner)).get(0);
    }

    /**
     * Linear search by label over the adapter's rows; an absent label fails the test and names the
     * text that was sought.
     */
    private static int indexOf(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (row(spinner, i).equals(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " is not offered");
    }

    /** Picks an item as the spinner's own drop-down does. */
    private static void pick(Spinner spinner, String text) {
        // The selection listener is not called during setSelection itself; the single looper round
        // of waitFor(() -> true) lets it run.
        spinner.setSelection(indexOf(spinner, text), false);
        waitFor(() -> true);
    }

    /** Taps a drop-down row of a spinner whose adapter takes the row's click itself. */
    private static void tapRow(Spinner spinner, String text) {
        // These adapters react to a click on the drop-down view itself, which setSelection would
        // not trigger, so the drop-down view is built and clicked.
        spinner.getAdapter().getDropDownView(indexOf(spinner, text), null, spinner).performClick();
        waitFor(() -> true);
    }

    /** Every text under a view, hidden ones too. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth first, so a row's first TextView text is the first in the list; visibility is
        // ignored here, unlike in landsOfTheDay.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Taps today's cell. */
    private static void tapToday(CalendarFragment calendar) {
        tapDay(calendar, Calendar.getInstance());
    }

    /**
     * Taps a day's cell of this month or, going to it first, of the next; the grid starts on the
     * Monday on or before the month's 1st.
     */
    private static void tapDay(CalendarFragment calendar, Calendar date) {
        // Any date outside the current month clicks next once, so dates are expected to be in this
        // month or the next.
        if (date.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            calendar.getView().findViewById(R.id.calendar_next_button).performClick();
        }
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (dow + 5) % 7 maps Monday to 0 and
        // Sunday to 6, the count of leading cells before the 1st; if the 1st is a Wednesday (4)
        // the offset is 2, and the 10th is cell 2 + 10 - 1 = 11.
        int position = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + date.get(Calendar.DAY_OF_MONTH) - 1;
        // The cell is built from the adapter and clicked, not looked up in the laid-out grid, so
        // cells that are not laid out can be tapped too.
        calendar.gridView.getAdapter().getView(position, null, calendar.gridView).performClick();
        waitFor(() -> true);
    }

    /** The names of the lands the day's detail shows. */
    private static List<String> landsOfTheDay(MainActivity m) {
        ViewGroup holder = m.findViewById(R.id.calendar_fragment_land_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < holder.getChildCount(); i++) {
            // Only visible children count, so rows the screen hides are left out; each row is
            // named by its first text.
            if (holder.getChildAt(i).getVisibility() == View.VISIBLE) {
                names.add(texts(holder.getChildAt(i)).get(0));
            }
        }
        return names;
    }

    private static void pickDate(Calendar date) {
        // pickDate is called twice in a row for the start and then the end, so each call waits for
        // a DatePickerDialog that is showing and then for it to close.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /** Saves the spraying form and waits for its pop-up. */
    private static void save(MainActivity m) {
        // The dialog that was newest before the click is remembered, so any new pop-up, an error
        // or a success, ends the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        m.findViewById(R.id.fragment_spraying_date_add_spraying_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && m.content.getVisibility() == View.VISIBLE);
    }

    /** The info toggle of a history row opens its buttons. */
    private static void rowButton(MainActivity m, int row, int button) {
        ViewGroup rows = m.findViewById(R.id.fragment_spraying_history_linear_layout);
        ViewGroup item = (ViewGroup) rows.getChildAt(row);
        // The toggle is the row's last child; once it is clicked, the button is looked up by id
        // inside the same row.
        item.getChildAt(item.getChildCount() - 1).performClick();
        item.findViewById(button).performClick();
        waitFor(() -> true);
    }

    private static int historyRows(MainActivity m) {
        // Counts the row views under the history's layout; the tests compare this count after each
        // filter change or delete.
        return ((ViewGroup) m.findViewById(R.id.fragment_spraying_history_linear_layout)).getChildCount();
    }

    @Test
    public void calendarShowsTheDaysAheadAndFiltersByLandAndPlant() throws Exception {
        // Species 101 and 201 are the plants the spinners list below as Őszi búza and
        // Takarmánykukorica.
        MainActivity m = farmer("Alfa", new int[]{101}, "Béta", new int[]{201});
        CalendarFragment calendar = openCalendar(m);
        Spinner lands = m.findViewById(R.id.calendar_land_spinner);
        Spinner plants = m.findViewById(R.id.calendar_plant_spinner);
        TextView month = m.findViewById(R.id.calendar_current_month_text_view);

        tapToday(calendar);
        // With no filter both lands show on today's detail, in the order they were added.
        assertEquals(Arrays.asList("Alfa", "Béta"), landsOfTheDay(m));
        assertTrue(texts(m.findViewById(R.id.calendar_fragment_land_list_view)).contains("Mezei pocok"));

        // Stepping the month forward and back must return the same label, so navigation keeps its
        // place.
        String thisMonth = month.getText().toString();
        m.findViewById(R.id.calendar_next_button).performClick();
        assertNotEquals(thisMonth, month.getText().toString());
        m.findViewById(R.id.calendar_prev_button).performClick();
        assertEquals(thisMonth, month.getText().toString());

        // The land filter, on the last land: the plant spinner then holds that land's plants only.
        tapRow(lands, "Béta");
        // After each filter change today's cell is tapped again, since the detail shows what the
        // latest tap produced.
        tapToday(calendar);
        assertEquals(Arrays.asList("Béta"), landsOfTheDay(m));
        // The plant spinner's first row is the all-plants entry and the land's single plant
        // follows, so two rows in all.
        assertEquals(Arrays.asList("Minden Növény", "Takarmánykukorica"), Arrays.asList(row(plants, 0), row(plants, 1)));
        assertEquals(2, plants.getAdapter().getCount());

        // Back to all lands, then the plant filter keeps the lands that grow the plant.
        tapRow(lands, "Minden föld");
        // With all lands shown, choosing wheat keeps only Alfa, the land that grows it.
        tapRow(plants, "Őszi búza");
        tapToday(calendar);
        assertEquals(Arrays.asList("Alfa"), landsOfTheDay(m));

        // A plant whose harms are all out of season (level 1) is left out of the day, and its land too.
        for (LandHarmsData harm : MyLandFragment.LAND_LIST.get(0).HarmData) {
            // The change is made directly on the shared LAND_LIST, which the next day tap reads.
            Collections.fill(harm.harmIconIndex, 1);
        }
        tapRow(plants, "Minden Növény");
        tapToday(calendar);
        // Back on all plants, Alfa is now left out because none of its harms is in season, while
        // Béta stays.
        assertEquals(Arrays.asList("Béta"), landsOfTheDay(m));
    }

    @Test
    public void sprayingWithSeveralHarmsIsSavedAndShownInCalendarHistoryAndDetail() throws Exception {
        MainActivity m = farmer("Alfa", new int[]{101}, "Béta", new int[]{201});
        openCalendar(m);
        // The calendar's upper button opens the spraying form.
        m.findViewById(R.id.calendar_upper_image_button).performClick();
        settled(m, SprayingDateSelectorFragment.class);
        Spinner lands = m.findViewById(R.id.fragment_spraying_date_land_spinner);
        Spinner plants = m.findViewById(R.id.fragment_spraying_date_plant_spinner);
        Spinner harms = m.findViewById(R.id.fragment_calendar_spraying_date_harm_spinner);
        ViewGroup form = m.findViewById(R.id.fragment_spraying_date_linear_layout);
        // The land spinner's adapter is filled after the form shows, so picks wait for it.
        waitFor(() -> lands.getAdapter() != null);

        pick(lands, "Alfa");
        pick(plants, "Őszi búza");
        save(m);
        // Saving without a harm is refused with this pop-up, and the form keeps its selections.
        assertEquals("Válasszon károsítót", popupText());

        tapRow(harms, "Mezei pocok");
        m.findViewById(R.id.fragment_spraying_date_add_harm_button).performClick();
        // The row the add button inserts is child 6 of the form, and its first child is that row's
        // harm spinner.
        tapRow((Spinner) ((ViewGroup) form.getChildAt(6)).getChildAt(0), "Hópenész");
        Calendar today = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 10);
        // One click asks for both dates: the end picker follows once the start picker closes.
        m.findViewById(R.id.fragment_spraying_date_start_date_button).performClick();
        pickDate(today);
        pickDate(end);
        ((TextView) m.findViewById(R.id.fragment_spraying_date_comment_edit_text)).setText("Réz");
        // Saving with an extra harm row resets the form, extra row included.
        save(m);
        assertEquals("Permetezés hozzáadva", popupText());
        // After the save the land spinner is back on position 0.
        assertEquals(0, lands.getSelectedItemPosition());

        pick(lands, "Béta");
        pick(plants, "Takarmánykukorica");
        // the first row's harm icon opens the harm list again
        m.findViewById(R.id.fragment_spraying_date_harm_image_view).performClick();
        assertTrue(harms.isPopupShowing());
        tapRow(harms, "Mezei pocok");
        // the corn's other two harms in two more rows; deleting the last offers the add button again
        View addHarm = m.findViewById(R.id.fragment_spraying_date_add_harm_button);
        addHarm.performClick();
        tapRow((Spinner) ((ViewGroup) form.getChildAt(6)).getChildAt(0), "Kukoricabogár");
        addHarm.performClick();
        // The second added row is child 8 of the form.
        ViewGroup last = (ViewGroup) form.getChildAt(8);
        tapRow((Spinner) last.getChildAt(0), "Fuzáriumos csőpenész");
        assertEquals(View.GONE, addHarm.getVisibility());
        // The row's second child removes it.
        last.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, addHarm.getVisibility());
        save(m);
        assertEquals("Permetezés hozzáadva", popupText());

        // The calendar shows the protection with its end date.
        m.onBackPressed();
        settled(m, CalendarFragment.class);
        CalendarFragment calendar = (CalendarFragment) shown(m);
        waitFor(() -> calendar.gridView.getAdapter() != null);
        tapToday(calendar);
        // Today's detail lists the spraying's end date, ten days ahead, in DAY's format.
        assertTrue(texts(m.findViewById(R.id.calendar_fragment_land_list_view)).contains(DAY.format(end.getTime())));
        // the protection's last day, past the forecast days, still shows it
        tapDay(calendar, end);
        assertTrue(texts(m.findViewById(R.id.calendar_fragment_land_list_view)).contains(DAY.format(end.getTime())));

        // The upper left button opens the history, which must list the two saved sprayings.
        m.findViewById(R.id.calendar_upper_left_image_button).performClick();
        settled(m, SprayingHistoryFragment.class);
        waitFor(() -> historyRows(m) == 2);
        Spinner landFilter = m.findViewById(R.id.fragment_spraying_history_land_spinner);
        pick(landFilter, "Alfa");
        // Filtering on Alfa leaves its one spraying, and all lands brings both back.
        assertEquals(1, historyRows(m));
        pick(landFilter, "Minden föld");
        assertEquals(2, historyRows(m));

        pick(landFilter, "Alfa");
        // The detail button of Alfa's only row opens the detail screen; its texts must carry the
        // land, plant, both harms and remark of the first save.
        rowButton(m, 0, R.id.spraying_history_list_buttons_view);
        settled(m, SprayingDetailFragment.class);
        List<String> detail = texts(m.findViewById(R.id.fragment_container));
        assertTrue(detail.toString(), detail.containsAll(Arrays.asList("Föld: Alfa", "Növény: Őszi búza",
                "Mezei pocok", "Hópenész", "Megjegyzés: Réz")));
    }

    @Test
    public void landFilterWorksAgainAfterADeleteFromTheFilteredHistory() throws Exception {
        MainActivity m = farmer("Alfa", new int[]{101}, "Béta", new int[]{201});
        String today = DAY.format(new java.util.Date());
        for (LandData land : MyLandFragment.LAND_LIST) {
            int species = land.PlantsData.get(0).Plantid;
            // Two sprayings per land against its first plant with harm 26, stored directly, so the
            // history opens with four rows.
            WebserviceManager.GetInstance().AddSpraying(land.Landid, species, new int[]{26}, today, today, "Réz");
            WebserviceManager.GetInstance().AddSpraying(land.Landid, species, new int[]{26}, today, today, "Kén");
        }
        openCalendar(m);
        m.findViewById(R.id.calendar_upper_left_image_button).performClick();
        settled(m, SprayingHistoryFragment.class);
        waitFor(() -> historyRows(m) == 4);
        Spinner landFilter = m.findViewById(R.id.fragment_spraying_history_land_spinner);
        pick(landFilter, "Alfa");
        assertEquals(2, historyRows(m));
        rowButton(m, 0, R.id.spraying_history_list_buttons_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        // After the confirmed delete the history reloads unfiltered with three rows, so Alfa is
        // picked again to check that the filter still applies and leaves one.
        waitFor(() -> m.content.getVisibility() == View.VISIBLE && historyRows(m) == 3);
        pick(landFilter, "Alfa");
        assertEquals(1, historyRows(m));
    }

    @Test
    public void sprayingIsEditedWithItsHarmsAndDeletedAfterAsking() throws Exception {
        MainActivity m = farmer("Alfa", new int[]{101});
        // Harms 26 and 16 show in the form as Mezei pocok and Hópenész, as the assertions after
        // the edit click check.
        WebserviceManager.GetInstance().AddSpraying(MyLandFragment.LAND_LIST.get(0).Landid, 101, new int[]{26, 16},
                DAY.format(new java.util.Date()), DAY.format(new java.util.Date()), "Réz");
        openCalendar(m);
        // both harms are the wheat's own, so neither is listed again as an inactive one
        assertEquals(0, MyLandFragment.LAND_LIST.get(0).PlantsData.get(0).inactiveButProtectedHarms.size());
        m.findViewById(R.id.calendar_upper_left_image_button).performClick();
        settled(m, SprayingHistoryFragment.class);
        waitFor(() -> historyRows(m) == 1);

        // The form opens with the saved land, plant, first harm and a row for the second harm.
        rowButton(m, 0, R.id.spraying_history_list_buttons_edit);
        settled(m, SprayingDateSelectorFragment.class);
        TextView remark = m.findViewById(R.id.fragment_spraying_date_comment_edit_text);
        // The form fills asynchronously; a non-empty remark shows that the saved values have
        // arrived.
        waitFor(() -> remark.getText().length() > 0);
        Spinner harms = m.findViewById(R.id.fragment_calendar_spraying_date_harm_spinner);
        ViewGroup form = m.findViewById(R.id.fragment_spraying_date_linear_layout);
        assertEquals("Mezei pocok", row(harms, harms.getSelectedItemPosition()));
        // The saved second harm gets its own row at child 6, where hand-added rows go.
        assertTrue(texts(form.getChildAt(6)).contains("Hópenész"));
        remark.setText("Kén");
        save(m);
        assertEquals("Permetezés hozzáadva", popupText());
        List<SprayingWS> saved = WebserviceManager.GetInstance().GetSpraying();
        // Editing replaces the spraying: the service still holds one, with the new remark and both
        // harms.
        assertEquals(1, saved.size());
        assertEquals("Kén", saved.get(0).remark);
        assertEquals(2, saved.get(0).harms.size());

        // edited again, the session ends between the delete and the add; saving once more keeps it
        m.onBackPressed();
        settled(m, SprayingHistoryFragment.class);
        waitFor(() -> historyRows(m) == 1);
        rowButton(m, 0, R.id.spraying_history_list_buttons_edit);
        settled(m, SprayingDateSelectorFragment.class);
        TextView remark2 = m.findViewById(R.id.fragment_spraying_date_comment_edit_text);
        waitFor(() -> remark2.getText().length() > 0);
        Dialog before = ShadowDialog.getLatestDialog();
        // No waitFor follows this click, so the looper does not run while the background save
        // proceeds on its own thread.
        m.findViewById(R.id.fragment_spraying_date_add_spraying_button).performClick();
        // Polls the service until the old spraying is gone, meaning the delete half of the edit is
        // done, so the logout lands before the add.
        while (!WebserviceManager.GetInstance().GetSpraying().isEmpty()) {
            Thread.sleep(10);
        }
        WebserviceManager.GetInstance().Logout();
        // The failed add ends in a new pop-up with the content frame visible again.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && m.content.getVisibility() == View.VISIBLE);
        // Logging the shared singleton in again restores the session, so the next save succeeds
        // and the remark is back on the service.
        WebserviceManager.GetInstance().Login(email, "jelszo", RuntimeEnvironment.getApplication());
        save(m);
        assertEquals("Permetezés hozzáadva", popupText());
        assertEquals("Kén", WebserviceManager.GetInstance().GetSpraying().get(0).remark);

        m.onBackPressed();
        settled(m, SprayingHistoryFragment.class);
        waitFor(() -> historyRows(m) == 1);
        rowButton(m, 0, R.id.spraying_history_list_buttons_delete);
        // Delete first shows this question in the newest dialog, and its no button leaves the
        // spraying on the service.
        assertEquals("Biztos szeretnéd törölni ezt a permetezést?", popupText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_no).performClick();
        assertEquals(1, WebserviceManager.GetInstance().GetSpraying().size());
        rowButton(m, 0, R.id.spraying_history_list_buttons_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        // The confirmed delete empties the history and the service.
        waitFor(() -> m.content.getVisibility() == View.VISIBLE && historyRows(m) == 0);
        assertEquals(0, WebserviceManager.GetInstance().GetSpraying().size());
    }

    @Test
    public void landWithoutHarmDataOrHarmEndDatesTakesOnlyItsOwnSprayings() throws Exception {
        MainActivity m = farmer("Alfa", new int[]{101}, "Béta", new int[]{201});
        String today = DAY.format(new java.util.Date());
        // Only Alfa gets a spraying, covering harm 26.
        WebserviceManager.GetInstance().AddSpraying(MyLandFragment.LAND_LIST.get(0).Landid, 101, new int[]{26}, today, today, "Réz");
        // the service's lands, as it would send Béta without harm data and Alfa's harms without an end
        List<LandData> lands = WebserviceManager.GetInstance().GetLands();
        for (LandHarmsData harm : lands.get(0).HarmData) {
            // An empty End_date is the case under test for Alfa's harms.
            harm.End_date = "";
        }
        lands.get(1).HarmData.clear();
        // The task is run directly on the edited lands; the identity check in the wait shows that
        // it installs this very list as LAND_LIST.
        new MacroTasks.GetSprayingTask(m, m.getString(R.string.my_land_fragment), shown(m), lands).execute();
        waitFor(() -> MyLandFragment.LAND_LIST == lands && m.content.getVisibility() == View.VISIBLE);
        for (LandHarmsData harm : lands.get(0).PlantsData.get(0).harms) {
            // For each harm of Alfa's plant, icon index 0 appears exactly when the harm is 26, the
            // one the spraying covers; the harm's name labels any failure.
            assertEquals(harm.HarmName, harm.Harmid == 26, harm.harmIconIndex.get(0) == 0);
        }
        // Béta has no harm data and no spraying, so its plant lists no inactive but protected
        // harm.
        assertEquals(0, lands.get(1).PlantsData.get(0).inactiveButProtectedHarms.size());
    }

    @Test
    public void sprayingWithoutAStartDateLeavesTheCalendarAndItsDaysOpen() throws Exception {
        MainActivity m = farmer("Alfa", new int[]{101});
        // The start date is empty and the end date is today.
        WebserviceManager.GetInstance().AddSpraying(MyLandFragment.LAND_LIST.get(0).Landid, 101, new int[]{26},
                "", DAY.format(new java.util.Date()), "Réz");
        CalendarFragment calendar = openCalendar(m);
        tapToday(calendar);
        // Today's detail still opens and lists Alfa, so the missing start breaks neither the
        // calendar nor the day.
        assertEquals(Collections.singletonList("Alfa"), landsOfTheDay(m));
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 10);
        // outside the forecast, a period without a start protects nothing
        tapDay(calendar, later);
        // Ten days ahead no land is listed at all.
        assertEquals(Collections.emptyList(), landsOfTheDay(m));
    }
}
