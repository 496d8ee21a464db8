/*
 * Edits the signed-in user's profile. GetProfilTask fills the form through SetData and turns the
 * progress bar off itself. Save checks the form locally, then passes the fields and the four
 * spinner positions as levels to SetProfilTask. The delete button asks for confirmation in a
 * PopUpDialog before it runs DeleteProfilTask. The task's result only reaches the form after
 * onCreateView has found every view and set every spinner adapter, so the fields that SetData
 * touches already exist.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.ProfilData;
import hu.zalroro.macrofarm.view.PopUpDialog;
import hu.zalroro.macrofarm.view.activity.MainActivity;

/**
 * Profile: name, e-mail, a new password and the e-mail and push alert levels, saved with
 * SetProfilTask under the old password, which the server checks; the profile can also be
 * deleted. MainActivity implements no listener for it.
 */
public class ProfilFragment extends Fragment {
    /**
     * Spinner position = level.
     */
    private static final String[] LEVELS = {"Nincs", "1. szint", "2. szint", "3. szint"};
    /**
     * Cached from getActivity in onCreateView. save and the dialog callbacks rely on it being set
     * by then.
     */
    private MainActivity m;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText oldPasswordEditText;
    private EditText passwordEditText;
    private EditText passwordAgainEditText;
    private Spinner warningSpinner;
    private Spinner forecastSpinner;
    private Spinner warningPushSpinner;
    private Spinner forecastPushSpinner;

    public ProfilFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_profil, container, false);
        nameEditText = view.findViewById(R.id.fragment_profil_name_edit_text);
        emailEditText = view.findViewById(R.id.fragment_profil_email_edit_text);
        oldPasswordEditText = view.findViewById(R.id.fragment_profil_old_password_edit_text);
        passwordEditText = view.findViewById(R.id.fragment_profil_password_edit_text);
        passwordAgainEditText = view.findViewById(R.id.fragment_profil_password_again_edit_text);
        // The four spinners share one choice list, LEVELS, so a position is directly a level from
        // 0 to 3.
        warningSpinner = levelSpinner(view, R.id.fragment_profil_warning_spinner);
        forecastSpinner = levelSpinner(view, R.id.fragment_profil_forecast_spinner);
        warningPushSpinner = levelSpinner(view, R.id.fragment_profil_warning_push_spinner);
        forecastPushSpinner = levelSpinner(view, R.id.fragment_profil_forecast_push_spinner);
        view.findViewById(R.id.fragment_profil_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        view.findViewById(R.id.fragment_profil_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopUpDialog alert = new PopUpDialog();
                // The first listener closes the dialog and starts DeleteProfilTask. The second
                // only closes it.
                alert.showDialog(m, "Biztos szeretnéd törölni a profilodat?", "Nem", "Igen", 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismissDialog();
                        new MacroTasks.DeleteProfilTask(m).execute();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismissDialog();
                    }
                });
            }
        });
        // GetProfilTask hands the profile back through SetData; it clears the progress bar itself.
        m.ProgressBar(true);
        // The fragment itself goes to the task, so the task can call SetData when the profile
        // arrives.
        new MacroTasks.GetProfilTask(m, this).execute();
        return view;
    }

    private Spinner levelSpinner(View view, int id) {
        Spinner spinner = view.findViewById(id);
        spinner.setAdapter(new ArrayAdapter<>(m, R.layout.item_base_spinner, LEVELS));
        return spinner;
    }

    /**
     * All three password fields are cleared, because the loaded profile carries no password and
     * old text must not be resent.
     */
    public void SetData(ProfilData data) {
        nameEditText.setText(data.name);
        emailEditText.setText(data.email);
        oldPasswordEditText.setText("");
        passwordEditText.setText("");
        passwordAgainEditText.setText("");
        setLevel(warningSpinner, data.warning_level);
        setLevel(forecastSpinner, data.forecast_level);
        setLevel(warningPushSpinner, data.warning_level_push);
        setLevel(forecastPushSpinner, data.forecast_level_push);
    }

    /**
     * A level beyond the list falls back to the first choice. Level 3 selects "3. szint", while
     * level 4 or 7 selects "Nincs".
     */
    private void setLevel(Spinner spinner, int level) {
        spinner.setSelection(level < LEVELS.length ? level : 0);
    }

    /**
     * The checks run in order and stop at the first failure, showing one toast. They are: name not
     * empty, e-mail matched by the shared regex, and the two new password fields equal. Leaving
     * both password fields empty passes the third check.
     */
    private void save() {
        String name = nameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if (name.isEmpty()) {
            m.toastUp("Adja meg a nevét");
        } else if (!MainActivity.VALID_EMAIL_ADDRESS_REGEX.matcher(email).find()) {
            m.toastUp("Hibás e-mail cím");
        } else if (!password.equals(passwordAgainEditText.getText().toString())) {
            m.toastUp("A két jelszó nem egyezik");
        } else {
            // The task logs in again with the new password, so an empty field keeps the old one.
            String oldPassword = oldPasswordEditText.getText().toString();
            // The old password goes first for the server check. The spinner positions are sent as
            // the alert levels, in the order warning, forecast, name, warning push, forecast push.
            new MacroTasks.SetProfilTask(m, this, oldPassword, password.isEmpty() ? oldPassword : password, email,
                    warningSpinner.getSelectedItemPosition(), forecastSpinner.getSelectedItemPosition(), name,
                    warningPushSpinner.getSelectedItemPosition(), forecastPushSpinner.getSelectedItemPosition()).execute();
        }
    }
}
