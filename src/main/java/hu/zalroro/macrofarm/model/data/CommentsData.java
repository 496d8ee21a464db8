/*
 * Public-field holder for a comment on a forum post; deleted and isyours are ints, and the dates
 * are strings.
 */
package hu.zalroro.macrofarm.model.data;

public class CommentsData {
    public int id;
    public String message;
    public int deleted;
    public int replied_forum_post_id;
    public int user_id;
    public String user_name;
    public String created;
    public String modified;
    public int isyours;
}
