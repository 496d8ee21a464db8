/*
 * Builds one row per land for a calendar day, and each row holds a collapsible block for every
 * plant on that land. Each block lists, through a nested ListView backed by
 * CalendarDayDetailHarmListAdapter, the plant's mandatory harms whose start to end range covers
 * the day. Harms are listed only when the day is between today and seven days from today.
 * setListViewHeightBasedOnChildren gives each nested ListView the summed height of its rows, so
 * every harm shows without inner scrolling. Plants are sorted in place by harm count, which
 * reorders the land's own PlantsData list.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandHarmsData;
import hu.zalroro.macrofarm.model.data.PlantData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarDayDetailLandListAdapter extends ArrayAdapter<LandData> {
    private Context context;
    private List<LandData> landDatas ;
    private Date date;
    /**
     * Reassigned on every getView to the plant list of the land being bound, so afterwards it
     * holds the plants of the most recently bound row.
     */
    public ArrayList<PlantData> plantsData;
    private int listViewHeight;
    private SimpleDateFormat sdf;

    /**
     * endDate, startDate and dayCellDate are overwritten for every harm checked and hold values
     * from the last harm processed.
     */
    private Date endDate;
    private Date startDate;
    private Date dayCellDate;

    public CalendarDayDetailLandListAdapter(@NonNull Context contextCaller, int resource, List<LandData> landData, Date date) {
        super(contextCaller, resource, landData);
        this.context = contextCaller;
        this.landDatas = landData;
        this.date = date;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View listItem = inflater.inflate(R.layout.item_calendar_fragment_land_list_view, null);

        if ( listItem != null){
            TextView landName = listItem.findViewById(R.id.calendar_day_detail_land_text_view);

            LandData land = landDatas.get(position);
            plantsData = land.PlantsData;
            landName.setText(land.Farmname);

            LinearLayout linearLayout = listItem.findViewById(R.id.calendar_fragment_day_detail_plants_list_view);

            // A land with no plant list gets an empty body under its name.
            if (plantsData != null){
                // Plants with the most harms come first
                Collections.sort(plantsData, new Comparator<PlantData>() {
                    @Override
                    public int compare(PlantData o1, PlantData o2) {
                        // Integer.compare is available from API 19. Below that every pair compares
                        // equal, and because Collections.sort is stable the original order is
                        // kept.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // A plant with no harms list counts as having none.
                            return -Integer.compare(o1.harms == null ? 0 : o1.harms.size(), o2.harms == null ? 0 : o2.harms.size());
                        }
                        return 0;
                    }
                });


                for ( int i = 0 ; i<plantsData.size(); i++){

                    LinearLayout linerLayout = (LinearLayout) inflater.inflate(R.layout.item_calendar_fragment_day_detail_plants_list_view,null);

                    sdf = new SimpleDateFormat(
                            "yyyy-MM-dd",
                            Locale.getDefault());
                    // The day cell is turned into a yyyy-MM-dd string here, before the local date
                    // below shadows the field, so the time of day can be dropped by parsing it
                    // again.
                    String dayCell = sdf.format(date);

                    if ( linerLayout != null){

                        TextView textView = linerLayout.findViewById(R.id.calendar_day_detail_plant_text_view);
                        ListView listView = linerLayout.findViewById(R.id.item_calendar_fragment_day_detail_plants_list_view_harms_list_view);


                        textView.setText(plantsData.get(i).Plantname + " ("+plantsData.get(i).Planttype+")");

                        final LinearLayout linerlay = linerLayout.findViewById(R.id.item_calendar_fragment_day_detail_plants_list_view_linear_layout);
                        // Each plant block starts collapsed, and a tap anywhere on it shows or
                        // hides its harm list.
                        linerlay.setVisibility(View.GONE);
                        linerLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (linerlay.getVisibility() == View.VISIBLE){
                                    linerlay.setVisibility(View.GONE);
                                }else {
                                    linerlay.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        final List<LandHarmsData> harms = new ArrayList<>();
                        if ( plantsData.get(i).harms != null){
                            for ( int k = 0 ; k < plantsData.get(i).harms.size(); k++){

                                try {

                                    // This local shadows the date field and holds the current
                                    // moment, not the day cell.
                                    Date date = new Date();
                                    String dateToStr = sdf.format(date);
                                    // Formatting and then parsing cuts the time of day, so today
                                    // and the later comparisons work on whole days at midnight.
                                    Date today = sdf.parse(dateToStr);
                                    dayCellDate = sdf.parse(dayCell);

                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(today);
                                    // weeklater is today plus seven days. Because both ends are
                                    // inclusive, if today is day N then days N through N+7
                                    // qualify, which is eight days.
                                    cal.add(Calendar.DAY_OF_MONTH, 7);
                                    String newDate = sdf.format(cal.getTime());
                                    Date weeklater = sdf.parse(newDate);

                                    // A date string that does not start with the yyyy-MM-dd
                                    // pattern throws ParseException, which is printed, and only
                                    // that harm is skipped.
                                    endDate = sdf.parse(plantsData.get(i).harms.get(k).End_date);
                                    startDate = sdf.parse(plantsData.get(i).harms.get(k).Start_date);

                                    // Only mandatory harms active on the day cell within the next week
                                    if (plantsData.get(i).harms.get(k).IsOptional == 0) {
                                        if ((dayCellDate.getTime() >= startDate.getTime()) && (dayCellDate.getTime() <= endDate.getTime() ) &&
                                                (dayCellDate.getTime() <= weeklater.getTime()) && (dayCellDate.getTime() >= today.getTime()) ){
                                            harms.add(plantsData.get(i).harms.get(k));
                                        }
                                    }


                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }

                            // The harm adapter receives dayCellDate, the day cell at midnight, for
                            // its own protection check.
                            listView.setAdapter(new CalendarDayDetailHarmListAdapter(getContext(),0,
                                    harms,
                                    dayCellDate
                            ));
                            // This must run after setAdapter, because it measures the rows of the
                            // adapter just attached.
                            setListViewHeightBasedOnChildren(listView);
                        }
                    }

                    // Inserting at index i keeps the plant blocks in sorted order.
                    linearLayout.addView(linerLayout, i);
                }
            }
        }

        return listItem;
    }

    /**
     * Sets the ListView's height to the sum of its rows' natural heights; for example, three rows
     * of 48 px give 144 px. Each row view must be a LinearLayout, or the cast fails. The total
     * covers row heights only.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            LinearLayout listItem = (LinearLayout) listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports the height
            // it would take with no width limit.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // A fixed height stops the ListView from scrolling on its own and shows every row inside
        // the enclosing list.
        params.height = totalHeight;

        listView.setLayoutParams(params);
    }

}
