/*
 * Public-field holder for a forum topic: author and last poster each as an id plus a name, with
 * featured, closed and deleted as ints.
 */
package hu.zalroro.macrofarm.model.data;

public class ForumTopicData {

    public int id;
    public String name;
    public int created_by;
    public String created_by_name;
    public String created;
    public int last_post_by;
    public String last_post_by_Name;
    public int db;
    public String last_post;
    public int featured;
    public int closed;
    public int deleted;
}
