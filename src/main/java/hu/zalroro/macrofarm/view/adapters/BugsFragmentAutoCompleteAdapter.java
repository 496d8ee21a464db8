/*
 * Supplies an auto-complete field with HarmsList entries, showing each name next to an icon chosen
 * from harm_type_id. The filter does a case-insensitive substring match against tempHarms, a
 * snapshot taken at construction. It then replaces the adapter's contents with at most 60 matches.
 * harmsWS is the same list that backs the ArrayAdapter, so clear and add in publishResults change
 * what getView reads. tempHarms keeps the full original set, so each later search still sees every
 * entry.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.HarmsList;

import java.util.ArrayList;
import java.util.List;

public class BugsFragmentAutoCompleteAdapter extends ArrayAdapter<HarmsList> {
    private Context context;
    private List<HarmsList> harmsWS;
    /**
     * This copy is never changed, so a search after a narrow one still finds entries that were
     * cleared from the displayed list.
     */
    private final ArrayList<HarmsList> tempHarms ;
    private List<HarmsList> suggestions;

    public BugsFragmentAutoCompleteAdapter (@NonNull Context callerContext, int resource, List<HarmsList> list) {
        super(callerContext, resource, list);
        this.context = callerContext;
        this.harmsWS = list;
        this.tempHarms = new ArrayList<>(list);
        this.suggestions = new ArrayList<>();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Reuses the recycled row when one is given and inflates only when none is, so the text
        // and icon are set again for every position.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.item_bugs_fragment_auto_complete, null);

        }

        if ( convertView != null){
            TextView textView = convertView.findViewById(R.id.item_bugs_fragment_auto_complete_text_view);
            textView.setText(harmsWS.get(position).name);

            ImageView imageView = convertView.findViewById(R.id.item_bugs_fragment_auto_complete_icon);
            // harm_type_id 2 gets the mf_ikon_pest4 icon; any other value gets mf_ikon_morbific4.
            if (harmsWS.get(position).harm_type_id == 2){
                imageView.setImageResource(R.drawable.mf_ikon_pest4);
            }else {
                imageView.setImageResource(R.drawable.mf_ikon_morbific4);
            }
        }

        return convertView;
    }


    Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The default turns the picked entry into HarmsList.toString(), which is the text
            // placed in the field after a selection.
            return super.convertResultToString(resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint returns empty results with a count of 0, which publishResults
            // ignores, so the current list stays on screen.
            if(constraint != null) {
                // A new list each run, so the one being published is never changed.
                suggestions = new ArrayList<>();
                for(HarmsList harms : tempHarms) {
                    // Both sides are lowercased, so the constraint "rot" matches names such as
                    // "Root rot" and "ROTTEN".
                    if(harms.name.toLowerCase().contains(constraint.toString().toLowerCase())){
                        suggestions.add(harms);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<HarmsList> filterList = (ArrayList<HarmsList>) results.values;
            // With no matches the previous contents stay as they are rather than being cleared, so
            // the dropdown keeps its last suggestions.
            if(results != null && results.count > 0) {
                clear();
                // Show at most the first 60 matches
                if (filterList.size() >= 60){
                    // For example, 75 matches add indices 0 to 59, and exactly 60 matches take
                    // this branch and add all of them. With the ArrayAdapter's default
                    // notify-on-change setting, each add refreshes the view.
                    for (int i = 0; i < 60 ; i++) {
                        add(filterList.get(i));
                    }
                } else {
                    for (HarmsList harms : filterList) {
                        add(harms);
                    }
                }

            }
        }
    };

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }
}
