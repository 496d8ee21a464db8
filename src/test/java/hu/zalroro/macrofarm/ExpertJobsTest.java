/*
 * Drives the expert's observation and feedback screens under Robolectric. A new expert account is
 * created and logged in through the UI. Records are then added, listed, filtered, sorted, viewed,
 * edited and deleted, and the results are checked both on screen and through WebserviceManager's
 * list calls. The helpers mirror user steps: pick waits until a spinner's adapter offers a row
 * text and then selects it, saveAndConfirm taps save and then yes on the latest dialog, and rows
 * and settled block until the expected fragment is shown with content visible. The list also holds
 * other experts' records, so most checks find a row by its text rather than its position.
 */
package hu.zalroro.macrofarm;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.ObservationsData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.AddFeedbackFragment;
import hu.zalroro.macrofarm.view.fragment.AddObservationsFragment;
import hu.zalroro.macrofarm.view.fragment.ExpertObservationsFragment;
import hu.zalroro.macrofarm.view.fragment.FeedbackDetailFragment;
import hu.zalroro.macrofarm.view.fragment.ObservationDetailFragment;

import static hu.zalroro.macrofarm.AppDriver.popupText;
import static hu.zalroro.macrofarm.AppDriver.shown;
import static hu.zalroro.macrofarm.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The expert's observations and feedback (J36 to J43), from the app's start against the web
 * service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertJobsTest {

    /** Setup: a new expert, logged in through the app. */
    private static MainActivity expert() throws Exception {
        // newUser runs before launch, so the account exists by the time the login screen is used.
        String email = AppDriver.newUser("jelszo", 1001);
        MainActivity m = AppDriver.launch();
        AppDriver.logIn(m, email, "jelszo");
        return m;
    }

    private static ViewGroup openList(MainActivity m) {
        m.findViewById(R.id.expert_observations_btn).performClick();
        return rows(m);
    }

    /** The rows of the list once it is loaded. */
    private static ViewGroup rows(MainActivity m) {
        // Returns the list only once the fragment is shown, its mFeedbacks view has a click
        // listener, and the content container is visible.
        waitFor(() -> shown(m) instanceof ExpertObservationsFragment && ((ExpertObservationsFragment) shown(m)).mFeedbacks.hasOnClickListeners()
                && m.content.getVisibility() == View.VISIBLE);
        return m.findViewById(R.id.fragment_expert_observations_list);
    }

    private static <T> T settled(MainActivity m, Class<T> screen) {
        // Returns the shown fragment cast to the requested class once one is shown with content
        // visible, so callers can reach its fields directly.
        waitFor(() -> screen.isInstance(shown(m)) && m.content.getVisibility() == View.VISIBLE);
        return screen.cast(shown(m));
    }

    private static String row(Spinner spinner, int position) {
        // Builds the adapter's view for that position without a recycled view and returns its
        // first text, which is what the drop-down row displays.
        return texts(spinner.getAdapter().getView(position, null, spinner)).get(0);
    }

    /** Picks an item as the spinner's own drop-down does, once its list offers it. */
    private static void pick(Spinner spinner, String text) {
        // A one-element array lets the lambda store the index it finds, because locals captured by
        // a lambda must be effectively final.
        int[] position = {-1};
        waitFor(() -> {
            // The adapter null check sits in the loop condition because the spinner may have no
            // adapter yet; the lambda returns false, and waitFor keeps polling, until some row's
            // text equals the one wanted.
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                if (row(spinner, i).equals(text)) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Selects without animation. The always-true waitFor that follows is the same step the
        // other helpers run after a UI action, before the next read.
        spinner.setSelection(position[0], false);
        waitFor(() -> true);
    }

    private static Spinner spinner(MainActivity m, int id) {
        return m.findViewById(id);
    }

    /** Every text under a view, hidden ones too. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // EditText and Button extend TextView, so their texts are collected too. Texts come in
        // depth-first child order, and visibility is not checked.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The text of the newest message or question (a date picker may have opened since). */
    private static String lastMessage() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from newest to oldest and returns the first one that has a
        // text_dialog view, passing over a date picker on top. The loop has no lower bound, so at
        // least one such dialog must be shown.
        for (int i = dialogs.size() - 1; ; i--) {
            if (dialogs.get(i).findViewById(R.id.text_dialog) != null) {
                return ((TextView) dialogs.get(i).findViewById(R.id.text_dialog)).getText().toString();
            }
        }
    }

    /** Saves and answers "Igen"; returns the confirmation. */
    private static Dialog saveAndConfirm(MainActivity m, int save) {
        m.findViewById(save).performClick();
        // The confirmation is taken as the latest dialog right after the save click, so save must
        // already have opened it; it is returned so callers can check whether it stayed open.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_dialog_yes).performClick();
        waitFor(() -> true);
        return confirm;
    }

    /** Whether a row shows the text (other experts' records are listed too). */
    private static int rowOf(MainActivity m, String text) {
        // Returns the index of the first row whose texts include exactly this string, or -1; for
        // example, -1 when a filter hides the row.
        ViewGroup rows = rows(m);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the buttons of the row showing the text and taps one. */
    private static void rowButton(MainActivity m, String text, int button) {
        ViewGroup item = (ViewGroup) rows(m).getChildAt(rowOf(m, text));
        // Clicking the row's third child opens its buttons, and the requested button is then found
        // by id within that same row.
        item.getChildAt(2).performClick();
        item.findViewById(button).performClick();
        waitFor(() -> true);
    }

    private static void typeDone(EditText field, String text) {
        field.setText(text);
        // Calling onEditorAction with IME_ACTION_DONE runs the field's Done handling, which is
        // where the tests below see the coordinate range messages.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void pickDate(Calendar date) {
        // The latest dialog must be the date picker. Calendar's zero-based month is the form
        // DatePickerDialog.updateDate takes, and the positive button confirms the date.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    private static AddObservationsFragment newObservation(MainActivity m, String spec, String group, String name, String type, String harm) {
        m.findViewById(R.id.fragment_expert_observations_add).performClick();
        AddObservationsFragment add = settled(m, AddObservationsFragment.class);
        // Spinners are picked in dependency order: species, group, then name. The type spinner is
        // picked only once its adapter exists and phenologyDataList has loaded, and the harm comes
        // last.
        pick(add.mSpecSpinner, spec);
        pick(add.mGroupSpinner, group);
        pick(add.mNameSpinner, name);
        waitFor(() -> add.mTypeSpinner.getAdapter() != null && add.phenologyDataList != null && m.content.getVisibility() == View.VISIBLE);
        pick(add.mTypeSpinner, type);
        pick(add.mHarmsSpinner, harm);
        return add;
    }

    @Test
    public void observationsOfEachModeAreAddedThenListedFilteredAndSorted() throws Exception {
        MainActivity m = expert();
        int before = openList(m).getChildCount();

        // A pathogen's observation has no trap section and saves without a trap count.
        newObservation(m, "Búza", "Őszi búza", "Őszi búza", "Kórokozó", "Lisztharmat");
        // For a pathogen the trap layout is GONE and the weight label switches to the
        // symptom-severity wording; a pest shows the quantity wording instead.
        assertEquals(View.GONE, m.findViewById(R.id.fragment_add_observation_trap_layout).getVisibility());
        assertEquals("Tünetek súlyossága", ((TextView) m.findViewById(R.id.fragment_add_observation_weight_text)).getText().toString());
        saveAndConfirm(m, R.id.fragment_add_observation_save);
        assertEquals(before + 1, rows(m).getChildCount());

        // A pest's trap observation asks for the development state and the count.
        AddObservationsFragment add = newObservation(m, "Alma", "Téli alma", "Idared", "Kártevő", "Almamoly");
        assertEquals("Mennyiségi mutató", ((TextView) m.findViewById(R.id.fragment_add_observation_weight_text)).getText().toString());
        // Choosing the trap mode makes the development state required: saving without it shows a
        // message. With a state chosen, an empty trap count gives the minimum-0 message, and 7 is
        // then accepted.
        pick(spinner(m, R.id.fragment_add_observation_mod), "Csapda");
        saveAndConfirm(m, R.id.fragment_add_observation_save);
        assertEquals("Válassza ki a fejlődés állapotát", popupText());
        pick(spinner(m, R.id.fragment_add_observation_pest_state), "Lárva");
        EditText trapCount = m.findViewById(R.id.fragment_add_observation_trap_count);
        trapCount.setText("");
        saveAndConfirm(m, R.id.fragment_add_observation_save);
        assertEquals("A csapdák száma minimum 0 ", popupText());
        trapCount.setText("7");

        // The GPS fields name their own coordinate; EOV fills them.
        typeDone(add.mGpsX, "30");
        assertEquals("A hosszúságnak 15,95 és 23 között kell lennie", popupText());
        typeDone(add.mGpsY, "50");
        assertEquals("A szélességnek 45,5 és 49 között kell lennie", popupText());
        add.mEovX.setText("650000");
        add.mEovY.setText("200000");
        // toGps converts the EOV pair 650000 and 200000 into GPS. Only the leading digits are
        // compared (latitude 47.14, longitude 19.04), so rounding in later digits does not matter.
        m.findViewById(R.id.fragment_add_observation_toGps).performClick();
        waitFor(() -> add.mGpsY.getText().toString().startsWith("47.14") && m.content.getVisibility() == View.VISIBLE);
        assertTrue(add.mGpsX.getText().toString().startsWith("19.04"));
        saveAndConfirm(m, R.id.fragment_add_observation_save);
        ViewGroup rows = rows(m);
        assertEquals(before + 2, rows.getChildCount());
        // The newest observation is taken as the last element of the server list; its trap count,
        // type id and development-state id are compared together as one list.
        List<ObservationsData> saved = WebserviceManager.GetInstance().GetObservationsList();
        ObservationsData trap = saved.get(saved.size() - 1);
        assertEquals(Arrays.asList(7, 1, 2), Arrays.asList(trap.trap_count, trap.observation_type_id, trap.pest_development_state_id));

        ViewGroup filters = m.findViewById(R.id.fragment_expert_observations_obs_spinners);
        // Filter spinner 1 set to Alma leaves exactly one row, the Idared record; "Minden" brings
        // all before + 2 rows back.
        pick((Spinner) filters.getChildAt(1), "Alma");
        assertEquals(1, rows.getChildCount());
        assertTrue(texts(rows).contains("Idared"));
        pick((Spinner) filters.getChildAt(1), "Minden");
        assertEquals(before + 2, rows.getChildCount());

        // The second cell of the header's first row sorts by type; two clicks in a row put
        // different records first, Búza and then Alma.
        View typeHeader = ((ViewGroup) ((ViewGroup) m.findViewById(R.id.fragment_expert_observations_observations_layout)).getChildAt(0)).getChildAt(1);
        typeHeader.performClick();
        assertTrue(texts(rows.getChildAt(0)).contains("Búza"));
        typeHeader.performClick();
        assertTrue(texts(rows.getChildAt(0)).contains("Alma"));
    }

    @Test
    public void feedbackConfirmationStillClosesAndSavesAfterAHarmlessMistake() throws Exception {
        MainActivity m = expert();
        openList(m);
        // The server count is read before adding, so the save can be checked as exactly one more.
        int before = WebserviceManager.GetInstance().GetFeedback().size();
        m.findViewById(R.id.fragment_expert_observations_feedback).performClick();
        m.findViewById(R.id.fragment_expert_observations_add).performClick();
        AddFeedbackFragment add = settled(m, AddFeedbackFragment.class);

        typeDone(add.mGpsX, "30");
        assertEquals("A hosszúságnak 15,95 és 23 között kell lennie", popupText());
        typeDone(add.mGpsY, "50");
        assertEquals("A szélességnek 45,5 és 49 között kell lennie", popupText());
        // A lone "." gives the both-coordinates message rather than a range message.
        typeDone(add.mGpsX, ".");
        assertEquals("Kérjük adja meg mindkét koordinátát", popupText());
        add.mGpsX.setText("19.5");
        add.mGpsY.setText("47.2");

        // No harm: the message shows and the confirmation closes.
        Dialog confirm = saveAndConfirm(m, R.id.fragment_add_feedback_save);
        assertEquals("Válasszon ki egy kártevőt vagy kórokozót", popupText());
        assertFalse(confirm.isShowing());

        // A future date: the message and the date picker show over the confirmation; with the
        // date mended, "Igen" saves and closes it.
        pick(spinner(m, R.id.fragment_add_feedback_harms), "Mezei pocok");
        pick(spinner(m, R.id.fragment_add_feedback_type), "Megjelent");
        // Tomorrow's date fails the not-after-today check. The message and a date picker open over
        // the confirmation, which stays open, and lastMessage passes over the picker to read the
        // message.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        m.findViewById(R.id.fragment_add_feedback_date).performClick();
        pickDate(tomorrow);
        confirm = saveAndConfirm(m, R.id.fragment_add_feedback_save);
        assertEquals("Nem lehet nagyobb a mai dátumnál", lastMessage());
        pickDate(Calendar.getInstance());
        // After today is picked, the same confirmation's yes saves the record, and rows waits for
        // the list to load again.
        confirm.findViewById(R.id.btn_dialog_yes).performClick();
        rows(m);
        assertFalse(confirm.isShowing());
        assertEquals(before + 1, WebserviceManager.GetInstance().GetFeedback().size());

        ViewGroup filters = m.findViewById(R.id.fragment_expert_observations_f_spinners);
        // The status filter "Még nem jelent meg" hides the record just saved as "Megjelent", and
        // choosing "Megjelent" shows it again.
        pick((Spinner) filters.getChildAt(1), "Még nem jelent meg");
        assertEquals(-1, rowOf(m, "Mezei pocok"));
        pick((Spinner) filters.getChildAt(1), "Megjelent");
        assertTrue(rowOf(m, "Mezei pocok") >= 0);
    }

    /** This expert's observation in a list that holds everyone's. */
    private static ObservationsData mine(List<ObservationsData> all) {
        // Returns the first record whose modifiable equals 1, or null when there is none; the
        // delete check below relies on that null.
        for (ObservationsData o : all) {
            if (o.modifiable == 1) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void detailsEditsAndDeletesAfterAsking() throws Exception {
        MainActivity m = expert();
        WebserviceManager ws = WebserviceManager.GetInstance();
        // Records are added directly through WebserviceManager with today's date formatted as
        // yyyy-MM-dd before the list opens, so they are there when the list first loads.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        ws.AddObs(401, 32, 25, today, today, today, 1, 1, 7, 2, "47.6", "19.2", 0); // severity 1
        ws.AddFeed(22, 1, today, "47.3", "19.4", today);
        openList(m);

        rowButton(m, "Burgonyabogár", R.id.observation_list_buttons_view);
        settled(m, ObservationDetailFragment.class);
        // The detail screen's texts must include the type, the trap mode, the development state
        // and the trap count.
        assertTrue(texts(m.findViewById(R.id.fragment_container)).containsAll(Arrays.asList("Kártevő", "Csapda", "Lárva", "7")));
        assertTrue(m.findViewById(R.id.fragment_observation_detail_trap_count).isShown());
        m.onBackPressed();

        // The edit form comes back with the stored harm and trap data.
        rowButton(m, "Burgonyabogár", R.id.observation_list_buttons_edit);
        AddObservationsFragment edit = settled(m, AddObservationsFragment.class);
        // Prefill is checked only after the harm spinner has a selection; type, harm and plant
        // name must then be restored from the stored record.
        waitFor(() -> edit.mHarmsSpinner.getSelectedItem() != null && m.content.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Kártevő", "Burgonyabogár", "Étkezési burgonya"),
                Arrays.asList(edit.mTypeSpinner.getSelectedItem(), edit.mHarmsSpinner.getSelectedItem(), edit.mNameSpinner.getSelectedItem()));
        ((EditText) m.findViewById(R.id.fragment_add_observation_trap_count)).setText("9");
        saveAndConfirm(m, R.id.fragment_add_observation_save);
        rows(m);
        ObservationsData edited = mine(ws.GetObservationsList());
        assertEquals(Arrays.asList(9, 1), Arrays.asList(edited.trap_count, edited.severity));

        // Deletion asks first: no keeps the record on the server, and yes removes it from both the
        // list and the server.
        rowButton(m, "Burgonyabogár", R.id.observation_list_buttons_delete);
        assertEquals("Biztos szeretnéd törölni ezt a megfigyelést?", popupText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_no).performClick();
        assertTrue(mine(ws.GetObservationsList()) != null);
        rowButton(m, "Burgonyabogár", R.id.observation_list_buttons_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        waitFor(() -> rowOf(m, "Burgonyabogár") == -1);
        assertTrue(mine(ws.GetObservationsList()) == null);

        // Switches the list to feedback records, where the view, edit and delete buttons are the
        // same per row.
        m.findViewById(R.id.fragment_expert_observations_feedback).performClick();
        rowButton(m, "Kukoricabogár", R.id.observation_list_buttons_view);
        settled(m, FeedbackDetailFragment.class);
        assertTrue(texts(m.findViewById(R.id.fragment_container)).containsAll(Arrays.asList("Megjelent", "Kukoricabogár", "Kártevő")));
        m.onBackPressed();

        rowButton(m, "Kukoricabogár", R.id.observation_list_buttons_edit);
        settled(m, AddFeedbackFragment.class);
        assertEquals("Kukoricabogár", spinner(m, R.id.fragment_add_feedback_harms).getSelectedItem());
        // Choosing the not-relevant status hides the first-date layout, and the row then shows
        // that status.
        pick(spinner(m, R.id.fragment_add_feedback_type), "A területen nem releváns");
        assertEquals(View.GONE, m.findViewById(R.id.fragment_add_feedback_first_date_layout).getVisibility());
        saveAndConfirm(m, R.id.fragment_add_feedback_save);
        assertTrue(rowOf(m, "A területen nem releváns") >= 0);

        rowButton(m, "Kukoricabogár", R.id.observation_list_buttons_delete);
        assertEquals("Biztos szeretnéd törölni ezt a visszajelzést?", popupText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        waitFor(() -> rowOf(m, "Kukoricabogár") == -1);
    }
}
