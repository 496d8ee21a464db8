/*
 * Groups search results into three lists, all using the same SearchCommentData record type.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.List;

public class SearchData {
    public List<SearchCommentData> posts;
    public List<SearchCommentData> MTopic;
    public List<SearchCommentData> Topic;
}
