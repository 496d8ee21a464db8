/*
 * Turns a list of land name strings into rows whose text, when tapped, makes MainActivity open the
 * details of that land. Each row is inflated anew on every getView call, and convertView is never
 * reused.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.util.ArrayList;

public class AlertAndGroundworkAdapter extends ArrayAdapter<String> {
    private MainActivity context;
    private ArrayList<String> lands;


    /**
     * lands is the same list object that backs the ArrayAdapter, so changes made through add or
     * clear are also seen by getView and the click handler.
     */
    public AlertAndGroundworkAdapter(@NonNull MainActivity callerContext, int resource, ArrayList<String> listOfLands) {
        super(callerContext, resource, listOfLands);
        this.context = callerContext;
        this.lands = listOfLands;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {


        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View listItem = inflater.inflate(R.layout.item_alert_and_groundwork_list_view, null);

        if ( listItem != null){
            TextView textView = listItem.findViewById(R.id.alerts_and_groundwork_text_view);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured when the row is built, while lands.get(position) is
                    // read when the tap happens.
                    context.changeFragmentToLandDetails(lands.get(position));
                }
            });
            // The empty-string concatenation shows a null entry as the text "null" instead of
            // throwing.
            textView.setText("" + lands.get(position));

        }



        return listItem;
    }
}
