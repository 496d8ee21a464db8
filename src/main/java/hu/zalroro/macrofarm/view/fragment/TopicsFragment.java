/*
 * Shows the topics under one forum main topic, picked by the "id" argument, and lets the user
 * search them or add a new topic. onCreateView reads the arguments, wires the header labels, a
 * two-entry spinner (sub-topic or comment search), the search field and button, and an add button
 * shown only to logged-in users, then starts a GetTopicsDataTask. A search hides topicList, shows
 * an emptied commentsList and starts a MacroTasks.SearchTask. CreateComments fills commentsList
 * with result rows that open a CommentsFragment through MainActivity.changeFragment. The host
 * activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.CommentsData;
import hu.zalroro.macrofarm.model.data.SearchCommentData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.TopicListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopicsFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Main topic id read from the "id" argument; it is passed to the load, refresh and add-topic
     * tasks.
     */
    public int id;
    public String topicname;
    public ListView topicList;
    public ImageView searchButton;
    public Button addTopic;
    public EditText search;
    /**
     * Holds the search result rows built by CreateComments; it is visible in place of topicList
     * only while a non-empty search is shown.
     */
    public LinearLayout commentsList;
    public TopicListAdapter mainTopicListAdapter;
    /**
     * Host activity, cast when the view is created; it supplies the context, fragment switching,
     * toasts, keyboard hiding and size values.
     */
    private MainActivity m;
    public Spinner searchSpinner;
    public TextView forumName, topicName;
    public String forumname;
    public List<CommentsData> comments;

    public TopicsFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m = (MainActivity) getActivity();
        View topicsView = inflater.inflate(R.layout.fragment_topics, container, false);
        // getArguments() must be non-null here or this throws; a missing "id" key reads as 0.
        id = getArguments().getInt("id");
        searchSpinner = topicsView.findViewById(R.id.fragment_topic_search_dropdown);
        commentsList = topicsView.findViewById(R.id.fragment_topic_commentsList);

        // Position 0 ("Altéma") and position 1 ("Hozzászólás") pick the row layout in
        // CreateComments, so their order matters.
        ArrayList<String> spinnerItems = new ArrayList<>();
        spinnerItems.add("Altéma");
        spinnerItems.add("Hozzászólás");

        forumname = getArguments().getString("forumname");
        topicname = getArguments().getString("maintopicname");

        forumName = topicsView.findViewById(R.id.fragment_topics_forumName);
        forumName.setText(forumname);
        topicName = topicsView.findViewById(R.id.fragment_topics_topicname);
        topicName.setText(topicname);

        forumName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back to ForumFragment with no arguments, so the forum screen starts fresh.
                m.changeFragment(new ForumFragment(), null, m.getString(R.string.forum_fragment));
            }
        });

        topicName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the topic data for the same id, refreshing the topic list.
                new MacroTasks.GetTopicsDataTask(m, id, TopicsFragment.this).execute();
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(m, R.layout.item_observations_spinner, spinnerItems);
        searchSpinner.setAdapter(adapter);

        topicList = topicsView.findViewById(R.id.fragment_topics_list);
        addTopic = topicsView.findViewById(R.id.fragment_topics_add_topic);
        // Only logged-in users get the add-topic button; for others it is GONE and takes no space.
        if (LoginManager.GetInstance(m).IsLogged(m)) {
            addTopic.setVisibility(View.VISIBLE);
        } else {
            addTopic.setVisibility(View.GONE);
        }
        search = topicsView.findViewById(R.id.fragment_topic_search);
        searchButton = topicsView.findViewById(R.id.fragment_topic_search_button);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty query skips the search and restores the topic list; a
                // query of spaces still searches.
                if (!search.getText().toString().equals("")) {
                    topicList.setVisibility(View.GONE);
                    commentsList.setVisibility(View.VISIBLE);
                    // Clears the earlier results first so the new rows are not appended after
                    // them.
                    commentsList.removeAllViews();
                    boolean expert = false;
                    if (LoginManager.GetInstance(m).isExpert(m))
                        expert = true;
                    // The expert status from LoginManager is passed to the search task as 1 or 0.
                    new MacroTasks.SearchTask(m, TopicsFragment.this, search.getText().toString(), expert ? 1 : 0).execute();
                } else {
                    topicList.setVisibility(View.VISIBLE);
                    commentsList.setVisibility(View.GONE);
                }
            }
        });

        search.setSingleLine();
        // A single-line field with IME_ACTION_SEARCH makes the keyboard show a search key, and
        // NO_EXTRACT_UI keeps editing inline in landscape instead of in a full-screen editor.
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Repeats the search button's logic and also hides the keyboard. It returns true
                // to consume the search key, while other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!search.getText().toString().equals("")) {
                        m.hideKeyboard(topicsView);
                        topicList.setVisibility(View.GONE);
                        commentsList.setVisibility(View.VISIBLE);
                        commentsList.removeAllViews();
                        boolean expert = false;
                        if (LoginManager.GetInstance(m).isExpert(m))
                            expert = true;
                        new MacroTasks.SearchTask(m, TopicsFragment.this, search.getText().toString(), expert ? 1 : 0).execute();
                    } else {
                        topicList.setVisibility(View.VISIBLE);
                        commentsList.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });


        addTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomDialog();
            }
        });

        // Starts the first load each time the view is created, including when the fragment comes
        // back from the back stack.
        new MacroTasks.GetTopicsDataTask(m, id, this).execute();

        return topicsView;
    }

    /**
     * Opens a titleless dialog for a new topic name and first message. The positive button starts
     * an AddTopicTask only when both fields hold more than whitespace; otherwise it shows a toast
     * and the dialog stays open. The negative button just cancels.
     */
    public void showCustomDialog() {
        final Dialog d = new Dialog(m);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) m.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.addtopic_dialog, null, false);
        final EditText topicEdit = dialogLayout.findViewById(R.id.addtopic_dialog_topicname);
        final EditText message = dialogLayout.findViewById(R.id.addtopic_dialog_message);
        TextView positiveButton = dialogLayout.findViewById(R.id.addtopic_dialog_yes);
        TextView negativeButton = dialogLayout.findViewById(R.id.addtopic_dialog_no);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses trimmed text but the task gets the untrimmed text: "  " is
                // rejected, while " Hi " is sent with its spaces.
                if (!message.getText().toString().trim().equals("") && !topicEdit.getText().toString().trim().equals("")) {
                    new MacroTasks.AddTopicTask(m, id, TopicsFragment.this, topicEdit.getText().toString(), message.getText().toString(), 0).execute();
                    // The dialog closes right after the task starts, without waiting for its
                    // result.
                    d.cancel();
                } else {
                    m.toastUp("Mindkét mező kitöltése kötelező");
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.cancel();
            }
        });

        d.setContentView(dialogLayout);
        Window window = d.getWindow();
        // Full-width window with content height, so both edit fields get the screen width.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        d.show();
    }

    /**
     * Forwards the uri to the attached listener; after onDetach it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that lacks the interface fails at once with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment drops its reference to the detached activity.
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Builds one row per result into commentsList. The spinner position is read for each item when
     * this runs, not when the search started, so changing the spinner in between changes how the
     * rows are drawn. Position 0 makes a fixed-height title row that opens the topic; any other
     * position makes a title plus a WebView with the comment HTML that opens the topic at that
     * comment. An empty list adds nothing.
     */
    public void CreateComments(final List<SearchCommentData> commentsData) {
        for (int i = 0; i < commentsData.size(); i++) {
            if (searchSpinner.getSelectedItemPosition() == 0) {
                // In sub-topic mode the result's id is the topic id itself.
                final int topicid = commentsData.get(i).id;
                LinearLayout listItem = new LinearLayout(m);
                listItem.setBackgroundResource(R.drawable.comments_background);
                listItem.setOrientation(LinearLayout.VERTICAL);
                // Each sub-topic row is as tall as the action bar, so the title fits in one bar
                // height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m.mActionBarHeightAsPixel);
                params.setMargins(2, 3, 2, 3);
                listItem.setLayoutParams(params);

                LinearLayout upperLayout = new LinearLayout(m);
                upperLayout.setOrientation(LinearLayout.HORIZONTAL);
                upperLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                String nameText = commentsData.get(i).forum_main_topic_name + " > " + commentsData.get(i).name;
                upperLayout.addView(makeText(nameText, R.color.background, R.color.colorAccent, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

                listItem.addView(upperLayout);

                // The loop index is copied into a final local so the click listener can read the
                // same result later.
                final int finalI = i;
                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putInt("id", topicid);
                        // The forum name comes from this fragment's own arguments; only the main
                        // topic and topic names come from the result.
                        b.putString("forumname", getArguments().getString("forumname"));
                        b.putString("maintopicname", commentsData.get(finalI).forum_main_topic_name);
                        b.putString("topicname", commentsData.get(finalI).name);
                        m.changeFragment(new CommentsFragment(), b, m.getString(R.string.fragment_comments));
                    }
                });
                commentsList.addView(listItem);
            } else {
                // In comment mode the result's id is the comment id, and the topic to open comes
                // from forum_topic_id.
                final int topicid = commentsData.get(i).forum_topic_id;
                final int commentId = commentsData.get(i).id;
                LinearLayout listItem = new LinearLayout(m);
                listItem.setBackgroundResource(R.drawable.comments_background);
                listItem.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(2, 3, 2, 3);
                listItem.setLayoutParams(params);

                LinearLayout upperLayout = new LinearLayout(m);
                upperLayout.setOrientation(LinearLayout.HORIZONTAL);
                upperLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                String nameText = commentsData.get(i).forum_main_topic_name + "  > " + commentsData.get(i).forum_topic_name;
                upperLayout.addView(makeText(nameText, R.color.background, R.color.colorAccent, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

                listItem.addView(upperLayout);

                LinearLayout lowerLayout = new LinearLayout(m);
                lowerLayout.setOrientation(LinearLayout.HORIZONTAL);
                lowerLayout.setPadding(5, 5, 5, 5);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.setMargins(20, 20, 20, 20);
                lowerLayout.setLayoutParams(params2);

                WebView messageBox = new WebView(m);
                messageBox.getSettings().setDefaultTextEncodingName("utf-8");
                messageBox.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                messageBox.setBackgroundResource(R.color.background);

                // The style prefix keeps images inline and at most 60% wide so they do not
                // overflow the row; the message HTML is appended as is.
                String html = "<style>img{display: inline; height: auto; max-width: 60%;}</style>";
                html += commentsData.get(i).message;
                // With no base URL, relative links or images in the message have nothing to
                // resolve against.
                messageBox.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                messageBox.setPadding(2, 2, 2, 2);
                messageBox.setLayoutParams(layoutParams);
                final int finalI1 = i;
                // Starts a GetCommentsTask on finger lift. It returns false so the WebView still
                // handles the touch itself, for example scrolling or links.
                messageBox.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            new MacroTasks.GetCommentsTask(m, TopicsFragment.this, topicid, commentId, commentsData.get(finalI1).forum_main_topic_name, commentsData.get(finalI1).forum_topic_name).execute();
                        }
                        return false;
                    }
                });

                lowerLayout.addView(messageBox);
                listItem.addView(lowerLayout);

                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putInt("id", topicid);
                        b.putString("forumname", getArguments().getString("forumname"));
                        b.putString("maintopicname", commentsData.get(finalI1).forum_main_topic_name);
                        b.putString("topicname", commentsData.get(finalI1).forum_topic_name);
                        // Stores the comment id in the static CommentsFragment.lastTargetId before
                        // the switch, because the bundle carries only the topic data.
                        CommentsFragment.lastTargetId = commentId;
                        m.changeFragment(new CommentsFragment(), b, m.getString(R.string.fragment_comments));
                    }
                });

                commentsList.addView(listItem);
            }
        }
    }

    /**
     * Builds the bold, all-caps title cell. Width 0 with weight 1 makes it fill the rest of its
     * row, and the caller picks the height. textColor is a color resource turned into a color
     * value, while backgroundColor is set as a background resource.
     */
    private TextView makeText(String text, int textColor, int backgroundColor, int height, int gravity) {
        TextView textView = new TextView(m);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, height, 1f));
        textView.setText(text);
        textView.setGravity(gravity);
        textView.setPadding(3, 3, 3, 3);
        textView.setAllCaps(true);
        textView.setBackgroundResource(backgroundColor);
        textView.setTextColor(m.getResources().getColor(textColor));
        // The text size comes from the activity's mMediumFont, so every title uses the same size.
        textView.setTextSize(m.mMediumFont);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        return textView;
    }
}
