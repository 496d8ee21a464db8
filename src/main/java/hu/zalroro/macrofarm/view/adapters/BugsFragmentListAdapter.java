/*
 * Shows HarmsList entries in the plant-detail row layout: an icon chosen by harm_type_id next to
 * the harm's name. A new row is inflated for every position, and convertView is ignored.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.HarmsList;

import java.util.List;

public class BugsFragmentListAdapter extends ArrayAdapter<HarmsList> {

    private Context context;

    private List<HarmsList> harmsWS;


    public BugsFragmentListAdapter(@NonNull Context callerContext, int resource, List<HarmsList> list) {
        super(callerContext, resource, list);
        this.context = callerContext;
        // harmsWS is the same list that backs the ArrayAdapter, so getView indexes the same
        // entries that the adapter counts.
        this.harmsWS = list;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View listItem = inflater.inflate(R.layout.item_plant_detail_list_view, null);

        if ( listItem != null){
            ImageView imageView = listItem.findViewById(R.id.plant_detail_item_image_view);
            TextView textView = listItem.findViewById(R.id.plant_detail_item_text_view);
            // harm_type_id 2 shows mf_ikon_pest4; every other value, including missing types
            // stored as 0, shows mf_ikon_morbific4.
            if (harmsWS.get(position).harm_type_id == 2){
                imageView.setImageResource(R.drawable.mf_ikon_pest4);
            }else {
                imageView.setImageResource(R.drawable.mf_ikon_morbific4);
            }
            // Concatenating with an empty string shows a null name as "null" instead of throwing.
            textView.setText("" + harmsWS.get(position).name);
        }

        return listItem;
    }
}
