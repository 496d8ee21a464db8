/*
 * Lists the harms for one calendar day and marks each one as protected when the day falls inside
 * its protection start and end dates. A protected row shows the protected icon, colours the name
 * and end date, and displays the end date. Harmtype 1 uses textColor and any other type uses
 * red_text_color. An unprotected row, or one missing either date, shows the type's own icon and
 * leaves the end date blank. Dates are parsed as yyyy-MM-dd into fields that each getView call
 * overwrites.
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
import hu.zalroro.macrofarm.model.data.LandHarmsData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarDayDetailHarmListAdapter extends ArrayAdapter<LandHarmsData> {
    private Context context;
    private List<LandHarmsData> landHarmsArrayList;
    /**
     * startDate and endDate act as scratch values for the row being bound; they are only
     * meaningful within the getView call that set them.
     */
    private Date endDate;
    private Date startDate;
    private Date dayCellDate;


    public CalendarDayDetailHarmListAdapter(@NonNull Context contextCaller, int resource, List<LandHarmsData> landHarms, Date date)  {
        super(contextCaller, resource, landHarms);
        this.context = contextCaller;
        this.landHarmsArrayList = landHarms;
        // dayCellDate must not be null, because getView compares it whenever a harm has both
        // protection dates.
        this.dayCellDate = date;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View listItem = inflater.inflate(R.layout.item_calendar_harm_list_view, null);

        if ( listItem != null){
            ImageView imageView = listItem.findViewById(R.id.calendar_harm_item_image_view);
            TextView harmname = listItem.findViewById(R.id.calendar_harm_item_text_view);
            TextView endDateText = listItem.findViewById(R.id.calendar_harm_end_date_item_text_view);
            // Parsing with this pattern gives midnight in the default time zone, and the day
            // checks below rely on that.
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat(
                            "yyyy-MM-dd",
                            Locale.getDefault());


            try {
                // Both dates are parsed only when both strings are present; the branches below
                // test the same condition before using them.
                if (landHarmsArrayList.get(position).protectionStartDate != null && landHarmsArrayList.get(position).protectionEndDate != null) {
                    startDate = dateFormat.parse(landHarmsArrayList.get(position).protectionStartDate);
                    this.endDate = dateFormat.parse(landHarmsArrayList.get(position).protectionEndDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (landHarmsArrayList.get(position).Harmtype == 1){

                if (landHarmsArrayList.get(position).protectionStartDate != null && landHarmsArrayList.get(position).protectionEndDate != null){

                    // Both ends are inclusive and compared in raw milliseconds, so the day counts
                    // only if dayCellDate is also at midnight. CalendarDayDetailLandListAdapter
                    // passes a value parsed from the same pattern, which is at midnight.
                    if (dayCellDate.getTime() >= startDate.getTime()  &&  dayCellDate.getTime() <= this.endDate.getTime() ){
                        imageView.setImageResource(R.drawable.mf_ikon_protected);
                        // Colours are set only in the protected branch. Rows are always freshly
                        // inflated, so an unprotected row keeps the layout's default colour and
                        // never inherits one from a previous row.
                        harmname.setTextColor(getContext().getResources().getColor(R.color.textColor));
                        endDateText.setTextColor(getContext().getResources().getColor(R.color.textColor));
                        endDateText.setText("" + landHarmsArrayList.get(position).protectionEndDate );
                    }else {
                        imageView.setImageResource(R.drawable.mf_ikon_morbific4);
                        endDateText.setText("");
                    }

                }else {
                    imageView.setImageResource(R.drawable.mf_ikon_morbific4);
                    endDateText.setText("");
                }

            }else {

                if (landHarmsArrayList.get(position).protectionStartDate != null && landHarmsArrayList.get(position).protectionEndDate != null){
                    if (dayCellDate.getTime() >= startDate.getTime()  &&  dayCellDate.getTime() <= this.endDate.getTime()){
                        imageView.setImageResource(R.drawable.mf_ikon_protected);
                        harmname.setTextColor(getContext().getResources().getColor(R.color.red_text_color));
                        endDateText.setTextColor(getContext().getResources().getColor(R.color.red_text_color));
                        endDateText.setText("" + landHarmsArrayList.get(position).protectionEndDate );
                    }else {
                        // Non-1 types fall back to the pest icon, mirroring the morbific icon used
                        // for type 1.
                        imageView.setImageResource(R.drawable.mf_ikon_pest4);
                        endDateText.setText("");
                    }

                }else {
                    imageView.setImageResource(R.drawable.mf_ikon_pest4);
                    endDateText.setText("");
                }
            }

            // A null HarmName is shown as the text "null".
            harmname.setText("" + landHarmsArrayList.get(position).HarmName);
        }

        return listItem;
    }


}
