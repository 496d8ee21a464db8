/*
 * Binds a list of SpecTypeData plants into rows that show each plant's name and, when tapped, open
 * PlantDetailFragment through MainActivity.changeFragment with the plant's id under the key "id".
 * The layout id given to the constructor picks the row layout in getView: the autocomplete item
 * layout is used as is, while 0 or any other value falls back to the list-view item layout. The
 * context must be a MainActivity, because every click handler casts it to one.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.SpecTypeData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.PlantDetailFragment;

import java.util.List;

public class PlantsAdapter extends ArrayAdapter<SpecTypeData> {

    /**
     * Layout id chosen at construction; getView switches on it rather than always inflating it.
     */
    int resource;
    /**
     * Overwritten with the id of each row bound in the 0 case, so it holds the id of the last row
     * rendered there.
     */
    int id;
    private Context context;
    private List<SpecTypeData> specTypeData;


    public PlantsAdapter(@NonNull Context context, int resource, List<SpecTypeData> specTypeData) {
        super(context, resource, specTypeData);
        this.specTypeData = specTypeData;
        this.context = context;
        this.resource = resource;
    }

    /**
     * Inflates a fresh row on every call instead of reusing convertView, passing a null parent so
     * the row root's layout_ attributes are not applied from the list.
     */
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (resource) {
            case R.layout.item_plants_fragment_autocomplete:
                convertView = inflater.inflate(resource, null);
                TextView name = convertView.findViewById(R.id.item_plants_fragment_autocomplete_text_view);
                name.setText(specTypeData.get(position).name);

                // The listener reads the plant at the captured position when tapped, so the bundle
                // carries that row's id, e.g. a tap on position 2 sends specTypeData.get(2).id.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", specTypeData.get(position).id);
                        PlantDetailFragment plantDetailFragment = new PlantDetailFragment();
                        ((MainActivity) context).changeFragment(plantDetailFragment, bundle, context.getString(R.string.plant_detail_fragment));
                    }
                });
                break;
            // A resource of 0 selects the plain list-view item layout.
            case 0:
                convertView = inflater.inflate(R.layout.item_plats_fragment_list_view_plants, null);
                if (convertView != null) {
                    TextView plantName = convertView.findViewById(R.id.item_plants_fragment_list_view_text_view);
                    plantName.setText(specTypeData.get(position).name);
                    id = specTypeData.get(position).id;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", specTypeData.get(position).id);
                            PlantDetailFragment plantDetailFragment = new PlantDetailFragment();
                            ((MainActivity) context).changeFragment(plantDetailFragment, bundle, context.getString(R.string.plant_detail_fragment));
                        }
                    });
                }

                break;
            // Any other layout id also gets the list-view item layout, not the layout that was
            // passed in.
            default:

                convertView = inflater.inflate(R.layout.item_plats_fragment_list_view_plants, null);
                TextView listViewName = convertView.findViewById(R.id.item_plants_fragment_list_view_text_view);
                listViewName.setText(specTypeData.get(position).name);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", specTypeData.get(position).id);
                        PlantDetailFragment plantDetailFragment = new PlantDetailFragment();
                        ((MainActivity) context).changeFragment(plantDetailFragment, bundle, context.getString(R.string.plant_detail_fragment));
                    }
                });
                break;
        }


        return convertView;
    }


}
