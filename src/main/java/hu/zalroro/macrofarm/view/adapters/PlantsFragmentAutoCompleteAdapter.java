/*
 * Feeds an AutoCompleteTextView with plant names and opens PlantDetailFragment for a tapped
 * suggestion. The filter matches the typed text against a copy of the names taken at construction,
 * then writes the matches back into the adapter's own list through clear and add; getView reads
 * that same list by position. A tap maps the shown name back to a SpecTypeData entry by comparing
 * names, which gives the id to send.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.SpecTypeData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.PlantDetailFragment;

import java.util.ArrayList;
import java.util.List;

public class PlantsFragmentAutoCompleteAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * Backing list of the ArrayAdapter, so clear and add in publishResults change it in place.
     */
    private List<String> items;
    Fragment mFragment;
    /**
     * Full name set, copied once at construction. Filtering always starts from it, so names
     * dropped from items by an earlier filter can match again.
     */
    private List<String > tempItems;
    private List<String> suggestions;
    List<SpecTypeData> specTypeData;

    public PlantsFragmentAutoCompleteAdapter(@NonNull Context context, int resource, Fragment fragment, List<String> items,List<SpecTypeData> specTypeData) {
        super(context, resource,items);

        this.context = context;
        this.items = items;
        this.mFragment = fragment;
        this.tempItems= new ArrayList<>(this.items);
        this.specTypeData = specTypeData;
        this.suggestions = new ArrayList<>();
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.item_plants_fragment_autocomplete, null);


        if (convertView != null) {
            TextView plantName = convertView.findViewById(R.id.item_plants_fragment_autocomplete_text_view);
            plantName.setText(items.get(position));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Linear scan for the first SpecTypeData whose name equals the shown text.
                    // With no match the tap does nothing, and with duplicate names the first
                    // entry's id is used.
                    for(int i = 0; i < specTypeData.size(); i++){
                        if(items.get(position).equals(specTypeData.get(i).name)){
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", specTypeData.get(i).id);
                            PlantDetailFragment plantDetailFragment = new PlantDetailFragment();
                            ((MainActivity) mFragment.getActivity()).changeFragment(plantDetailFragment,bundle,getContext().getString(R.string.plant_detail_fragment));
                            break;
                        }
                    }
                }
            });
        }
        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    Filter filter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Suggestions are plain strings, so the chosen item goes into the text box unchanged.
            return resultValue.toString();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread. The match is a case-insensitive substring test,
            // e.g. "ma" matches "Tomato".
            if (constraint != null) {
                // Each run fills a new list, so the one being published is never changed.
                suggestions = new ArrayList<>();
                for (String names : tempItems) {
                    if (names.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(names);
                    }
                }
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint yields empty results with a count of 0.
                return new Filter.FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            List<String> filterList = (ArrayList<String>) results.values;
            // When no name matches, count is 0 and the previous suggestions stay in the adapter
            // instead of being cleared.
            if (results != null && results.count > 0) {
                clear();
                for (String names : filterList) {
                    add(names);
                    notifyDataSetChanged();
                }
            }
        }
    };

}
