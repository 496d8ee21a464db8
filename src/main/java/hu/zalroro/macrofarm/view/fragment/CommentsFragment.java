/*
 * Shows one topic's comments as swipeable pages in a ViewPager, 15 per page with the newest first,
 * and lets a logged-in user add, reply to, edit and delete comments through one shared dialog.
 * onCreateView reads the forum and topic names and the topic id from the arguments and starts
 * RefreshCommentsTask with this fragment. CreateComments takes a CommentsData list and rebuilds
 * every page view, the page-button bar and the page-change listener from it. The dialog's confirm
 * buttons hand the work to MacroTasks (Add, Update, Delete), passing this fragment along.
 * commentMap and pageLists are filled side by side for each page, so a comment id can be turned
 * into a page index and a child view, both for the reply link in a footer and for the static
 * lastTargetId highlight.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.CommentsData;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CommentsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class CommentsFragment extends Fragment {

    /**
     * Names read from the arguments Bundle and shown in the three header TextViews.
     */
    String forumname, mainTopicname, topicname;
    /**
     * Topic id from the "id" argument, used for refreshing and for adding comments. Inside
     * CreateComments a loop-local id of the same name hides this field.
     */
    public int id;
    /**
     * Starts true and is cleared in onDestroy. It is public, so code outside this class can read
     * it.
     */
    public Boolean onFragment = true;
    /**
     * The comment view that currently has the selected background. Its background is set back to
     * the normal one before another comment is highlighted.
     */
    public View lastTarget = null;
    /**
     * Pager index that CreateComments opens on. It is set only when a comment matching
     * lastTargetId is found, and otherwise keeps its previous value.
     */
    public int lastPageId = 0;
    /**
     * One list of comment ids per page, in the same order as that page's child views, so
     * commentMap.get(l).get(m) is the id of pageLists.get(l).getChildAt(m).
     */
    ArrayList<ArrayList<Integer>> commentMap = new ArrayList<>();
    TextView mainTopicName, topicName, forumName;
    public ViewPager commentsList;
    /**
     * Id of a comment to highlight and jump to after the next CreateComments, where 0 means none.
     * Because it is static, its value is shared by and outlives every instance of this fragment.
     */
    public static int lastTargetId;
    /**
     * Vertical container of each page, indexed like commentMap.
     */
    List<LinearLayout> pageLists = new ArrayList<>();
    /**
     * Bar for the page navigation buttons, filled by CreateComments only when there is more than
     * one page.
     */
    LinearLayout pagerButtons;
    /**
     * Host activity as a listener, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    // MainActivity
    private MainActivity mainActivity = null;

    public CommentsFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout, wires the header and add button, then starts the first comment load.
     * The host must be a MainActivity, or the cast below throws ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_comments, container, false);

        // Csak egy példányos adatokat hozok létre
        // a forumname,a mainTopicname és a topicname
        forumname = getArguments().getString("forumname");
        // getArguments() must not be null here, or this throws NullPointerException. A missing
        // string key gives null, which setText shows as empty text.
        mainTopicname = getArguments().getString("maintopicname");
        topicname = getArguments().getString("topicname");


        pagerButtons = view.findViewById(R.id.fragment_comments_pageButton);
        mainTopicName = view.findViewById(R.id.fragment_comments_maintopicname);
        topicName = view.findViewById(R.id.fragment_comments_topicname);
        forumName = view.findViewById(R.id.fragment_comments_forumName);

        // Tapping the forum name replaces this screen with a new ForumFragment.
        forumName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.changeFragment(new ForumFragment(),null,mainActivity.getString(R.string.forum_fragment));
            }
        });

        // Tapping the main topic name returns to the previous screen.
        mainTopicName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.goBack();
            }
        });

        topicName.setText(topicname);

        // Tapping the topic name reloads the comments. The field id is read at click time, and it
        // is already set from the arguments by then.
        topicName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MacroTasks.RefreshCommentsTask(mainActivity, CommentsFragment.this, id).execute();

            }
        });

        mainTopicName.setText(mainTopicname);
        forumName.setText(forumname);
        // This must stay before the RefreshCommentsTask start at the end of this method, which
        // passes id.
        id = getArguments().getInt("id");

        commentsList = view.findViewById(R.id.fragment_comments_list);


        Button addComment = view.findViewById(R.id.fragment_comments_add_comment);

        // Login is checked once, when the view is created, so the add button's visibility does not
        // follow a later login or logout.
        if(LoginManager.GetInstance(mainActivity).IsLogged(mainActivity)){
            addComment.setVisibility(View.VISIBLE);
        }
        else{
            addComment.setVisibility(View.GONE);
        }

        addComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All flags false selects the new top-level comment mode of the dialog.
                showCustomDialog(false, 0, false, null, false);
            }
        });

        // Elindítom a RefreshComments-et megadva neki a getActivity()-t
        // hogy minden esetben kommunikálni tudjon vele.
        new MacroTasks.RefreshCommentsTask(mainActivity, this, id).execute();

        // visszaadom a view-t, hogy láthatóvá váljon a képernyőn
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the fragment as no longer on screen.
        onFragment = false;
    }

    /**
     * Builds and shows one dialog in one of four modes, checked in this order: isDelete (confirm
     * deletion of commentID), isEdit (edit text, prefilled, of commentID), isReply (new comment
     * replying to commentID), otherwise a new top-level comment. text is used only in edit mode. A
     * new Dialog is created on each call.
     */
    public void showCustomDialog(boolean isDelete, final int commentID, boolean isEdit, String text, boolean isReply) {

        final Dialog dialog = new Dialog(mainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edittext_dialog, null, false);

        TextView message = view.findViewById(R.id.edittext_dialog_message);
        final EditText comment = view.findViewById(R.id.edittext_dialog_text);
        TextView yes = view.findViewById(R.id.edittext_dialog_yes);
        TextView no = view.findViewById(R.id.edittext_dialog_no);


        // Delete mode hides the text field and shows only a confirmation message.
        if (isDelete) {
            message.setVisibility(View.VISIBLE);
            comment.setVisibility(View.GONE);
            message.setText("Biztos szeretnéd törölni a hozzászólásodat?");
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task receives the comment id captured from the caller, not the topic id.
                    new MacroTasks.DeleteCommentTask(mainActivity, CommentsFragment.this, commentID).execute();
                    dialog.cancel();
                }
            });
        } else {
            message.setVisibility(View.GONE);
            comment.setVisibility(View.VISIBLE);
            // Edit mode prefills the field with the comment's stored text, which may already be
            // HTML.
            if (isEdit) {
                comment.setText(text);
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank or whitespace-only input is refused with a toast and the dialog
                        // stays open. Input that is not blank is sent untrimmed.
                        if (!comment.getText().toString().trim().equals("")) {
                            String finalMessage = comment.getText().toString();

                            // Text that mentions an image extension is wrapped as an HTML image
                            // tag, so that CreateComments renders it in a WebView. For example,
                            // cat.gif becomes <img src="cat.gif" />.
                            if (comment.getText().toString().contains(".png") ||
                                    comment.getText().toString().contains(".jpg") ||
                                    comment.getText().toString().contains(".jpeg") ||
                                    comment.getText().toString().contains(".gif")) {

                                // A stored image comment already holds a closing "/>", so it is
                                // kept as it is. Without this check, re-editing would wrap the tag
                                // a second time.
                                if (comment.getText().toString().contains("/>")) {
                                    finalMessage = comment.getText().toString();
                                } else {
                                    finalMessage = "<img src=\"" + comment.getText().toString() + "\" />";
                                }

                            }
                            // The dialog closes right after the task starts, without waiting for
                            // the task's result.
                            new MacroTasks.UpdateCommentTask(mainActivity, CommentsFragment.this, commentID, finalMessage).execute();
                            dialog.cancel();
                        } else {
                            mainActivity.toastUp("Nem lehet üres hozzászólás");
                        }
                    }
                });
            } else if (isReply) {
                // The reply mode wraps image text like edit mode does, but without the "/>" check,
                // since its field starts empty.
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!comment.getText().toString().trim().equals("")) {
                            String finalMessage = comment.getText().toString();

                            if (comment.getText().toString().contains(".png") ||
                                    comment.getText().toString().contains(".jpg") ||
                                    comment.getText().toString().contains(".jpeg") ||
                                    comment.getText().toString().contains(".gif")) {

                                finalMessage = "<img src=\"" + comment.getText().toString() + "\" />";
                            }
                            // Passes the topic id field and the replied-to comment id.
                            // CreateComments later reads the latter back as replied_forum_post_id.
                            new MacroTasks.AddCommentsTask(mainActivity, CommentsFragment.this, id, finalMessage, commentID).execute();
                            dialog.cancel();
                        } else {
                            mainActivity.toastUp("Nem lehet üres hozzászólás");
                        }

                    }
                });
            } else {
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new top-level comment has the same blank check and image wrapping as a
                        // reply.
                        String finalMessage = comment.getText().toString();


                        if (!finalMessage.trim().equals("")) {

                            if (comment.getText().toString().contains(".png") ||
                                    comment.getText().toString().contains(".jpg") ||
                                    comment.getText().toString().contains(".jpeg") ||
                                    comment.getText().toString().contains(".gif")) {
                                finalMessage = "<img src=\"" + comment.getText().toString() + "\" />";
                            }
                            // 0 as the reply target means no parent comment. CreateComments shows
                            // a reply label only when replied_forum_post_id is not 0.
                            new MacroTasks.AddCommentsTask(mainActivity, CommentsFragment.this, id, finalMessage, 0).execute();
                            dialog.cancel();
                        } else {
                            mainActivity.toastUp("Nem lehet üres hozzászólás");
                        }
                    }
                });
            }

        }
        // Cancel only closes the dialog, in every mode.
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setContentView(view);

        Window window = dialog.getWindow();
        // The window is taken after setContentView and sized before show: full width, with height
        // fitted to the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        dialog.show();

    }

    /**
     * Létrehoz egy TextView-t, a megadott stringgel
     */
    private TextView makeText(String text, int textcolor, int backgroundColor) {
        // Builds one header cell. Width 0 with weight 1 makes cells in a horizontal row share its
        // width equally. textcolor is a color resource resolved through getColor, and
        // backgroundColor is a resource used directly as the background.
        TextView textView = new TextView(mainActivity);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        textView.setLayoutParams(layoutParams);
        textView.setText(text);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setPadding(3, 3, 3, 3);
        textView.setAllCaps(true);
        textView.setBackgroundResource(backgroundColor);
        textView.setTextColor(mainActivity.getResources().getColor(textcolor));
        textView.setTextSize(mainActivity.mMediumFont);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        return textView;
    }

    /**
     * Creates an image button that takes an equal share of the height in a vertical parent. The
     * edit and delete callers replace these params with horizontal weighted ones.
     */
    private ImageView makeButton(int src) {

        ImageView button = new ImageView(mainActivity);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        button.setLayoutParams(layoutParams);
        button.setImageResource(src);
        return button;


    }

    /**
     * Rebuilds every page from comments. The list is sorted and reversed in place, so the caller's
     * list order changes. Each page is a ScrollView around a vertical LinearLayout of comment
     * cards, and each card holds a header, the message, a divider and a footer. commentMap and
     * pageLists are replaced, the adapter and page buttons are rebuilt, and then the view jumps to
     * lastTargetId if it is set.
     */
    public void CreateComments(final List<CommentsData> comments) {
        // Orders by the created strings, compared as text, so the order is chronological only if
        // the format sorts that way. A null created value would throw NullPointerException.
        Collections.sort(comments, new Comparator<CommentsData>() {
            @Override
            public int compare(CommentsData s1, CommentsData s2) {
                return s1.created.compareTo(s2.created);
            }
        });

        // Fresh lists on each call, so a refresh does not append to the pages of an earlier one.
        commentMap = new ArrayList<>();
        pageLists = new ArrayList<>();

        // Reversing the ascending sort puts the latest created value first.
        Collections.reverse(comments);
        // Comments per page. The else branch below lowers it to the list size when everything fits
        // on one page.
        int onePageComments = 15;
        int allPage = 1;
        int allComments = comments.size();

        if (comments.size() > onePageComments) {
            // This is a ceiling division. With 31 comments, 31 / 15f ≈ 2.07 has a fraction, so
            // allPage = 31 / 15 + 1 = 3. With 30 comments, the result 2.0 gives 2 pages. An empty
            // list keeps allPage = 1 and onePageComments = 0, giving one empty page.
            if (comments.size() / (float) onePageComments % 1.0f == 0) {
                allPage = comments.size() / onePageComments;
            } else {
                allPage = (comments.size() / onePageComments) + 1;
            }

        } else {
            // Ha belefér egy oldalra, minden hozzászólás ott jelenik meg
            onePageComments = allComments;
        }

        // Minden Paginátor oldalt 1 listba fog belerakni.
        Vector<View> pages = new Vector<View>();

        // Index of the first comment on the current page. It moves to lastComment after each page.
        int step = 0;
        // i is 1-based here. lastPageId below converts it back with i - 1.
        for (int i = 1; i < allPage + 1; i++) {
            final ScrollView scroll = new ScrollView(mainActivity);
            scroll.setFillViewport(true);

            final LinearLayout linearLayout = new LinearLayout(mainActivity);

            ArrayList<Integer> commentId = new ArrayList<>();

            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Exclusive end index of this page before clamping. With 31 comments: page 2 covers
            // 15..29, and page 3 gives 45, which is clamped to 31, so it holds only index 30.
            final int comment = onePageComments * i;

            int lastComment;
            if (comment > comments.size()) {
                lastComment = comments.size();

            } else {
                lastComment = comment;
            }

            for (int j = step; j < lastComment; j++) {
                // Copy of j for use in listeners, since j itself cannot be captured.
                final int index = j;
                LinearLayout onceComment = new LinearLayout(mainActivity);
                onceComment.setBackgroundResource(R.drawable.comments_background);
                onceComment.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams onceCommentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins in pixels, leaving a 30-pixel gap below each card.
                onceCommentParams.setMargins(2, 3, 2, 30);
                onceComment.setLayoutParams(onceCommentParams);


                LinearLayout header = new LinearLayout(mainActivity);
                header.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                headerLayoutParams.setMargins(20, 20, 20, 0);
                header.setLayoutParams(headerLayoutParams);
                // Beállítja, hogy milyen színnel jelenjen meg a dátum
                int backgroundColor;
                int textColor;

                backgroundColor = R.color.colorAccent;
                textColor = R.color.background;

                TextView date;

                // The date and user name cells share the header row equally, using the same
                // colors.
                date = makeText(comments.get(j).created, textColor, backgroundColor);

                // Beállítja, hogy milyen színnel jelenjen meg a Username
                backgroundColor = R.color.colorAccent;

                textColor = R.color.background;
                // String.valueOf turns a null user name into the text "null" rather than throwing.
                TextView userName = makeText(String.valueOf(comments.get(j).user_name), textColor, backgroundColor);

                //Header mezőihez hozzáadja a tartalmukat
                header.addView(date);
                header.addView(userName);
                onceComment.addView(header);

                // Üzenet hozzáadása
                final String message = comments.get(j).message;
                // This local id hides the topic id field for the rest of the loop body. The edit,
                // delete and commentMap entries below all use the comment's own id.
                final int id = comments.get(j).id;

                // Any message containing http goes down this branch. If it also has an image
                // extension it goes to a WebView, and otherwise to a tappable TextView that can
                // open links.
                if (message.contains("http") || message.contains("https")) {
                    if (message.contains(".png") || message.contains(".gif") || message.contains(".jpeg") || message.contains(".jpg")) {
                        // Image messages are rendered as HTML, which is why the dialog wraps image
                        // names in an img tag.
                        WebView gif = new WebView(mainActivity);
                        gif.getSettings().setDefaultTextEncodingName("utf-8");
                        String mime = "text/html";
                        String encoding = "utf-8";
                        // The inline style caps each image at 60% of the WebView's width. The
                        // message is loaded as HTML with no base URL.
                        gif.loadDataWithBaseURL(null, "<style>img{display: inline; height: auto; max-width: 60%;}</style>" + message, mime, encoding, null);
                        gif.setBackgroundColor(mainActivity.getResources().getColor(R.color.transparent));
                        LinearLayout.LayoutParams gifLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        gif.setLayoutParams(gifLayoutParams);
                        // A minimum height of 1.2 action bar heights keeps short cards from
                        // collapsing.
                        gif.setMinimumHeight((int) (mainActivity.mActionBarHeightAsPixel * 1.2));
                        gif.setPadding(2, 2, 10, 2);
                        onceComment.addView(gif);
                    } else {
                        // The message starts collapsed to 3 lines with a trailing ellipsis.
                        final TextView msg = new TextView(mainActivity);
                        msg.setText(message);
                        msg.setTextColor(mainActivity.getResources().getColor(R.color.black));
                        msg.setTextSize(mainActivity.mMediumFont);
                        msg.setMaxLines(3);

                        msg.setEllipsize(TextUtils.TruncateAt.END);
                        msg.setBackgroundColor(mainActivity.getResources().getColor(R.color.transparent));
                        LinearLayout.LayoutParams msglp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        msg.setLayoutParams(msglp);
                        msg.setMinimumHeight((int) (mainActivity.mActionBarHeightAsPixel * 1.2));
                        msg.setPadding(30, 20, 20, 2);

                        // A tap either opens the link or steps through the collapsed and expanded
                        // states. maxLines serves as the state marker: 3 is collapsed, 100 is
                        // expanded, and 101 is expanded with the link already opened.
                        msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Every message here contains http. So if the text is laid out in
                                // fewer than 3 lines, a tap opens the link straight away.
                                if (msg.getLineCount() < 3) {
                                    if (message.contains("http") || message.contains("https")) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // The text is split on single spaces, and each word
                                        // containing http overwrites the intent data, so the last
                                        // such word is the one opened. For example, in "a httpX b
                                        // httpY", httpY is opened.
                                        String[] link = message.split(" ");
                                        for (int i = 0; i < link.length; i++) {
                                            if (link[i].contains("http")) {
                                                intent.setData(Uri.parse(link[i]));
                                            }
                                        }
                                        // A word with "http" in it need not be a link that an app opens.
                                        try {
                                            // The try/catch turns a word that no installed app can
                                            // handle into a toast instead of a crash.
                                            mainActivity.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            mainActivity.toastUp("A link nem nyitható meg");
                                        }
                                    }
                                    else if (msg.getMaxLines() == 3) {
                                        msg.setMaxLines(100);
                                        msg.setEllipsize(TextUtils.TruncateAt.END);
                                        msg.setText(message);
                                    } else if (msg.getMaxLines() == 100) {
                                        if (message.contains("http") || message.contains("https")) {
                                            msg.setMaxLines(101);

                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            String[] link = message.split(" ");
                                            for (int i = 0; i < link.length; i++) {
                                                if (link[i].contains("http")) {
                                                    intent.setData(Uri.parse(link[i]));
                                                }
                                            }
                                            mainActivity.startActivity(intent);
                                            msg.setEllipsize(TextUtils.TruncateAt.END);
                                            msg.setText(message);
                                        } else {
                                            msg.setMaxLines(3);
                                            msg.setEllipsize(TextUtils.TruncateAt.END);
                                            msg.setText(message);
                                        }
                                    } else {
                                        msg.setMaxLines(3);
                                        msg.setEllipsize(TextUtils.TruncateAt.END);
                                        msg.setText(message);
                                    }
                                } else if (msg.getMaxLines() == 3) {
                                    msg.setMaxLines(100);
                                    msg.setEllipsize(TextUtils.TruncateAt.END);
                                    msg.setText(message);
                                } else if (msg.getMaxLines() == 100) {
                                    if (message.contains("http") || message.contains("https")) {
                                        // The second tap marks the state as 101 and opens the
                                        // link, so that the third tap, which reaches the final
                                        // else, collapses the message back to 3 lines.
                                        msg.setMaxLines(101);

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        String[] link = message.split(" ");
                                        for (int i = 0; i < link.length; i++) {
                                            if (link[i].contains("http")) {
                                                intent.setData(Uri.parse(link[i]));
                                            }
                                        }
                                        try {
                                            mainActivity.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            mainActivity.toastUp("A link nem nyitható meg");
                                        }
                                        msg.setEllipsize(TextUtils.TruncateAt.END);
                                        msg.setText(message);
                                    } else {
                                        msg.setMaxLines(3);
                                        msg.setEllipsize(TextUtils.TruncateAt.END);
                                        msg.setText(message);
                                    }
                                } else {
                                    // This covers the 101 state and any other value: collapse back
                                    // to 3 lines.
                                    msg.setMaxLines(3);
                                    msg.setEllipsize(TextUtils.TruncateAt.END);
                                    msg.setText(message);
                                }
                            }
                        });

                        onceComment.addView(msg);

                    }
                } else {
                    // A message without http is a plain TextView that starts collapsed to 3 lines.
                    final TextView msg = new TextView(mainActivity);
                    msg.setText(message);
                    msg.setTextColor(mainActivity.getResources().getColor(R.color.black));
                    msg.setTextSize(mainActivity.mMediumFont);
                    msg.setMaxLines(3);

                    msg.setEllipsize(TextUtils.TruncateAt.END);

                    msg.setBackgroundColor(mainActivity.getResources().getColor(R.color.transparent));
                    LinearLayout.LayoutParams msglp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    msg.setLayoutParams(msglp);
                    msg.setMinimumHeight((int) (mainActivity.mActionBarHeightAsPixel * 1.2));
                    msg.setPadding(30, 20, 20, 2);

                    // Here message has no http, so every http test fails. A tap with maxLines 3
                    // sets 100, and a tap with maxLines 100 sets 3, whatever the line count.
                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (msg.getLineCount() < 3) {
                                if (message.contains("http") || message.contains("https")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    String[] link = message.split(" ");
                                    for (int i = 0; i < link.length; i++) {
                                        if (link[i].contains("http")) {
                                            intent.setData(Uri.parse(link[i]));
                                        }
                                    }
                                    mainActivity.startActivity(intent);
                                }
                                else if (msg.getMaxLines() == 3) {
                                    msg.setMaxLines(100);
                                    msg.setEllipsize(TextUtils.TruncateAt.END);
                                    msg.setText(message);
                                } else if (msg.getMaxLines() == 100) {
                                    if (message.contains("http") || message.contains("https")) {
                                        msg.setMaxLines(101);

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        String[] link = message.split(" ");
                                        for (int i = 0; i < link.length; i++) {
                                            if (link[i].contains("http")) {
                                                intent.setData(Uri.parse(link[i]));
                                            }
                                        }
                                        mainActivity.startActivity(intent);
                                        msg.setEllipsize(TextUtils.TruncateAt.END);
                                        msg.setText(message);
                                    } else {
                                        msg.setMaxLines(3);
                                        msg.setEllipsize(TextUtils.TruncateAt.END);
                                        msg.setText(message);
                                    }
                                } else {
                                    msg.setMaxLines(3);
                                    msg.setEllipsize(TextUtils.TruncateAt.END);
                                    msg.setText(message);
                                }
                            } else if (msg.getMaxLines() == 3) {
                                msg.setMaxLines(100);
                                msg.setEllipsize(TextUtils.TruncateAt.END);
                                msg.setText(message);
                            } else if (msg.getMaxLines() == 100) {
                                if (message.contains("http") || message.contains("https")) {
                                    msg.setMaxLines(101);

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    String[] link = message.split(" ");
                                    for (int i = 0; i < link.length; i++) {
                                        if (link[i].contains("http")) {
                                            intent.setData(Uri.parse(link[i]));
                                        }
                                    }
                                    mainActivity.startActivity(intent);
                                    msg.setEllipsize(TextUtils.TruncateAt.END);
                                    msg.setText(message);
                                } else {
                                    msg.setMaxLines(3);
                                    msg.setEllipsize(TextUtils.TruncateAt.END);
                                    msg.setText(message);
                                }
                            } else {
                                msg.setMaxLines(3);
                                msg.setEllipsize(TextUtils.TruncateAt.END);
                                msg.setText(message);
                            }
                        }
                    });

                    onceComment.addView(msg);

                }
                /**
                 * ============= FOOTER ==================
                 */
                LinearLayout footer = new LinearLayout(mainActivity);
                // The footer is one action bar tall and holds the reply label and the action
                // buttons, aligned to the right.
                footer.setOrientation(LinearLayout.HORIZONTAL);
                footer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, mainActivity.mActionBarHeightAsPixel));
                footer.setGravity(Gravity.RIGHT);
                footer.setPadding(10, 10, 10, 10);


                /**
                 * Gombok
                 */
                if (LoginManager.GetInstance(mainActivity).IsLogged(mainActivity)) {

                    // The action area takes 0.3 of the footer's width, and the reply label takes
                    // the other 0.7.
                    LinearLayout right = new LinearLayout(mainActivity);
                    right.setOrientation(LinearLayout.HORIZONTAL);
                    right.setLayoutParams(new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f));
                    right.setGravity(Gravity.BOTTOM);


                    // isyours == 1 gives edit and delete buttons. Any other value gives a reply
                    // button instead.
                    if (comments.get(j).isyours == 1) {
                        ImageView edit = makeButton(R.drawable.myland_edit_selector);
                        edit.setScaleType(ImageView.ScaleType.FIT_END);
                        edit.setPadding(10, 10, 10, 10);
                        edit.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                        edit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The stored message, which may be an img tag, is passed in to
                                // prefill the edit dialog.
                                showCustomDialog(false, id, true, comments.get(index).message, false);
                            }
                        });
                        ImageView delete = makeButton(R.drawable.myland_delete_selector);
                        delete.setScaleType(ImageView.ScaleType.FIT_END);
                        delete.setPadding(10, 10, 10, 10);
                        delete.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the delete confirmation for this comment's id.
                                showCustomDialog(true, id, false, null, false);
                            }
                        });
                        right.addView(edit);
                        right.addView(delete);
                    } else {
                        // The comment's id becomes the reply target of the new comment.
                        final int idComment = comments.get(j).id;
                        ImageView replyButton = new ImageView(mainActivity);

                        LinearLayout.LayoutParams replyButton_LP =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mainActivity.mActionBarHeightAsPixel);


                        replyButton.setLayoutParams(replyButton_LP);
                        replyButton.setImageResource(R.drawable.reply);
                        replyButton.setScaleType(ImageView.ScaleType.FIT_END);

                        replyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCustomDialog(false, idComment, false, null, true);

                            }
                        });

                        // A lone reply button is centered instead of pushed to the bottom.
                        right.setGravity(Gravity.CENTER);
                        right.addView(replyButton);

                    }
                    right.setPadding(5, 5, 5, 5);
                    // Stays empty when the comment is not a reply, which leaves the label blank.
                    String replyName = "";

                    if (comments.get(j).replied_forum_post_id != 0) {
                        // This default label stays in place if the parent id does not match any
                        // comment in this list.
                        replyName = "Előzmény: Törölt hozzászólás";
                        for (int k = 0; k < comments.size(); k++) {
                            // The comment is matched against every comment in the list. If several
                            // match, the later match overwrites both the label and the footer
                            // listener.
                            if (comments.get(j).replied_forum_post_id == comments.get(k).id) {
                                replyName = "Előzmény: " + comments.get(k).user_name + " (" + comments.get(k).created + ")";
                                final int target = k;
                                footer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The lookup runs at click time, when commentMap is
                                        // complete for all pages, even if the parent sits on a
                                        // later page than this card.
                                        for (int l = 0; l < commentMap.size(); l++) {
                                            for (int m = 0; m < commentMap.get(l).size(); m++) {
                                                if (commentMap.get(l).get(m) == comments.get(target).id) {
                                                    // Puts the normal background back on the previously
                                                    // highlighted card, so that only one card is
                                                    // highlighted at a time.
                                                    if (lastTarget != null) {
                                                        lastTarget.setBackgroundResource(R.drawable.comments_background);
                                                    }

                                                    commentsList.setCurrentItem(l);
                                                    // m is the card's index in its page, thanks to the
                                                    // matching order of commentMap and pageLists.
                                                    LinearLayout fokuszel = (LinearLayout) pageLists.get(l).getChildAt(m);
                                                    lastTarget = fokuszel;
                                                    // The card's grandparent is the page's ScrollView.
                                                    // Requesting focus for the child there scrolls it
                                                    // into view.
                                                    fokuszel.getParent().getParent().requestChildFocus(fokuszel, fokuszel);
                                                    fokuszel.getParent().requestChildFocus(fokuszel, fokuszel);
                                                    fokuszel.setBackgroundResource(R.drawable.selected_comments_background);
                                                    // break ends only the inner loop, so the outer loop
                                                    // still scans the remaining pages.
                                                    break;
                                                }

                                            }
                                        }

                                    }
                                });

                            }
                        }

                    }
                    /**
                     * Itt jelenik meg, hogy melyik hozzászólásra válaszol.
                     */
                    TextView reply = makeText(replyName, R.color.background, R.color.transparent);
                    // The reply label reuses makeText but overrides its size, color and weight.
                    reply.setTextSize(mainActivity.mSmallFont);
                    reply.setTextColor(mainActivity.getResources().getColor(R.color.btnColor));
                    reply.setLayoutParams(new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f));
                    reply.setPadding(20, 2, 2, 2);
                    footer.addView(reply);
                    footer.addView(right);
                }
                // A 4-pixel colored divider between the message and the footer.
                View v1 = new LinearLayout(mainActivity);
                LinearLayout.LayoutParams vlayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4);
                v1.setLayoutParams(vlayoutparams);
                v1.setBackgroundResource(R.color.btnColor);
                v1.setPadding(10, 0, 10, 0);
                onceComment.addView(v1);
                // The footer is added even when the user is logged out and it is empty, so every
                // card keeps the same structure.
                onceComment.addView(footer);
                linearLayout.addView(onceComment);

                // Exactly one id is added per card added, which keeps commentMap aligned with the
                // children of the page.
                commentId.add(id);
                // When this is the comment to return to, record its page and card. j - step is the
                // card's index within this page, because the page's children start at index step.
                if (lastTargetId != 0 && lastTargetId == comments.get(j).id) {
                    lastPageId = i - 1;
                    lastTarget = linearLayout.getChildAt(j - step);
                }
            }
            //És itt hozza létre az új listát
            pageLists.add(linearLayout);
            // pageLists and commentMap grow together, one entry per page.
            commentMap.add(commentId);
            step = lastComment;

            scroll.addView(linearLayout);
            pages.add(scroll);
        }

        // A new adapter is built for each rebuild, holding the finished page views.
        CustomPagerAdapter cpa = new CustomPagerAdapter(mainActivity, pages);
        commentsList.setAdapter(cpa);

        // The button bar appears only with 2 or more pages. Its children, in order, are: with more
        // than 2 pages, first, left, current, right, last (indices 0 to 4); with exactly 2 pages,
        // left, current, right (0 to 2). onPageSelected casts by these indices.
        if (allPage > 1) {
            // Reserves bottom space on the pager equal to the button bar's layout height.
            commentsList.setPadding(0, 0, 0, pagerButtons.getLayoutParams().height);
            // Clears the buttons left over from a previous call before the bar is rebuilt.
            pagerButtons.removeAllViews();
            pagerButtons.setVisibility(View.VISIBLE);
            final Button currentPageButton = new Button(mainActivity);

            // Jump-to-first and jump-to-last buttons exist only with 3 or more pages.
            if (allPage > 2) {
                ImageView firstPageButton = new ImageView(mainActivity);
                firstPageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                firstPageButton.setImageResource(R.drawable.doubleleftarrow);
                // Each button is one fifth of the width recorded in MainActivity.width.
                firstPageButton.setLayoutParams(new LinearLayout.LayoutParams(mainActivity.width / 5, LinearLayout.LayoutParams.MATCH_PARENT));

                firstPageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click is ignored when the first page is already showing.
                        if (commentsList.getCurrentItem() != 0) {
                            commentsList.setCurrentItem(0);
                        }
                    }
                });
                pagerButtons.addView(firstPageButton);
            }

            ImageView leftButtonPage = new ImageView(mainActivity);
            leftButtonPage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            leftButtonPage.setImageResource(R.drawable.mf_left_arrow_button);
            leftButtonPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Page back only when the current page is not the first.
                    if (commentsList.getCurrentItem() != 0) {
                        commentsList.setCurrentItem(commentsList.getCurrentItem() - 1);
                    }
                }
            });
            leftButtonPage.setLayoutParams(new LinearLayout.LayoutParams(mainActivity.width / 5, LinearLayout.LayoutParams.MATCH_PARENT));
            pagerButtons.addView(leftButtonPage);


            // The label shows the 1-based page number at build time. onPageSelected keeps it
            // current after that.
            currentPageButton.setText(String.valueOf(commentsList.getCurrentItem() + 1));
            currentPageButton.setPadding(10, 5, 10, 5);
            currentPageButton.setLayoutParams(new LinearLayout.LayoutParams(mainActivity.width / 5, LinearLayout.LayoutParams.MATCH_PARENT));
            currentPageButton.setBackgroundResource(R.drawable.basebutton_selector);

            pagerButtons.addView(currentPageButton);

            ImageView rightButtonPage = new ImageView(mainActivity);
            rightButtonPage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rightButtonPage.setImageResource(R.drawable.mf_right_arrow_button);
            rightButtonPage.setLayoutParams(new LinearLayout.LayoutParams(mainActivity.width / 5, LinearLayout.LayoutParams.MATCH_PARENT));

            final Vector<View> finalPages = pages;
            rightButtonPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finalPages.size() - 1 is the last page index, so paging forward stops there.
                    if (commentsList.getCurrentItem() != finalPages.size() - 1) {
                        commentsList.setCurrentItem(commentsList.getCurrentItem() + 1);
                    }
                }
            });


            pagerButtons.addView(rightButtonPage);

            if (allPage > 2) {
                ImageView lastPageButton = new ImageView(mainActivity);
                lastPageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                lastPageButton.setImageResource(R.drawable.doublerightarrow);
                lastPageButton.setLayoutParams(new LinearLayout.LayoutParams(mainActivity.width / 5, LinearLayout.LayoutParams.MATCH_PARENT));

                lastPageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click is ignored when the last page is already showing.
                        if (commentsList.getCurrentItem() != finalPages.size() - 1) {
                            commentsList.setCurrentItem(finalPages.size() - 1);
                        }
                    }
                });
                pagerButtons.addView(lastPageButton);
            }


        } else {
            // With a single page, the bar is hidden and its old buttons are not touched.
            pagerButtons.setVisibility(View.GONE);
        }
        final Vector<View> finalpages1 = pages;
        // A refresh builds the page buttons anew, so the listener of the earlier ones goes.
        commentsList.clearOnPageChangeListeners();
        // Keeps the page label and the dimmed arrows in step with the visible page. The dimmed
        // state changes only on the first and the last page.
        commentsList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With one page nothing is updated. With more than two pages, the five-button
                // indices apply.
                if (finalpages1.size() > 1) {
                    if (finalpages1.size() > 2) {
                        ((Button) pagerButtons.getChildAt(2)).setText(String.valueOf(position + 1));
                        // első oldalon
                        if (position == 0) {
                            ((ImageView) pagerButtons.getChildAt(0)).setAlpha(0.5f);
                            ((ImageView) pagerButtons.getChildAt(0)).setFocusable(false);
                            ((ImageView) pagerButtons.getChildAt(1)).setAlpha(0.5f);
                            ((ImageView) pagerButtons.getChildAt(1)).setFocusable(false);
                            ((ImageView) pagerButtons.getChildAt(3)).setFocusable(true);
                            ((ImageView) pagerButtons.getChildAt(3)).setAlpha(1.0f);
                            ((ImageView) pagerButtons.getChildAt(4)).setAlpha(1.0f);
                            ((ImageView) pagerButtons.getChildAt(4)).setFocusable(true);
                        }

                        // On the last page, the forward buttons (3 and 4) are dimmed and the back
                        // buttons (0 and 1) are restored.
                        if (position == finalpages1.size() - 1) {
                            ((ImageView) pagerButtons.getChildAt(4)).setAlpha(0.5f);
                            ((ImageView) pagerButtons.getChildAt(4)).setFocusable(false);
                            ((ImageView) pagerButtons.getChildAt(3)).setAlpha(0.5f);
                            ((ImageView) pagerButtons.getChildAt(3)).setFocusable(false);
                            ((ImageView) pagerButtons.getChildAt(1)).setFocusable(true);
                            ((ImageView) pagerButtons.getChildAt(1)).setAlpha(1.0f);
                            ((ImageView) pagerButtons.getChildAt(0)).setAlpha(1.0f);
                            ((ImageView) pagerButtons.getChildAt(0)).setFocusable(true);
                        }
                    } else {
                        ((Button) pagerButtons.getChildAt(1)).setText(String.valueOf(position + 1));
                        // With exactly two pages, the current-page button is child 1. Position 0
                        // dims the left arrow and restores the right one.
                        if (position == 0) {
                            ((ImageView) pagerButtons.getChildAt(0)).setAlpha(0.5f);
                            ((ImageView) pagerButtons.getChildAt(0)).setFocusable(false);
                            ((ImageView) pagerButtons.getChildAt(2)).setFocusable(true);
                            ((ImageView) pagerButtons.getChildAt(2)).setAlpha(1.0f);
                        }


                        // Position 1 is the last of the two pages: dim the right arrow and restore
                        // the left one.
                        if (position == 1) {
                            ((ImageView) pagerButtons.getChildAt(2)).setAlpha(0.5f);
                            ((ImageView) pagerButtons.getChildAt(2)).setFocusable(false);
                            ((ImageView) pagerButtons.getChildAt(0)).setAlpha(1.0f);
                            ((ImageView) pagerButtons.getChildAt(0)).setFocusable(true);
                        }

                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Opens the page found for lastTargetId during the build, or else the previous lastPageId.
        commentsList.setCurrentItem(lastPageId);
        // Scans the pages again to switch to, scroll to and highlight the target card, and records
        // it in lastTarget so that a later reply jump can reset its background.
        if (lastTargetId != 0) {
            for (int i = 0; i < commentMap.size(); i++) {
                for (int j = 0; j < commentMap.get(i).size(); j++) {
                    if (commentMap.get(i).get(j) == lastTargetId) {
                        commentsList.setCurrentItem(i);
                        // The card view is found through the shared indices of commentMap and
                        // pageLists.
                        LinearLayout fokuszel = (LinearLayout) pageLists.get(i).getChildAt(j);
                        lastTarget = fokuszel;
                        fokuszel.getParent().getParent().requestChildFocus(fokuszel, fokuszel);
                        fokuszel.getParent().requestChildFocus(fokuszel, fokuszel);
                        fokuszel.setBackgroundResource(R.drawable.selected_comments_background);
                        // break ends only the inner loop, so the remaining pages are still
                        // scanned.
                        break;
                    }

                }
            }
        }

    }

    /**
     * The host context must implement OnFragmentInteractionListener, or attaching throws
     * RuntimeException.
     */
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
        // Clearing the listener here makes onButtonPressed do nothing while the fragment is
        // detached.
        mListener = null;
    }

    /**
     * Forwards uri to the host only while a listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Callback the hosting activity must provide, as onAttach enforces.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Serves the prebuilt page views to the ViewPager. Each page view is its own key object, added
     * to the container when shown and removed when destroyed.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private Vector<View> pages;

        /**
         * Keeps the given Vector itself, so the page views are the ones CreateComments built.
         */
        public CustomPagerAdapter(Context context, Vector<View> Pages) {
            mContext = context;
            pages = Pages;
        }

        /**
         * Adds the page view for position to the pager and returns that same view as its key.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View p = pages.get(position);
            collection.addView(p);
            return p;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * PagerAdapter's default reports every page as unchanged. CreateComments sets a new
         * adapter rather than notifying this one.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A view belongs to a key only if the two are the same view, because instantiateItem
            // returns the view itself.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Detaches the page view from the pager. The view stays in pages, so it can be added
            // again later.
            collection.removeView((View) view);
        }
    }

}
