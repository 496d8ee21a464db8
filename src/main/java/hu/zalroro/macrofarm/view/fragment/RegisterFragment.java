/*
 * Collects registration data and sends it with RegistrationTask after local checks. The user-type
 * choices come from MainActivity.usertypeName. The selected position maps back onto
 * MainActivity.userSubTypeList with an offset of one. GetContentTask delivers the privacy and
 * terms texts through setData. Until then, taps on those links do nothing. Each text opens in a
 * PopUpDialog as plain text with its HTML markup removed.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.Content;
import hu.zalroro.macrofarm.view.PopUpDialog;
import hu.zalroro.macrofarm.view.activity.MainActivity;

/**
 * Registration: name, e-mail, password twice, user type, an optional expert identifier and the
 * acceptance of the privacy policy and the terms, whose texts come from setData.
 */
public class RegisterFragment extends Fragment {
    /**
     * Set in onCreateView and used by the click handlers, showText and register.
     */
    private MainActivity m;
    /**
     * Null until GetContentTask calls setData, and the link handlers check for that.
     */
    private Content content;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText passwordAgainEditText;
    private EditText expertEditText;
    private Spinner userTypeSpinner;
    private CheckBox acceptCheckBox;

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        nameEditText = view.findViewById(R.id.fragment_register_name_edit_text);
        emailEditText = view.findViewById(R.id.fragment_register_email_edit_text);
        passwordEditText = view.findViewById(R.id.fragment_register_password_edit_text);
        passwordAgainEditText = view.findViewById(R.id.fragment_register_password_again_edit_text);
        expertEditText = view.findViewById(R.id.fragment_register_expert_edit_text);
        userTypeSpinner = view.findViewById(R.id.fragment_register_user_type_spinner);
        acceptCheckBox = view.findViewById(R.id.fragment_register_accept_check_box);
        // Filled at start-up by GetUserSubtypesTask; index 0 is "Kérem válasszon".
        if (m.usertypeName != null) {
            // Without usertypeName the spinner gets no adapter. Its selected position is then
            // AdapterView.INVALID_POSITION (-1), which register treats like position 0.
            userTypeSpinner.setAdapter(new ArrayAdapter<>(m, R.layout.item_base_spinner, m.usertypeName));
        }
        view.findViewById(R.id.fragment_register_privacy_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the content has loaded is simply ignored.
                if (content != null)
                    showText(content.privacy);
            }
        });
        view.findViewById(R.id.fragment_register_terms_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (content != null)
                    showText(content.term);
            }
        });
        Button registerButton = view.findViewById(R.id.fragment_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        // The fragment itself goes to the task so it can hand the content back through setData.
        new MacroTasks.GetContentTask(m, this).execute();
        return view;
    }

    /**
     * Called by GetContentTask once the privacy and terms texts have loaded.
     */
    public void setData(Content content) {
        this.content = content;
    }

    private void showText(String text) {
        final PopUpDialog dialog = new PopUpDialog();
        // Html.fromHtml turns the markup into styled text, and toString keeps only its characters.
        // A null text shows an empty dialog.
        dialog.showDialog(m, text == null ? "" : Html.fromHtml(text).toString(), "Bezár", 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure: name, e-mail regex, non-empty
     * password, matching repeat, then the acceptance box. Only when all pass is a task started.
     */
    private void register() {
        String name = nameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String expert = expertEditText.getText().toString();
        int position = userTypeSpinner.getSelectedItemPosition();
        if (name.isEmpty()) {
            m.toastUp("Adja meg a nevét");
        } else if (!MainActivity.VALID_EMAIL_ADDRESS_REGEX.matcher(email).find()) {
            m.toastUp("Hibás e-mail cím");
        } else if (password.isEmpty()) {
            m.toastUp("Hibás jelszó");
        } else if (!password.equals(passwordAgainEditText.getText().toString())) {
            m.toastUp("A két jelszó nem egyezik");
        } else if (!acceptCheckBox.isChecked()) {
            m.toastUp("Fogadja el az adatkezelési tájékoztatót és a felhasználási feltételeket");
        } else {
            // 0 means none for both ids; the web service then sends null.
            int subTypeId = position > 0 ? m.userSubTypeList.get(position - 1).id : 0;
            // The expert field is read as a decimal int. An empty field gives 0, the same "none"
            // value used for the subtype.
            int expertId = expert.isEmpty() ? 0 : Integer.parseInt(expert);
            new MacroTasks.RegistrationTask(m, this, email, password, expertId, name, subTypeId).execute();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
