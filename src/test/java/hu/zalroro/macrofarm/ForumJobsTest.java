/*
 * Exercises the app's forum screens end to end under Robolectric: each test launches MainActivity,
 * clicks real views and asserts on what the forum, topics and comments fragments show. The helpers
 * find views by their visible text, including adapter rows off screen. They wait in waitFor until
 * the expected fragment is shown and the activity's content view is visible again, which the tests
 * take as the end of a load. Some tests first create users, topics and posts through
 * WebserviceManager so the screens hold known data, and dialogs are always read as the most
 * recently shown one.
 */
package hu.zalroro.macrofarm;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import hu.zalroro.corelibrary.support.WebViewHelper;
import hu.zalroro.macrofarm.model.Config;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.ForumTopicData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.CommentsFragment;
import hu.zalroro.macrofarm.view.fragment.ForumFragment;
import hu.zalroro.macrofarm.view.fragment.TopicsFragment;

import static hu.zalroro.macrofarm.AppDriver.launch;
import static hu.zalroro.macrofarm.AppDriver.shown;
import static hu.zalroro.macrofarm.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28 main topics, J29 search, J30 topics, J31 add a topic, J32 posts, J33 add a post, J34 edit, J35 delete. */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {

    /** The newest dialog's message, or "" while the newest dialog is not a pop-up. */
    private static String popup() {
        // Input dialogs such as the add-topic form have no text_dialog view, so findViewById
        // returns null there; call this right after the click that should raise the pop-up,
        // because any later dialog becomes the latest one read here.
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog);
        return text == null ? "" : text.getText().toString();
    }

    private static <T> T settle(MainActivity m, Class<T> screen) {
        // Both conditions are needed: the fragment can already be in place while its data still
        // loads, and asserting before the content view turns visible again could read a screen not
        // yet filled.
        waitFor(() -> screen.isInstance(shown(m)) && m.content.getVisibility() == View.VISIBLE);
        return screen.cast(shown(m));
    }

    private static ForumFragment openForum(MainActivity m) {
        // The forum is two clicks away, the menu button and then its forum entry; the same path
        // reopens the forum from any screen, which openTopic and searchMainTopic rely on.
        m.findViewById(R.id.forum_menu_btn).performClick();
        m.findViewById(R.id.forum_btn).performClick();
        return settle(m, ForumFragment.class);
    }

    /** The view under root showing text (in any case), or null. */
    private static View find(View root, String text) {
        if (root instanceof ListView) {
            // every row, not only those that fit on the screen
            ListView list = (ListView) root;
            // The adapter check sits in the loop condition, so a list without an adapter yields
            // null; only rows rebuilt through the adapter are searched, not the list's attached
            // children.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View found = find(list.getAdapter().getView(i, null, list), text);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        // Whole-text match ignoring case, not a substring: "szakértői fórum" matches "Szakértői
        // fórum", but "Üdvöz" alone matches nothing here.
        if (root instanceof TextView && ((TextView) root).getText().toString().equalsIgnoreCase(text)) {
            return root;
        }
        // Depth-first in child order, so the first matching view wins when a text appears twice.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only content visibility is awaited, not a screen class, because a search either fills the
     * current screen's hit list or shows a no-hit pop-up; position picks the search scope in the
     * spinner.
     */
    private static void search(MainActivity m, Spinner scope, int position, EditText field, View button, String words) {
        scope.setSelection(position);
        field.setText(words);
        button.performClick();
        waitFor(() -> m.content.getVisibility() == View.VISIBLE);
    }

    private static CommentsFragment openTopic(MainActivity m, String mainTopic, String topic) {
        // The main topic's label is found below and its parent, the row, is clicked, since the row
        // carries the click.
        ForumFragment forum = openForum(m);
        ((View) find(forum.mTopicList, mainTopic).getParent()).performClick();
        ListView list = settle(m, TopicsFragment.class).topicList;
        // The topics screen can settle before its rows arrive, so the topic's row is awaited
        // before it is found again for the click.
        waitFor(() -> find(list, topic) != null);
        ((View) find(list, topic).getParent()).performClick();
        CommentsFragment comments = settle(m, CommentsFragment.class);
        // The post pager is empty until the posts arrive; callers read commentsList without
        // waiting further.
        waitFor(() -> comments.commentsList.getChildCount() > 0);
        return comments;
    }

    /** The footer (reply link, then buttons) of the post showing message. */
    private static ViewGroup footer(CommentsFragment comments, String message) {
        // The message's parent is the post layout and its child at index 3 is the footer, so this
        // ties the tests to that child order. The tests press child 0 of the footer's button group
        // to reply to another's post or edit one's own, and child 1 to delete.
        return (ViewGroup) ((ViewGroup) find(comments.commentsList, message).getParent()).getChildAt(3);
    }

    @Test
    public void mainTopicsTopicsAndPostsThenTheExpertForumForAnExpert() throws Exception {
        MainActivity m = launch();
        ForumFragment forum = openForum(m);
        // Logged out there are two main topics, none of them the expert forum, and the switch
        // between forums stays hidden.
        assertEquals(2, forum.mTopicList.getChildCount());
        assertNull(find(forum.mTopicList, "Szakértői fórum"));
        assertEquals(View.GONE, forum.getView().findViewById(R.id.fragment_forum_expert).getVisibility());

        CommentsFragment comments = openTopic(m, "Növényvédelem", "Üdvözöljük a fórumon!");
        assertNotNull(find(comments.commentsList, "Itt kérdezhet a növényvédelemről."));
        assertEquals("Üdvözöljük a fórumon!", topicHeader(comments));

        // After signing in with the expert account the forum opens on the expert list, which holds
        // a single main topic.
        AppDriver.logIn(m, "szakerto@macrofarm.hu", "macrofarm");
        forum = openForum(m);
        assertEquals(1, forum.mTopicList.getChildCount());
        assertNotNull(find(forum.mTopicList, "Szakértői fórum"));
        // The normal-forum switch returns to the two ordinary main topics.
        forum.getView().findViewById(R.id.fragment_forum_normal).performClick();
        assertEquals(2, forum.mTopicList.getChildCount());
    }

    @Test
    public void searchOpensItsHitsAndSaysWhenThereIsNone() throws Exception {
        MainActivity m = launch();
        ForumFragment forum = openForum(m);
        View v = forum.getView();
        Spinner scope = v.findViewById(R.id.fragment_forum_search_dropdown);
        EditText field = v.findViewById(R.id.fragment_forum_search);
        View button = v.findViewById(R.id.fragment_forum_search_button);
        // Scope 0 searches the main topics; a phrase with no hit raises the pop-up instead of a
        // hit list.
        search(m, scope, 0, field, button, "nincs ilyen");
        assertEquals("A főtémák között nincs találat", popup());
        // Scope 2 searches posts; the first hit opens its topic with lastTarget set to the
        // matching post's view.
        search(m, scope, 2, field, button, "szakértőink");
        forum.mCommentList.getChildAt(0).performClick();
        CommentsFragment comments = settle(m, CommentsFragment.class);
        // lastTarget is set after the posts load, later than settle returns.
        waitFor(() -> comments.lastTarget != null);
        assertNotNull(find(comments.lastTarget, "Szakértőink hamarosan válaszolnak."));

        // a main topic hit, then a topic hit and a post hit within it
        TopicsFragment topics = searchMainTopic(m);
        // On the topics screen scope 0 searches topics; the partial word "üdvöz" finds the welcome
        // topic, so this search matches parts of titles, unlike find.
        search(m, topics.searchSpinner, 0, topics.search, topics.searchButton, "üdvöz");
        topics.commentsList.getChildAt(0).performClick();
        assertEquals("Üdvözöljük a fórumon!", topicHeader(settle(m, CommentsFragment.class)));
        topics = searchMainTopic(m);
        // Scope 1 searches posts within the main topic, and its hit opens the post's topic with
        // lastTarget marking that post.
        search(m, topics.searchSpinner, 1, topics.search, topics.searchButton, "kérdezhet");
        topics.commentsList.getChildAt(0).performClick();
        CommentsFragment post = settle(m, CommentsFragment.class);
        waitFor(() -> post.lastTarget != null);
        assertNotNull(find(post.lastTarget, "Itt kérdezhet a növényvédelemről."));
        assertEquals("Üdvözöljük a fórumon!", topicHeader(post));
        // the same topic opened from its topic list marks no post
        assertNull(openTopic(m, "Növényvédelem", "Üdvözöljük a fórumon!").lastTarget);
    }

    private static TopicsFragment searchMainTopic(MainActivity m) {
        // The partial word "védelem" is meant to hit "Növényvédelem", whose hit opens a
        // TopicsFragment; starting from the forum each time lets this run again after a hit was
        // opened.
        ForumFragment forum = openForum(m);
        View v = forum.getView();
        search(m, v.findViewById(R.id.fragment_forum_search_dropdown), 0, v.findViewById(R.id.fragment_forum_search),
                v.findViewById(R.id.fragment_forum_search_button), "védelem");
        forum.mCommentList.getChildAt(0).performClick();
        return settle(m, TopicsFragment.class);
    }

    private static String topicHeader(CommentsFragment comments) {
        return ((TextView) comments.getView().findViewById(R.id.fragment_comments_topicname)).getText().toString();
    }

    @Test
    public void addingATopicNeedsBothFields() throws Exception {
        // newUser registers a fresh account with this password and returns its email, so each run
        // adds its topic as a new user.
        String email = AppDriver.newUser("jelszo1", 0);
        MainActivity m = launch();
        AppDriver.logIn(m, email, "jelszo1");
        ForumFragment forum = openForum(m);
        ((View) find(forum.mTopicList, "Gépek és eszközök").getParent()).performClick();
        TopicsFragment topics = settle(m, TopicsFragment.class);
        topics.addTopic.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.addtopic_dialog_topicname)).setText("Permetezőgépek");
        // With only the title filled, the yes button shows the error pop-up and keeps the form, so
        // the same dialog object is filled further and sent again below.
        dialog.findViewById(R.id.addtopic_dialog_yes).performClick();
        assertEquals("Mindkét mező kitöltése kötelező", popup());
        ((EditText) dialog.findViewById(R.id.addtopic_dialog_message)).setText("Milyen gépet ajánlanak?");
        dialog.findViewById(R.id.addtopic_dialog_yes).performClick();
        // The new topic appears only after the service answers.
        waitFor(() -> find(topics.topicList, "Permetezőgépek") != null);
    }

    @Test
    public void postsArePagedAddedRepliedEditedAndDeleted() throws Exception {
        String writer = AppDriver.newUser("jelszo1", 0);
        WebserviceManager ws = WebserviceManager.GetInstance();
        // Content is created straight through the service as the writer before the app starts, so
        // the reader later sees another user's posts.
        ws.Login(writer, "jelszo1", RuntimeEnvironment.getApplication());
        ws.AddTopic(2, "Traktorok", "1. hozzászólás", 0);
        // The topic's id is looked up by name in main topic 2; if several match the last wins, and
        // if none match it stays 0.
        int topic = 0;
        for (ForumTopicData t : ws.GetForumTopic(2)) {
            if (t.name.equals("Traktorok")) {
                topic = t.id;
            }
        }
        // Posts 2 to 15 plus the first make 15 posts, one full page, so the pager starts hidden.
        for (int i = 2; i <= 15; i++) {
            ws.AddPost(topic, i + ". hozzászólás", 0);
        }
        String reader = AppDriver.newUser("jelszo2", 0);
        MainActivity m = launch();
        AppDriver.logIn(m, reader, "jelszo2");

        CommentsFragment comments = openTopic(m, "Gépek és eszközök", "Traktorok");
        View pager = comments.getView().findViewById(R.id.fragment_comments_pageButton);
        assertEquals(View.GONE, pager.getVisibility());

        // a post on the full page opens a second one, with its page buttons
        comments.getView().findViewById(R.id.fragment_comments_add_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_dialog_text)).setText("Új hozzászólás");
        dialog.findViewById(R.id.edittext_dialog_yes).performClick();
        waitFor(() -> find(comments.commentsList, "Új hozzászólás") != null);
        // The sixteenth post opens a second page, so the adapter holds two pages and the page
        // buttons show.
        assertEquals(2, comments.commentsList.getAdapter().getCount());
        assertEquals(View.VISIBLE, pager.getVisibility());

        // a reply to the first post, which is on the second page
        ((ViewGroup) footer(comments, "1. hozzászólás").getChildAt(1)).getChildAt(0).performClick();
        // The click above pressed child 0 of the first post's button group, which replies because
        // that post is another user's.
        dialog = ShadowDialog.getLatestDialog();
        // Sending an empty reply shows a pop-up and keeps the dialog for a second try.
        dialog.findViewById(R.id.edittext_dialog_yes).performClick();
        assertEquals("Nem lehet üres hozzászólás", popup());
        ((EditText) dialog.findViewById(R.id.edittext_dialog_text)).setText("Válasz az elsőre");
        dialog.findViewById(R.id.edittext_dialog_yes).performClick();
        waitFor(() -> find(comments.commentsList, "Válasz az elsőre") != null);
        ViewGroup footer = footer(comments, "Válasz az elsőre");
        // Child 0 of the footer refers to the answered post; its text starts with the label
        // followed by that post's author.
        assertTrue(((TextView) footer.getChildAt(0)).getText().toString().startsWith("Előzmény: Teszt Gazda"));
        // Clicking the footer turns the pager to the answered post's page, index 1, and marks that
        // post as lastTarget.
        footer.performClick();
        assertEquals(1, comments.commentsList.getCurrentItem());
        assertNotNull(find(comments.lastTarget, "1. hozzászólás"));

        // the reply is one's own: edit it, then delete it
        ((ViewGroup) footer.getChildAt(1)).getChildAt(0).performClick();
        // The reply is the reader's own, so the same button position clicked above opens the edit
        // dialog instead.
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_dialog_text)).setText("Javított válasz");
        dialog.findViewById(R.id.edittext_dialog_yes).performClick();
        waitFor(() -> find(comments.commentsList, "Javított válasz") != null);
        ((ViewGroup) footer(comments, "Javított válasz").getChildAt(1)).getChildAt(1).performClick();
        // The click above pressed the second button, delete; its confirmation uses the same yes
        // button id as the text dialogs.
        ShadowDialog.getLatestDialog().findViewById(R.id.edittext_dialog_yes).performClick();
        // The deleted post must be gone and loading over before more posts are added.
        waitFor(() -> find(comments.commentsList, "Javított válasz") == null && m.content.getVisibility() == View.VISIBLE);

        // a post that opens a third page: the page buttons still turn the pages
        ws.AddPost(topic, "Erről a http oldalon is írtak", 0);
        // After the deletion the topic holds 16 posts; the link post and posts 18 to 30 bring it
        // to 30, two full pages, so "Harmadik oldal" below is the 31st and opens a third.
        for (int i = 18; i <= 30; i++) {
            ws.AddPost(topic, i + ". hozzászólás", 0);
        }
        comments.getView().findViewById(R.id.fragment_comments_add_comment).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_dialog_text)).setText("Harmadik oldal");
        dialog.findViewById(R.id.edittext_dialog_yes).performClick();
        waitFor(() -> find(comments.commentsList, "Harmadik oldal") != null);
        assertEquals(3, comments.commentsList.getAdapter().getCount());
        ((ViewGroup) pager).getChildAt(3).performClick();
        // The click above pressed child 3 of the page bar, turning from page index 0 to 1, while
        // child 2 shows the page number counted from 1.
        assertEquals(1, comments.commentsList.getCurrentItem());
        assertEquals("2", ((TextView) ((ViewGroup) pager).getChildAt(2)).getText().toString());

        // a short post that names http but holds no link the device opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((ViewGroup) pager).getChildAt(1).performClick();
        // checkActivities(true), set above, makes Robolectric throw ActivityNotFoundException when
        // no activity resolves a started intent, as a device would; after child 1 of the page bar
        // turns back a page, tapping the post must end in the cannot-open pop-up.
        find(comments.commentsList, "Erről a http oldalon is írtak").performClick();
        assertEquals("A link nem nyitható meg", popup());
    }

    @Test
    public void contentShownWithItsImagesCarriesThemInThePage() throws Exception {
        MainActivity m = launch();
        // The image address is resolved against the service's base URL, and the same address goes
        // in both the markup and the list handed to WebViewHelper.
        String image = Config.WEBSERVICE_URL.resolve("img/post.png").toString();
        WebView page = new WebView(m);
        new WebViewHelper(m, "<p>Kép:</p><img src=\"" + image + "\">", Arrays.asList(image), page).Show();
        // Show finishes later; the shadow records loadDataWithBaseURL once the page is built.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The img source must now be an inline base64 PNG data URI instead of the address; the
        // message argument prints the page if it is not.
        assertTrue(html, html.contains("<img src=\"data:image/png;base64,"));
    }
}
