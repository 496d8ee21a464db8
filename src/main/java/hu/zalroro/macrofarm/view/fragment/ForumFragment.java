/*
 * Builds the forum screen: main topics split into a normal and an expert forum, plus a search box
 * whose results replace the topic list. onCreateView finds the views and starts
 * GetForumMainTopicsTask with this fragment and its root view. SetData takes a topic list and an
 * expert flag, wires the search controls and the two forum buttons, and opens one page through
 * switchPage. CreateComments draws search results as clickable rows, in a shape chosen by the
 * spinner position. mTopicList and mCommentList are toggled so only one is visible. The selected
 * state of mNormalForumBtn decides which forum name is passed on when a row opens another
 * fragment.
 */
package hu.zalroro.macrofarm.view.fragment;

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
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.CommentsData;
import hu.zalroro.macrofarm.model.data.MainTopicData;
import hu.zalroro.macrofarm.model.data.SearchCommentData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.MainTopicListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ForumFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ForumFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    public List<CommentsData> mComments = new ArrayList<>();
    /**
     * Holds search result rows. It is shown in place of mTopicList while a search is active.
     */
    public LinearLayout mCommentList;
    public LinearLayout mTopicList;
    public Spinner mSearchSpinner;
    public List<MainTopicData> mMainTopicData;
    Button mExpertForumBtn;
    Button mNormalForumBtn;
    ImageView mSearchButton;
    EditText mSearch;
    /**
     * Replaced on every switchPage call and used there only to produce the rows.
     */
    MainTopicListAdapter mMainTopicListAdapter;

    private MainActivity m = null;

    public ForumFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m = (MainActivity) getActivity();
        final View v = inflater.inflate(R.layout.fragment_forum, container, false);
        findViews(v);
        // findViews runs first, so the view fields are set before anything fills them.
        new MacroTasks.GetForumMainTopicsTask(m, this, v).execute();
        return v;
    }

    /**
     * The expert argument picks the layout. A value of 2 hides the expert button and shows only
     * normal topics. Any other value builds both lists, wires both buttons and opens on the expert
     * page. Topics whose is_for_expert is neither 0 nor 1 go into neither list.
     */
    public void SetData(List<MainTopicData> mainTopicData, int expert, final View v) {
        // CreateComments reads spinner positions 0, 1 and 2 to decide how each result is drawn, so
        // this order must match its branches.
        ArrayList<String> forumItems = new ArrayList<>();
        forumItems.add("Főtéma");
        forumItems.add("Altéma");
        forumItems.add("Hozzászólás");
        mSearchSpinner.setAdapter(new ArrayAdapter<>(m, R.layout.item_observations_spinner, forumItems));

        mTopicList.removeAllViews();
        // Default selection; each switchPage call sets it again for the page it opens.
        mNormalForumBtn.setSelected(true);
        mExpertForumBtn.setSelected(false);

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text ends a search: the topic list comes back, and old results are hidden
                // but not removed. Non-empty text removes the previous results before the new task
                // starts.
                if (!mSearch.getText().toString().equals("")) {
                    mTopicList.setVisibility(View.GONE);
                    mCommentList.setVisibility(View.VISIBLE);
                    mCommentList.removeAllViews();
                    // The search flag is 1 for an expert login and 0 otherwise. It does not depend
                    // on the expert argument of SetData.
                    int expert = LoginManager.GetInstance(m).isExpert(m) ? 1 : 0;
                    new MacroTasks.ForumSearchTask(m, ForumFragment.this, mSearch.getText().toString(), expert).execute();
                } else {
                    mTopicList.setVisibility(View.VISIBLE);
                    mCommentList.setVisibility(View.GONE);
                }
            }
        });

        // A single-line field makes Enter send the IME action instead of a newline. NO_EXTRACT_UI
        // turns off the full-screen extract editor, and ACTION_SEARCH shows a search key.
        mSearch.setSingleLine();
        mSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the search action is handled; returning true consumes it. Other actions
                // return false, so default handling runs. Unlike the button path, this path also
                // hides the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!mSearch.getText().toString().equals("")) {
                        m.hideKeyboard(v);
                        mTopicList.setVisibility(View.GONE);
                        mCommentList.setVisibility(View.VISIBLE);
                        mCommentList.removeAllViews();
                        int expert = LoginManager.GetInstance(m).isExpert(m) ? 1 : 0;
                        new MacroTasks.ForumSearchTask(m, ForumFragment.this, mSearch.getText().toString(), expert).execute();
                    } else {
                        mTopicList.setVisibility(View.VISIBLE);
                        mCommentList.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });

        // Final so the button listeners can capture them. Both lists are built once per SetData
        // call, so later clicks redraw the same contents.
        final List<MainTopicData> NormalForumList = new ArrayList<>();
        final List<MainTopicData> ExpertForumList = new ArrayList<>();

        for (int i = 0; i < mainTopicData.size(); i++) {
            if (mainTopicData.get(i).is_for_expert == 0) {
                NormalForumList.add(mainTopicData.get(i));
            }
        }

        // In this branch only normal topics are ever shown.
        if (expert == 2) {
            mExpertForumBtn.setVisibility(View.GONE);
            switchPage(0, NormalForumList, v);
        } else {
            for (int i = 0; i < mainTopicData.size(); i++) {
                if (mainTopicData.get(i).is_for_expert == 1) {
                    ExpertForumList.add(mainTopicData.get(i));
                }
            }

            mExpertForumBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchPage(1, ExpertForumList, v);
                }
            });

            mNormalForumBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchPage(0, NormalForumList, v);
                }
            });

            // Both buttons can switch pages, but the first page shown is the expert one.
            switchPage(1, ExpertForumList, v);
        }
    }

    /**
     * Type 0 selects the normal button and 1 the expert button; any other value changes nothing.
     * Each call builds a new adapter and adds every row to the LinearLayout at once, calling
     * getView with no recycled view and no parent, so all row views are created up front.
     */
    public void switchPage(int type, List<MainTopicData> data, View v) {
        switch (type) {
            case 0:
                mNormalForumBtn.setSelected(true);
                mExpertForumBtn.setSelected(false);
                mMainTopicListAdapter = new MainTopicListAdapter(m, this, data);
                mTopicList.removeAllViews();
                for (int i = 0; i < mMainTopicListAdapter.getCount(); i++) {
                    mTopicList.addView(mMainTopicListAdapter.getView(i, null, null));
                }
                break;
            case 1:
                mNormalForumBtn.setSelected(false);
                mExpertForumBtn.setSelected(true);
                mMainTopicListAdapter = new MainTopicListAdapter(m, this, data);
                mTopicList.removeAllViews();
                for (int i = 0; i < mMainTopicListAdapter.getCount(); i++) {
                    mTopicList.addView(mMainTopicListAdapter.getView(i, null, null));
                }
                break;
        }
    }

    /**
     * Must run before SetData or CreateComments, because both read the fields set here.
     */
    public void findViews(View v) {
        mSearchSpinner = v.findViewById(R.id.fragment_forum_search_dropdown);
        mCommentList = v.findViewById(R.id.fragment_forum_commentsList);
        mExpertForumBtn = v.findViewById(R.id.fragment_forum_expert);
        mNormalForumBtn = v.findViewById(R.id.fragment_forum_normal);
        mSearch = v.findViewById(R.id.fragment_forum_search);
        mSearchButton = v.findViewById(R.id.fragment_forum_search_button);
        mTopicList = v.findViewById(R.id.fragment_forum_topicList);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    /**
     * The spinner position is read for each item: 2 draws comment hits, 1 subtopic hits and any
     * other position main-topic hits. Rows are appended without clearing mCommentList; the search
     * handlers clear it before a search starts.
     */
    public void CreateComments(final List<SearchCommentData> data) {
        for (int i = 0; i < data.size(); i++) {
            if (mSearchSpinner.getSelectedItemPosition() == 2) {
                // For a comment hit, the row leads to the topic the comment belongs to, and
                // commentId identifies the comment itself.
                final int topicid = data.get(i).forum_topic_id;
                final int commentId = data.get(i).id;
                LinearLayout mMainContainer = new LinearLayout(m);
                mMainContainer.setBackgroundResource(R.drawable.comments_background);
                mMainContainer.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams mMainLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mMainLayout.setMargins(2, 3, 2, 3);
                mMainContainer.setLayoutParams(mMainLayout);

                LinearLayout mHeaderContainer = new LinearLayout(m);
                mHeaderContainer.setOrientation(LinearLayout.HORIZONTAL);
                mHeaderContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // The header reads "main topic > topic"; makeText gives it weight 1, so it spans
                // the header width.
                mHeaderContainer.addView(makeText(data.get(i).forum_main_topic_name + "  > " + data.get(i).forum_topic_name, R.color.background, R.color.colorAccent, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                mMainContainer.addView(mHeaderContainer);

                LinearLayout mCommentContainer = new LinearLayout(m);
                mCommentContainer.setOrientation(LinearLayout.HORIZONTAL);
                mCommentContainer.setPadding(5, 5, 5, 5);
                LinearLayout.LayoutParams mCommentContainerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mCommentContainerLayout.setMargins(20, 20, 20, 20);
                mCommentContainer.setLayoutParams(mCommentContainerLayout);

                // The message is HTML, so it is rendered in a WebView and not a TextView.
                WebView mCommentText = new WebView(m);
                mCommentText.getSettings().setDefaultTextEncodingName("utf-8");
                LinearLayout.LayoutParams mCommentTextLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                mCommentText.setLayoutParams(mCommentTextLayout);
                mCommentText.setBackgroundResource(R.color.background);
                // The inline style caps embedded images at 60% of the WebView width. The message
                // HTML is loaded as given, as UTF-8, so a '#' or '%' in it stays text.
                String commentText = "<style>img{display: inline; height: auto; max-width: 60%;}</style>" + data.get(i).message;
                mCommentText.loadDataWithBaseURL(null, commentText, "text/html", "utf-8", null);
                LinearLayout.LayoutParams mCommentTextStyle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mCommentText.setPadding(2, 2, 2, 2);
                mCommentText.setLayoutParams(mCommentTextStyle);
                // Anonymous classes can capture only effectively final locals, so the loop index
                // is copied.
                final int finalI = i;
                // When the finger lifts, this starts ForumGetCommentsTask with the topic id,
                // comment id and both names. Returning false in every case leaves the event to the
                // WebView's own handling.
                mCommentText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            new MacroTasks.ForumGetCommentsTask(m, ForumFragment.this, topicid, commentId, data.get(finalI).forum_main_topic_name, data.get(finalI).forum_topic_name).execute();
                            return false;
                        }
                        return false;
                    }
                });
                mCommentContainer.addView(mCommentText);
                mMainContainer.addView(mCommentContainer);

                // A click on the row opens CommentsFragment for the comment's topic.
                mMainContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putInt("id", topicid);
                        // Static field set before navigation; it carries the clicked comment's id
                        // over to CommentsFragment.
                        CommentsFragment.lastTargetId = commentId;
                        // The forum name follows the button selection at click time, not at search
                        // time.
                        if (mNormalForumBtn.isSelected()) {
                            b.putString("forumname", "FORUM");
                        } else {
                            b.putString("forumname", "SZAKÉRTŐI FORUM");
                        }
                        b.putString("topicname", data.get(finalI).forum_topic_name);
                        b.putString("maintopicname", data.get(finalI).forum_main_topic_name);
                        m.changeFragment(new CommentsFragment(), b, m.getString(R.string.fragment_comments));
                    }
                });

                mCommentList.addView(mMainContainer);
            } else if (mSearchSpinner.getSelectedItemPosition() == 1) {
                // For a subtopic hit, the result's own id is the topic id passed on.
                final int topicid = data.get(i).id;
                LinearLayout mMainContainer = new LinearLayout(m);
                mMainContainer.setBackgroundResource(R.drawable.comments_background);
                mMainContainer.setOrientation(LinearLayout.VERTICAL);
                // The row height is fixed to the action bar height in pixels.
                LinearLayout.LayoutParams mMainLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m.mActionBarHeightAsPixel);
                mMainLayout.setMargins(2, 3, 2, 3);
                mMainContainer.setLayoutParams(mMainLayout);

                LinearLayout mHeaderContainer = new LinearLayout(m);
                mHeaderContainer.setOrientation(LinearLayout.HORIZONTAL);
                mHeaderContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                mHeaderContainer.addView(makeText(data.get(i).forum_main_topic_name + " > " + data.get(i).name, R.color.background, R.color.colorAccent, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                mMainContainer.addView(mHeaderContainer);

                final int finalI = i;
                mMainContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putInt("id", topicid);
                        if (mNormalForumBtn.isSelected()) {
                            b.putString("forumname", "FORUM");
                        } else {
                            b.putString("forumname", "SZAKÉRTŐI FORUM");
                        }
                        b.putString("topicname", data.get(finalI).name);
                        b.putString("maintopicname", data.get(finalI).forum_main_topic_name);
                        m.changeFragment(new CommentsFragment(), b, m.getString(R.string.fragment_comments));
                    }
                });

                mCommentList.addView(mMainContainer);
            } else {
                // Position 0: a main-topic hit, drawn as a single button-styled label that opens
                // TopicsFragment.
                final int topicid = data.get(i).id;
                TextView mTopicName = new TextView(m);
                mTopicName.setText(data.get(i).name);
                mTopicName.setTextSize(m.mMediumFont);
                mTopicName.setAllCaps(true);
                mTopicName.setTypeface(Typeface.DEFAULT_BOLD);
                mTopicName.setGravity(Gravity.CENTER);
                mTopicName.setTextColor(m.getResources().getColor(R.color.background));
                mTopicName.setBackgroundResource(R.drawable.basebutton_selector);
                LinearLayout.LayoutParams mTopicNameLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m.mActionBarHeightAsPixel);
                mTopicNameLayout.setMargins(20, 20, 20, 20);
                mTopicName.setLayoutParams(mTopicNameLayout);
                mTopicName.setPadding(2, 2, 2, 2);
                final int finalI = i;
                mTopicName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putInt("id", topicid);
                        if (mNormalForumBtn.isSelected()) {
                            b.putString("forumname", "FORUM");
                        } else {
                            b.putString("forumname", "SZAKÉRTŐI FORUM");
                        }
                        // Only the main topic name is passed here, with no topicname.
                        b.putString("maintopicname", data.get(finalI).forum_main_topic_name);
                        m.changeFragment(new TopicsFragment(), b, m.getString(R.string.fragment_forum_topics));
                    }
                });

                mCommentList.addView(mTopicName);
            }
        }
    }

    /**
     * textColor and background are resource ids: the color is resolved through the resources, and
     * the background is set directly. Zero width with weight 1 makes the text fill the free width
     * of a horizontal parent; height is used as given.
     */
    private TextView makeText(String string, int textColor, int background, int height, int align) {
        TextView mTopicName = new TextView(m);
        mTopicName.setLayoutParams(new LinearLayout.LayoutParams(0, height, 1));
        mTopicName.setText(string);
        mTopicName.setGravity(align);
        mTopicName.setPadding(3, 3, 3, 3);
        mTopicName.setAllCaps(true);
        mTopicName.setBackgroundResource(background);
        mTopicName.setTextColor(m.getResources().getColor(textColor));
        mTopicName.setTextSize(m.mMediumFont);
        mTopicName.setTypeface(Typeface.DEFAULT_BOLD);
        return mTopicName;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
