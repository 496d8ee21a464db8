/*
 * Shows forum topics in rows and lets the list be searched. mOriginalList and mFilteredList start
 * as the same list. IpFilter always filters from mOriginalList, stores the result in mFilteredList
 * and passes it to BOAdapter's notifyItemsListChange. Tapping a row opens CommentsFragment through
 * the hosting fragment's MainActivity, with the topic id and the forum, main topic and topic names
 * in the bundle.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import hu.zalroro.corelibrary.adapter.BOAdapter;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.ForumTopicData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.CommentsFragment;

import java.util.ArrayList;
import java.util.List;

public class TopicListAdapter extends BOAdapter<ForumTopicData> implements Filterable {

    private Fragment mFragment;
    private List<ForumTopicData> mFilteredList;
    private IpFilter ipFilter;
    private List<ForumTopicData> mOriginalList;
    private String mainTopic;
    private String forum;

    public TopicListAdapter(Context context, Fragment fragment, List<ForumTopicData> list, String mainTopicName, String forumName) {
        super(context, fragment, list, R.layout.item_topic);
        mFragment = fragment;
        mFilteredList = list;
        mOriginalList = list;
        mainTopic = mainTopicName;
        forum = forumName;
        // Creates the filter up front so ipFilter is set before any search.
        getFilter();
    }


    @Override
    protected void getItemDisplayed(View itemView, ForumTopicData item, int position) {
        TextView topicName = itemView.findViewById(R.id.item_topic_name);
        TextView topicCreated = itemView.findViewById(R.id.item_topic_created);
        TextView topicDate = itemView.findViewById(R.id.item_topic_created_date);
        TextView topicComment = itemView.findViewById(R.id.item_topic_last_post_by);
        TextView comments = itemView.findViewById(R.id.item_topic_size);

        topicName.setText(item.name);
        topicCreated.setText(String.valueOf(item.created_by_name));

        // A positive last_post_by selects last_post as the shown date; 0 or a negative value falls
        // back to the created date.
        if(item.last_post_by > 0){
            topicDate.setText(item.last_post);
        }else {
            topicDate.setText(item.created);
        }
        topicComment.setText(String.valueOf(item.last_post_by_Name));
        comments.setText(String.valueOf(item.db));


        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putInt("id", item.id);
                bundle.putString("forumname", forum);
                bundle.putString("maintopicname", mainTopic);
                bundle.putString("topicname", item.name);
                // The static lastTargetId on CommentsFragment is reset to 0 before each comments
                // screen is opened.
                CommentsFragment.lastTargetId = 0;

                ((MainActivity) mFragment.getActivity()).changeFragment(new CommentsFragment(), bundle, mFragment.getString(R.string.fragment_comments));
            }
        });


    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so every call returns the same filter instance.
        if (ipFilter == null) {
            ipFilter = new IpFilter();
        }
        return ipFilter;

    }

    private class IpFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Resets to the full list first, so each search runs over all topics rather than over
            // the previous result.
            mFilteredList = mOriginalList;
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {

                List<ForumTopicData> filteredUsers = new ArrayList<>();
                for (int i = 0; i < mFilteredList.size(); i++) {
                    if (filteredListContainsIt(i, constraint)) {

                        filteredUsers.add(mFilteredList.get(i));

                    }
                }
                filterResults.count = filteredUsers.size();
                filterResults.values = filteredUsers;
            } else {
                // A null or empty constraint publishes the full list.
                filterResults.count = mFilteredList.size();
                filterResults.values = mFilteredList;
            }
            return filterResults;
        }

        /**
         * A topic matches in three ways: its name or created text contains the constraint exactly,
         * its name contains it ignoring case, or created_by as text contains it ignoring case. For
         * example, "tom" matches the name "Tomato" only through the second test.
         */
        private Boolean filteredListContainsIt(int i, CharSequence constraint) {

            ForumTopicData forumTopicData = mFilteredList.get(i);
            String filterList = forumTopicData.name.toLowerCase();
            String filterUser = String.valueOf(forumTopicData.created_by).toLowerCase();

            if (forumTopicData.name.contains(constraint) || forumTopicData.created.contains(constraint)) {
                return true;
            } else if (filterList.contains(constraint.toString().toLowerCase())) {
                return true;
            } else if (filterUser.contains(constraint.toString().toLowerCase())) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering; the result list replaces mFilteredList
            // before the adapter is told.
            mFilteredList = (List<ForumTopicData>) results.values;
            notifyItemsListChange(mFilteredList);
        }
    }
}
