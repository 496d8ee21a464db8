/*
 * Fills harm-type spinner rows from a list of HarmTypesList entries, showing each entry's name
 * with morbific and pest icons. getView and getDropDownView carry the same logic, and each
 * inflates a fresh row from the resource layout on every call. In plain mode the icons are chosen
 * by comparing the name with two fixed strings. In group mode they follow harm_type_id, where 1 is
 * morbific and 2 is pest, and the entry named "Mind" shows both.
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
import hu.zalroro.macrofarm.model.data.HarmTypesList;

import java.util.List;

public class HarmTypeListAdapter extends ArrayAdapter<HarmTypesList> {

    private Context context;

    private int resource;

    private List<HarmTypesList> harmTypesList;

    /**
     * Selects which rule picks the icons; it is set once in the constructor.
     */
    private boolean isGroup;

    public HarmTypeListAdapter(@NonNull Context context, int resource, List<HarmTypesList> objects, Boolean isGroup) {
        super(context, resource, objects);

        // The same list is kept here and handed to ArrayAdapter, so positions line up with the
        // adapter's count.
        this.harmTypesList = objects;
        this.context = context;
        this.isGroup = isGroup;
        this.resource = resource;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View row;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // convertView is ignored and a new row is inflated per call, so icon visibility changed on
        // an earlier row never carries over.
        row = inflater.inflate(resource, null);

        if (row != null) {

            if (!isGroup) {

                ((TextView) row.findViewById(R.id.harm_type_spinner_item_text_view)).setText(harmTypesList.get(position).name);

                ImageView iconImage1 = row.findViewById(R.id.harm_type_spinner_item_icon);

                ImageView iconImage2 = row.findViewById(R.id.harm_type_spinner_item_icon2);

                // This is an exact string match. A name matching neither fixed string falls to the
                // last branch and shows both icons.
                if (harmTypesList.get(position).name.equals("Kórokozó")) {

                    iconImage1.setImageResource(R.drawable.mf_ikon_morbific4);

                    iconImage2.setVisibility(View.GONE);

                } else if (harmTypesList.get(position).name.equals("Kártevő")) {

                    // Hiding the first icon leaves the pest icon alone in the second slot.
                    iconImage1.setVisibility(View.GONE);

                    iconImage2.setImageResource(R.drawable.mf_ikon_pest4);

                } else {
                    iconImage1.setImageResource(R.drawable.mf_ikon_morbific4);

                    iconImage2.setImageResource(R.drawable.mf_ikon_pest4);
                }

            } else {

                ((TextView) row.findViewById(R.id.harm_type_spinner_item_text_view)).setText(harmTypesList.get(position).name);

                ImageView iconImage1 = row.findViewById(R.id.harm_type_spinner_item_icon);

                ImageView iconImage2 = row.findViewById(R.id.harm_type_spinner_item_icon2);

                // Group rows start with one icon; only the "Mind" entry shows the second again.
                iconImage2.setVisibility(View.GONE);

                // An id other than 1 or 2 sets no image here, so the row keeps whatever image the
                // layout defines.
                if (harmTypesList.get(position).harm_type_id == 1)
                    iconImage1.setImageResource(R.drawable.mf_ikon_morbific4);


                if (harmTypesList.get(position).harm_type_id == 2)
                    iconImage1.setImageResource(R.drawable.mf_ikon_pest4);

                // This check runs after the id checks, so for an entry named "Mind" it overrides
                // them.
                if (harmTypesList.get(position).name.equals("Mind")) {
                    iconImage2.setVisibility(View.VISIBLE);
                    iconImage1.setImageResource(R.drawable.mf_ikon_morbific4);
                    iconImage2.setImageResource(R.drawable.mf_ikon_pest4);
                }

            }

        }

        return row;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View row;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        row = inflater.inflate(resource, null);

        if (row != null) {

            if (!isGroup) {

                ((TextView) row.findViewById(R.id.harm_type_spinner_item_text_view)).setText(harmTypesList.get(position).name);

                ImageView iconImage1 = row.findViewById(R.id.harm_type_spinner_item_icon);

                ImageView iconImage2 = row.findViewById(R.id.harm_type_spinner_item_icon2);

                if (harmTypesList.get(position).name.equals("Kórokozó")) {

                    iconImage1.setImageResource(R.drawable.mf_ikon_morbific4);

                    iconImage2.setVisibility(View.GONE);

                } else if (harmTypesList.get(position).name.equals("Kártevő")) {

                    iconImage1.setVisibility(View.GONE);

                    iconImage2.setImageResource(R.drawable.mf_ikon_pest4);

                } else {
                    iconImage1.setImageResource(R.drawable.mf_ikon_morbific4);

                    iconImage2.setImageResource(R.drawable.mf_ikon_pest4);
                }

            } else {

                ((TextView) row.findViewById(R.id.harm_type_spinner_item_text_view)).setText(harmTypesList.get(position).name);

                ImageView iconImage1 = row.findViewById(R.id.harm_type_spinner_item_icon);

               // In group mode only the first icon shows unless the entry is "Mind", matching the
               // closed spinner row.
               ImageView iconImage2 = row.findViewById(R.id.harm_type_spinner_item_icon2);

                iconImage2.setVisibility(View.GONE);

                if (harmTypesList.get(position).harm_type_id == 1)
                    iconImage1.setImageResource(R.drawable.mf_ikon_morbific4);


                if (harmTypesList.get(position).harm_type_id == 2)
                    iconImage1.setImageResource(R.drawable.mf_ikon_pest4);

                if (harmTypesList.get(position).name.equals("Mind")) {
                    iconImage2.setVisibility(View.VISIBLE);
                    iconImage1.setImageResource(R.drawable.mf_ikon_morbific4);
                    iconImage2.setImageResource(R.drawable.mf_ikon_pest4);
                }

            }

        }

        return row;
    }
}
