/*
 * Builds the contact page: a tappable main address that opens an email chooser, a form whose send
 * button hands a composed message to an email app, and a list of contacts loaded from the web
 * service. onCreateView keeps the hosting MainActivity in m, binds the form and starts
 * GetContentTask. On success, the task adds one contact row and one 16dp spacer per entry to
 * viewHolder. A login failure from the service logs the user out, switches to MyLandFragment and
 * opens the login dialog.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.zalroro.corelibrary.tasks.AsyncTaskBase;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.MacrofarmExceptions;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.Contact;
import hu.zalroro.macrofarm.model.data.Content;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.util.List;

public class ContactFragment extends Fragment {
    private LinearLayout viewHolder;
    private EditText nameEditText;
    private EditText phoneEditText;
    private EditText messageEditText;
    private Button sendBtn;
    /**
     * Hosting activity cached when the view is created; the task and the listeners use it for
     * toasts, the progress bar and inflation.
     */
    private MainActivity m = null;
    private String messageString;

    public ContactFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before GetContentTask is built, since that constructor calls m.ProgressBar;
        // the cast requires the host to be a MainActivity.
        m = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        initUI(view);
        new GetContentTask(m).execute();
        return view;
    }

    private void initUI(View view) {
        viewHolder = view.findViewById(R.id.fragment_contact_view_holder);
        nameEditText = view.findViewById(R.id.fragment_contact_contacts_name_edit_text);
        phoneEditText = view.findViewById(R.id.fragment_contact_contacts_phone_edit_text);
        messageEditText = view.findViewById(R.id.fragment_contact_contacts_message_edit_text);
        TextView mainEmailTextView = view.findViewById(R.id.fragment_contact_main_email_text_view);
        // The underline marks the address as tappable; the listener below opens an email chooser
        // for it.
        mainEmailTextView.setPaintFlags(mainEmailTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mainEmailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The recipient is read from the view's text at tap time.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mainEmailTextView.getText().toString()});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Macrofarm kérdés");
                // The message/rfc822 type limits the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, "Válasszon email klienst"));
            }
        });

        sendBtn = view.findViewById(R.id.fragment_contact_contacts_send_button);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // Name and message are required and the phone is optional; when both required
                // fields are empty, only the name prompt is shown.
                if (nameEditText.getText().toString().isEmpty() || messageEditText.getText().toString().isEmpty()) {
                    if (nameEditText.getText().toString().isEmpty()) {
                        m.toastUp("Adja meg a nevét");
                    } else {
                        m.toastUp("Adjon meg üzenetet");
                    }
                } else {
                    // For example, with name "A", message "Hi" and phone "1", the body is the
                    // greeting, a blank line, "Hi", a blank line, the sign-off ending in "A" and a
                    // newline, and then the phone line ending in "1".
                    messageString = "Kedves Macrofarm!\n\n" +
                            messageEditText.getText().toString() +
                            "\n\nTisztelettel: " + nameEditText.getText().toString() + "\n";
                    if (!phoneEditText.getText().toString().isEmpty()) {
                        messageString += "Telefon: " + phoneEditText.getText().toString();
                    }
                    // Unlike the address-tap listener, this recipient is fixed and not read from
                    // any view.
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@mailbox.example"});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Macrofarm kérdés");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, messageString);
                    sendIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(sendIntent, "Válasszon email klienst"));
                }
            }
        });
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private class GetContentTask extends AsyncTaskBase<Content> {
        public GetContentTask(Activity activity) {
            super(activity);
            // The progress bar appears as soon as the task is created, before execute is called.
            m.ProgressBar(true);
        }

        @Override
        public Content doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetContent();
        }

        @Override
        public void handleResult(Content result) {
            try {
                throwExceptions();
            } catch (MacrofarmExceptions e) {
                // A login failure clears the login state through LoginManager, replaces this page
                // with MyLandFragment and prompts for login; every other MacrofarmExceptions
                // becomes a toast.
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login) {
                    LoginManager.GetInstance(m).Log(m, false, false);
                    m.changeFragment(new MyLandFragment(), null, m.getString(R.string.my_land_fragment));
                    m.showLoginDialog();
                } else {
                    // ***************** FORWARDING ERROR MESSAGE **********************
                    m.toastUp(m.getString(e.GetExceptionTextId()));
                    // *************** Stopping progressbar if it's showing ********
                    m.ProgressBar(false);
                }
                return;
            } catch (Throwable e) {
                // Other throwables are only printed, together with their cause, before the
                // progress bar is hidden.
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
                // *************** Stopping progressbar if it's showing ********
                m.ProgressBar(false);
                return;
            }
            // Reached only when throwExceptions raised nothing.
            setData(result);
            // *************** Stopping progressbar if it's showing ********
            if (m != null) {
                m.ProgressBar(false);
            }
        }
    }

    private void setData(Content result) {
        // Only the contacts list of the Content is used.
        addViews(result.contacts);
    }

    private void addViews(List<Contact> contacts) {
        // Built with the activity kept in m: a fragment left before the answer came has no context.
        LayoutInflater inflater = (LayoutInflater) m.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null list adds no rows.
        if (contacts != null) {
            for (Contact item : contacts) {
                //****************CONTACT *************/
                View ContactView = inflater.inflate(R.layout.item_fragment_contact_list_view, null);
                final TextView nameTextView = ContactView.findViewById(R.id.fragment_contact_contacts_name_text_view);
                final TextView emailTextView = ContactView.findViewById(R.id.fragment_contact_contacts_email_text_view);
                final TextView phoneTextView = ContactView.findViewById(R.id.fragment_contact_contacts_phone_text_view);
                //****************SPACER*****************/
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, m.getResources().getDisplayMetrics());
                View SpacerView = new View(m);
                SpacerView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, px));

                nameTextView.setText(item.name);
                emailTextView.setText(item.email);
                emailTextView.setPaintFlags(emailTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                phoneTextView.setText(item.phone);
                phoneTextView.setPaintFlags(phoneTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                emailTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTextView.getText().toString()});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Macrofarm kérdés");
                        emailIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(emailIntent, "Válasszon email klienst"));
                    }
                });

                phoneTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with the number filled in, and the user
                        // places the call.
                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneTextView.getText().toString(), null));
                        startActivity(phoneIntent);
                    }
                });
                // Each contact is followed by its own spacer, so the last contact also has one
                // below it.
                viewHolder.addView(ContactView);
                viewHolder.addView(SpacerView);
            }
        }
    }
}
