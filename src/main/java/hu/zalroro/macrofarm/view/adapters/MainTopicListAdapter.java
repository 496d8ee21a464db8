/*
 * Lists forum main topics and narrows them by a text query. BOAdapter is given the item_forumtopic
 * layout and the topics, and getItemDisplayed fills each row with a topic name and a click
 * handler. IpFilter matches names against the query and hands the result to notifyItemsListChange,
 * always starting again from the full list. A tap opens TopicsFragment with the topic id, a forum
 * title chosen by is_for_expert, and the topic name.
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
import hu.zalroro.macrofarm.model.data.MainTopicData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.TopicsFragment;

import java.util.ArrayList;
import java.util.List;

public class MainTopicListAdapter extends BOAdapter<MainTopicData> implements Filterable {

    private List<MainTopicData> mOriginalList;
    private List<MainTopicData> mFilteredList;
    private IpFilter ipFilter;
    private Fragment myFragment;


    public MainTopicListAdapter(Context context, Fragment fragment, List<MainTopicData> items) {
        super(context, fragment, items, R.layout.item_forumtopic);
        myFragment = fragment;
        mOriginalList = items;
        mFilteredList = items;
        // Creates the single IpFilter up front; later getFilter calls return that same instance.
        getFilter();
    }

    @Override
    protected void getItemDisplayed(View v, final MainTopicData item, int position) {

        TextView text = v.findViewById(R.id.item_forumtopic_text);
        text.setText(item.name);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putInt("id", item.id);
                // is_for_expert 1 gives the expert forum title, and any other value gives the
                // plain one.
                if(item.is_for_expert == 1){
                    bundle.putString("forumname", "SZAKÉRTŐI FORUM");
                }
                else{
                    bundle.putString("forumname", "FORUM");
                }

                bundle.putString("maintopicname", item.name);

                ((MainActivity) myFragment.getActivity()).changeFragment(new TopicsFragment(), bundle, myFragment.getString(R.string.fragment_forum_topics));
            }
        });
    }

    @Override
    public Filter getFilter() {
        if (ipFilter == null)
            ipFilter = new IpFilter();

        return ipFilter;
    }

    private class IpFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint){

            // Each search starts from the full list instead of narrowing the previous result. It
            // reads mOriginalList only, which publishResults on the UI thread never replaces.
            FilterResults result = new FilterResults();
            // A null or empty constraint returns the whole original list, which resets any earlier
            // narrowing.
            if(constraint != null && constraint.length() > 0){
                List<MainTopicData> filtredItems = new ArrayList<>();
                for (int i = 0; i < mOriginalList.size(); i++){
                    if (filteredListContainsIt(i, constraint)){
                        filtredItems.add(mOriginalList.get(i));
                    }
                }

                result.count = filtredItems.size();
                result.values = filtredItems;
            }else {
                result.count = mOriginalList.size();
                result.values = mOriginalList;
            }

            return result;
        }

        /**
         * Compares both the name and the constraint in lowercase, so "ABC" and "abc" match each
         * other.
         */
        private Boolean filteredListContainsIt(int i, CharSequence constraint){

            MainTopicData item = mOriginalList.get(i);
            String filterMatch = item.name.toLowerCase();
            String filterString = String.valueOf(constraint).toLowerCase();
            // The first test matches the exact case and the second matches the lowercase forms.
            return item.name.contains(constraint) ||
                    filterMatch.contains(filterString);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results){
            // performFiltering always puts a List<MainTopicData> in values, and the unchecked cast
            // relies on that.
            mFilteredList = (List<MainTopicData>) results.values;
            notifyItemsListChange(mFilteredList);
        }

    }
}
