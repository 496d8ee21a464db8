/*
 * Plain holder for one forum post found by search, with the ids and names of its topic and main
 * topic.
 */
package hu.zalroro.macrofarm.model.data;

public class SearchCommentData {
    public int id;
    public int forum_topic_id;
    public String name;
    public String message;
    public int replied_forum_post_id;
    public int forum_main_topic_id;
    public String forum_main_topic_name;
    public String forum_topic_name;
}
