/*
 * Drives the account screens of MainActivity from the launcher under Robolectric. Each test
 * launches the app through AppDriver, clicks the account menu and then a dialog or fragment
 * button, and polls the main looper until a pop-up text, the shown fragment or the LoginManager
 * state matches. The helpers read whichever dialog ShadowDialog saw last, so every check relies on
 * the latest click having raised that dialog. Accounts come from AppDriver.newUser or
 * nanoTime-based addresses, so tests do not collide on the shared web service. Some tests change
 * the session directly through the WebserviceManager singleton, which the app also uses.
 */
package hu.zalroro.macrofarm;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.MyLandFragment;
import hu.zalroro.macrofarm.view.fragment.ProfilFragment;
import hu.zalroro.macrofarm.view.fragment.RegisterFragment;

import static hu.zalroro.macrofarm.AppDriver.launch;
import static hu.zalroro.macrofarm.AppDriver.shown;
import static hu.zalroro.macrofarm.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 log in, J3 forgot password, J4 register, J5 log out, J6 profile, J7 delete profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The login dialog is taken as the newest shadow dialog, so this relies on the two clicks
     * opening it at once, with no looper round in between.
     */
    private static Dialog openLoginDialog(MainActivity m) {
        m.findViewById(R.id.activity_main_action_bar_account_btn).performClick();
        m.findViewById(R.id.login_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Only fills the fields and does not submit, so a test can retry on the same dialog after an
     * error pop-up.
     */
    private static void fill(Dialog dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.fragment_login_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.fragment_login_password)).setText(password);
    }

    /** The newest dialog's message, or "" while the newest dialog is not a pop-up. */
    private static String popup() {
        // The login and confirm dialogs have no text_dialog view, and findViewById then gives
        // null, so waitFor can poll this while such a dialog is still the newest one.
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * The same two clicks open the profile fragment instead of the login dialog once a user is
     * logged in, so callers log in first.
     */
    private static View openProfile(MainActivity m) {
        m.findViewById(R.id.activity_main_action_bar_account_btn).performClick();
        m.findViewById(R.id.login_btn).performClick();
        // Content visibility is part of the condition so that the view is only returned after the
        // frame shows.
        waitFor(() -> shown(m) instanceof ProfilFragment && m.content.getVisibility() == View.VISIBLE);
        return shown(m).getView();
    }

    @Test
    public void logInChecksTheFieldsShowsTheServersErrorAndLogsAnExpertIn() throws Exception {
        MainActivity m = launch();
        Dialog dialog = openLoginDialog(m);
        // The address lacks a top-level part after the domain, and the assertion right after the
        // click shows it is rejected without waiting for any request.
        fill(dialog, "szakerto@macrofarm", "macrofarm");
        dialog.findViewById(R.id.fragment_login_login).performClick();
        assertEquals("Hibás e-mail cím", popup());
        // Kept so that its closing can still be checked after the next pop-up becomes the newest
        // dialog.
        Dialog emailPopup = ShadowDialog.getLatestDialog();
        fill(dialog, "szakerto@macrofarm.hu", "");
        dialog.findViewById(R.id.fragment_login_login).performClick();
        assertEquals("Hibás jelszó", popup());
        // each pop-up closes itself after two seconds, also when another one follows it
        Dialog passwordPopup = ShadowDialog.getLatestDialog();
        // Three seconds of looper time pass the two-second close delay of both pop-ups.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(emailPopup.isShowing());
        assertFalse(passwordPopup.isShowing());
        fill(dialog, "szakerto@macrofarm.hu", "rossz");
        dialog.findViewById(R.id.fragment_login_login).performClick();
        // A well-formed but wrong password passes the local checks and goes to the service, so its
        // error comes back asynchronously and is awaited rather than asserted at once.
        waitFor(() -> popup().equals(m.getString(R.string.Hibas_login_adatok)));

        fill(dialog, "szakerto@macrofarm.hu", "macrofarm");
        dialog.findViewById(R.id.fragment_login_login).performClick();
        // Success is seen through three effects together: the LoginManager state, the land list
        // fragment and the visible content frame.
        waitFor(() -> LoginManager.GetInstance(m).IsLogged(m) && shown(m) instanceof MyLandFragment
                && m.content.getVisibility() == View.VISIBLE);
        assertEquals("Profilom", m.logInBtn.getText().toString());
        assertEquals("Kijelentkezés", m.registerBtn.getText().toString());
        // The expert account makes this button visible; the farmer registered in
        // registerThenLogInThenLogOut finds it GONE.
        assertEquals(View.VISIBLE, m.expertObservationsBtn.getVisibility());
        assertEquals("szakerto@macrofarm.hu", m.profilData.email);
    }

    @Test
    public void forgotPasswordSendsForAKnownEmailOnly() throws Exception {
        // Each run gets a new account with a unique address, so earlier runs against the same
        // service leave no user in the way.
        String email = AppDriver.newUser("jelszo1", 0);
        MainActivity m = launch();
        Dialog dialog = openLoginDialog(m);
        // Prefixing the known address makes one the service does not know, which shows the same
        // message as a malformed address and leaves the login dialog open.
        fill(dialog, "nincs" + email, "");
        dialog.findViewById(R.id.fragment_login_forgot_password).performClick();
        waitFor(() -> popup().equals("Hibás e-mail cím"));
        assertTrue(dialog.isShowing());
        fill(dialog, email, "");
        dialog.findViewById(R.id.fragment_login_forgot_password).performClick();
        waitFor(() -> popup().equals("Az új jelszavát elküldtük az e-mail címére"));
        // Unlike the failed request above, a successful one closes the login dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void registerThenLogInThenLogOut() throws Exception {
        MainActivity m = launch();
        m.findViewById(R.id.activity_main_action_bar_account_btn).performClick();
        m.findViewById(R.id.register_btn).performClick();
        waitFor(() -> shown(m) instanceof RegisterFragment && m.content.getVisibility() == View.VISIBLE);
        View v = shown(m).getView();
        // nanoTime keeps the address unique across runs against the same service.
        String email = "uj" + System.nanoTime() + "@macrofarm.hu";
        ((EditText) v.findViewById(R.id.fragment_register_name_edit_text)).setText("Új Gazda");
        ((EditText) v.findViewById(R.id.fragment_register_email_edit_text)).setText(email);
        ((EditText) v.findViewById(R.id.fragment_register_password_edit_text)).setText("titok1");
        ((EditText) v.findViewById(R.id.fragment_register_password_again_edit_text)).setText("titok1");
        ((Spinner) v.findViewById(R.id.fragment_register_user_type_spinner)).setSelection(1);
        ((CheckBox) v.findViewById(R.id.fragment_register_accept_check_box)).setChecked(true);
        v.findViewById(R.id.fragment_register_button).performClick();
        waitFor(() -> popup().startsWith("Sikeres regisztráció"));
        waitFor(() -> shown(m) instanceof MyLandFragment && m.content.getVisibility() == View.VISIBLE);

        // Logging in with the new account loads its profile, whose name comes from the
        // registration form.
        AppDriver.logIn(m, email, "titok1");
        assertEquals(View.GONE, m.expertObservationsBtn.getVisibility());
        assertEquals("Új Gazda", m.profilData.name);

        // While logged in, the register button acts as the log-out entry (see its relabelling
        // above); the log-out starts another activity, which is awaited through the shadow's
        // started-activity queue.
        m.findViewById(R.id.activity_main_action_bar_account_btn).performClick();
        m.findViewById(R.id.register_btn).performClick();
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        assertFalse(LoginManager.GetInstance(m).IsLogged(m));
        // A fresh launch reads the persisted state, so its login button label shows that the
        // log-out outlasted the old activity.
        assertEquals("Bejelentkezés", launch().logInBtn.getText().toString());
    }

    @Test
    public void profileSavesOnlyUnderTheRightOldPasswordThenDeletes() throws Exception {
        String email = AppDriver.newUser("jelszo1", 0);
        MainActivity m = launch();
        AppDriver.logIn(m, email, "jelszo1");
        View v = openProfile(m);
        EditText name = v.findViewById(R.id.fragment_profil_name_edit_text);
        EditText oldPassword = v.findViewById(R.id.fragment_profil_old_password_edit_text);
        // The profile fields fill asynchronously; the name newUser stored is awaited before
        // anything is edited.
        waitFor(() -> "Teszt Gazda".equals(name.getText().toString()));
        assertEquals(email, ((EditText) v.findViewById(R.id.fragment_profil_email_edit_text)).getText().toString());
        name.setText("Másik Név");
        ((EditText) v.findViewById(R.id.fragment_profil_password_edit_text)).setText("jelszo2");
        ((EditText) v.findViewById(R.id.fragment_profil_password_again_edit_text)).setText("jelszo2");
        ((Spinner) v.findViewById(R.id.fragment_profil_warning_push_spinner)).setSelection(3);
        // A wrong old password must reject the whole save, including the new password and the push
        // setting set above.
        oldPassword.setText("rossz");
        v.findViewById(R.id.fragment_profil_save_button).performClick();
        waitFor(() -> popup().equals(m.getString(R.string.Hibas_regi_jelszo)));
        // The password kept in shared preferences under "pw" stays the old one after the rejected
        // save.
        assertEquals("jelszo1", m.mSharedPreferences.getString("pw", ""));

        oldPassword.setText("jelszo1");
        v.findViewById(R.id.fragment_profil_save_button).performClick();
        waitFor(() -> popup().equals("Sikeres módosítás"));
        // The save's success is awaited through the activity's profile data, which must carry the
        // new name.
        waitFor(() -> m.content.getVisibility() == View.VISIBLE && m.profilData.name.equals("Másik Név"));
        assertEquals(3, m.profilData.warning_level_push);
        assertEquals("jelszo2", m.mSharedPreferences.getString("pw", ""));

        // Delete asks first in a confirm dialog, and the deletion runs only from its yes button.
        v.findViewById(R.id.fragment_profil_delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        waitFor(() -> popup().equals("A profil törlésre került"));
        assertFalse(LoginManager.GetInstance(m).IsLogged(m));
        // After deletion the app is logged out and has started another activity, taken here from
        // the shadow's queue.
        assertNotNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void deletingUnderAnExpiredSessionLogsOutAndAsksForTheLogin() throws Exception {
        String email = AppDriver.newUser("jelszo1", 0);
        MainActivity m = launch();
        AppDriver.logIn(m, email, "jelszo1");
        View v = openProfile(m);
        // Ending the session on the WebserviceManager singleton leaves LoginManager still
        // reporting a login, so the delete request meets an expired session.
        WebserviceManager.GetInstance().Logout();
        v.findViewById(R.id.fragment_profil_delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        waitFor(() -> !LoginManager.GetInstance(m).IsLogged(m));
        // The newest dialog is found to be the login dialog by its login button.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.fragment_login_login));
    }

    @Test
    public void profileFetchesUnderWayAtOnceEachAnswerTheirOwnCaller() throws Exception {
        String email = AppDriver.newUser("jelszo1", 0);
        MainActivity m = launch();
        AppDriver.logIn(m, email, "jelszo1");
        openProfile(m);
        Fragment profile = shown(m);
        // a log-in's fetch, which ends on the land list, while the profile screen asks for its own
        new MacroTasks.GetProfilTask(m, null).execute();
        // Both tasks run at once; the wait below passes only if the fetch without a fragment still
        // ends on the land list.
        new MacroTasks.GetProfilTask(m, profile).execute();
        waitFor(() -> shown(m) instanceof MyLandFragment && m.content.getVisibility() == View.VISIBLE);
    }
}
