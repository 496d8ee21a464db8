/*
 * Shows a list of PlantData in a spinner by Plantname, in both the closed spinner and its
 * drop-down. Each call inflates a new row from resource and never reuses convertView. A listener
 * given to the four-argument constructor is handed to SpinnerClickAdapter, whose listener field
 * getDropDownView checks. When that field is set, the new row is also passed through the
 * superclass's drop-down handling.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.PlantData;

import java.util.List;

/**
 * Spinner of plants by Plantname. With a listener, a tap on a drop-down row goes to it; without one
 * the spinner selects as usual.
 */
public class CalendarFragmentPlantSpinnerAdapter extends SpinnerClickAdapter {

    private Context context;
    private int resource;
    private List<PlantData> plants;

    /**
     * plants is kept by reference, not copied, so getCount and getItem read whatever that list
     * holds at call time.
     */
    public CalendarFragmentPlantSpinnerAdapter(Context context, int resource, List<PlantData> plants, AdapterView.OnItemClickListener onItemClickListener) {
        super(context, resource, onItemClickListener);
        this.context = context;
        this.resource = resource;
        this.plants = plants;
    }

    /**
     * With a null listener, drop-down rows come straight from getView.
     */
    public CalendarFragmentPlantSpinnerAdapter(Context context, int resource, List<PlantData> plants) {
        this(context, resource, plants, null);
    }

    @Override
    public int getCount() {
        return plants.size();
    }

    @Override
    public Object getItem(int position) {
        return plants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they name the same plant only while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(resource, parent, false);
        ((TextView) row.findViewById(R.id.item_calendar_plant_spinner_text_view)).setText(plants.get(position).Plantname);
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // null as convertView forces a freshly inflated row, whatever view the spinner offered for
        // reuse.
        View row = getView(position, null, parent);
        // A click listener on the row would swallow the spinner's own selection.
        return listener != null ? super.getDropDownView(position, row, parent) : row;
    }
}
