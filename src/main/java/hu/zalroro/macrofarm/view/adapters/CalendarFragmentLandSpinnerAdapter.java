/*
 * Shows a list of LandData in a spinner by Farmname, in both the closed spinner and its drop-down.
 * Every row is inflated anew from resource, and convertView is never reused. The listener given to
 * the four-argument constructor goes to SpinnerClickAdapter, which holds it in listener.
 * getDropDownView reads that field to decide whether the new row also passes through the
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
import hu.zalroro.macrofarm.model.data.LandData;

import java.util.List;

/**
 * Spinner of lands by Farmname. With a listener, a tap on a drop-down row goes to it; without one
 * the spinner selects as usual.
 */
public class CalendarFragmentLandSpinnerAdapter extends SpinnerClickAdapter {

    private Context context;
    private int resource;
    private List<LandData> lands;

    /**
     * lands is stored by reference, not copied, so count and items always follow that same list
     * object.
     */
    public CalendarFragmentLandSpinnerAdapter(Context context, int resource, List<LandData> lands, AdapterView.OnItemClickListener onItemClickListener) {
        super(context, resource, onItemClickListener);
        this.context = context;
        this.resource = resource;
        this.lands = lands;
    }

    /**
     * Passes a null listener, so getDropDownView returns the plain row.
     */
    public CalendarFragmentLandSpinnerAdapter(Context context, int resource, List<LandData> lands) {
        this(context, resource, lands, null);
    }

    @Override
    public int getCount() {
        return lands.size();
    }

    @Override
    public Object getItem(int position) {
        return lands.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a land only while the list order stays
        // the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(resource, parent, false);
        ((TextView) row.findViewById(R.id.item_calendar_land_spinner_text_view)).setText(lands.get(position).Farmname);
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Passing null as convertView makes getView inflate a fresh row, whatever view the spinner
        // offered for reuse.
        View row = getView(position, null, parent);
        // A click listener on the row would swallow the spinner's own selection.
        return listener != null ? super.getDropDownView(position, row, parent) : row;
    }
}
