/*
 * An ArrayAdapter that shows one row per Harms entry, with an icon chosen by harm_type_id and the
 * harm's name.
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
import hu.zalroro.macrofarm.model.data.Harms;
import hu.zalroro.macrofarm.model.data.LandHarmsData;

import java.util.ArrayList;

public class PlantDetailListAdapter extends ArrayAdapter<Harms> {


    private Context context;
    private ArrayList<LandHarmsData> landHarmsArrayList;
    private ArrayList<Harms> harmsArrayList;


    /**
     * The resource id goes only to super; getView inflates its own layout instead.
     */
    public PlantDetailListAdapter(@NonNull Context context, int resource, ArrayList<Harms> harmsArrayList) {
        super(context, resource, harmsArrayList);
        this.context = context;
        this.harmsArrayList = harmsArrayList;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call with no parent, and convertView is not reused.
        View view = inflater.inflate(R.layout.item_plant_detail_list_view,null);

        if(view != null) {
            ImageView imageView = view.findViewById(R.id.plant_detail_item_image_view);
            TextView textView = view.findViewById(R.id.plant_detail_item_text_view);

            // harm_type_id 1 shows the level-4 morbific icon, and any other value shows the
            // level-4 pest icon.
            if(harmsArrayList.get(position).harm_type_id == 1) {
                imageView.setImageResource(R.drawable.mf_ikon_morbific4);
            } else {
                imageView.setImageResource(R.drawable.mf_ikon_pest4);
            }
            textView.setText("" +harmsArrayList.get(position).name);
        }

        return view;
    }
}
