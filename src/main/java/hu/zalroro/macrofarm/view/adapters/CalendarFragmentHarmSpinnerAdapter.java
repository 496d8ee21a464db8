package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.LandHarmsData;

import java.util.List;

/**
 * Spinner of harms by HarmName, with the pest icon for Harmtype 2 and the pathogen icon for 1.
 * The listener comes through setListener; a tap on a drop-down row goes to it.
 */
public class CalendarFragmentHarmSpinnerAdapter extends SpinnerClickAdapter {

    private Context context;
    private int resource;
    private List<LandHarmsData> harms;

    public CalendarFragmentHarmSpinnerAdapter(Context context, int resource, List<LandHarmsData> harms) {
        super(context, resource, null);
        this.context = context;
        this.resource = resource;
        this.harms = harms;
    }

    public void setListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return harms.size();
    }

    @Override
    public Object getItem(int position) {
        return harms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(resource, parent, false);
        LandHarmsData harm = harms.get(position);
        ((TextView) row.findViewById(R.id.item_calendar_spinner_text_view)).setText(harm.HarmName);
        ImageView icon = row.findViewById(R.id.item_calendar_spinner_icon);
        // The placeholder (Harmtype -1) has no icon.
        if (harm.Harmtype == 2)
            icon.setImageResource(R.drawable.mf_ikon_pest4);
        else if (harm.Harmtype == 1)
            icon.setImageResource(R.drawable.mf_ikon_morbific4);
        else
            icon.setVisibility(View.GONE);
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = getView(position, null, parent);
        // A click listener on the row would swallow the spinner's own selection.
        return listener != null ? super.getDropDownView(position, row, parent) : row;
    }
}
