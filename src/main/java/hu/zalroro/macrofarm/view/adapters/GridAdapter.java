/*
 * Renders one calendar grid cell for each DayCell, showing the day number and two harm icons for
 * the day, one for bugs and one for mushrooms. getView builds every cell from scratch. Days from
 * today through six days ahead show the highest forecast icon level found across every land, plant
 * and harm; daybetween picks that level and getIdentifierForTableIcon maps it to a drawable. All
 * other days show a protected icon only when isProtected finds a protection period covering the
 * day. getView also sets the date formatter that isProtected parses with, and it reads selection
 * state from MainActivity and hands views back to the CalendarFragment.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandHarmsData;
import hu.zalroro.macrofarm.model.data.PlantData;
import hu.zalroro.macrofarm.model.data.SprayingWS;
import hu.zalroro.macrofarm.view.DayCell;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.CalendarFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GridAdapter extends BaseAdapter {

    /**
     * One entry per grid position. getCount returns its length and getView indexes it directly, so
     * a position must stay below dayCells.length.
     */
    private final DayCell[] dayCells;

    private Context context;

    private LayoutInflater inflater;

    private int counter;

    private List<LandData> landDataInGridAdapter;

    private List<LandHarmsData> landBugDataInGridAdapter;

    private ArrayList<LandHarmsData> landMushroomDataInGridAdapter;

    private ArrayList<LandHarmsData> sprayedLandHarmData;

    private ArrayList<LandHarmsData> sprayedLandHarmDataNeeded;

    private Date startDate, endDate;

    private Date dayCellDate;

    private int cellWidth;

    private int cellHeight;

    private LinearLayout cell;

    private ImageView bugsImageView, mashroomsImageView;

    private TextView textView, dayDetailTextView;

    /**
     * Created anew in each getView call and read by isProtected. Before the first getView it is
     * null; the resulting NullPointerException is caught inside isProtected, which then returns
     * false.
     */
    private SimpleDateFormat sdf;

    private Date calendarIntervalEndDate, sprayingStartDate, sprayingEndDate;

    private boolean isBugProtected, isMushroomProtected;

    private String dayCellStringDate;

    public View sView;

    private CalendarFragment mFragment;

    private List<SprayingWS> sprayingInGridAdapter;

    private List<PlantData> plantDataInGridAdapter;


    public GridAdapter(Context context, CalendarFragment fragment, DayCell[] dayCells, int cellWidth, int cellHeight,
                       int counter) {
        this.dayCells = dayCells;
        this.context = context;
        this.counter = counter;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.mFragment = fragment;
    }

    @Override
    public int getCount() {
        return dayCells.length;
    }

    /**
     * The grid never looks items up by position or id, because getView reads cell data straight
     * from dayCells.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored. Each cell is therefore
        // rebuilt from dayCells alone, which is why getChildView can pass null.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Date fragmentDate;

        Calendar cal = Calendar.getInstance();

        // Both flags start true, but only the else branch reads them, and that branch sets them to
        // false before scanning.
        isBugProtected = true;

        isMushroomProtected = true;

        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        landBugDataInGridAdapter = new ArrayList<>();

        landMushroomDataInGridAdapter = new ArrayList<>();

        // fragmentDate is the current moment; the comparisons below trim it to midnight.
        fragmentDate = Calendar.getInstance().getTime();

        cal.setTime(fragmentDate);

        // The forecast window is today plus six days, seven days in all. A cell three days ahead
        // falls inside it; a cell seven days ahead does not.
        cal.add(Calendar.DATE, 6);

        calendarIntervalEndDate = cal.getTime();

        View v = inflater.inflate(R.layout.item_cell, null);

        if (v != null) {
            cell = v.findViewById(R.id.calendar_cell);
            textView = v.findViewById(R.id.item_cell_text_view);
            textView.setText(String.valueOf(dayCells[position].getDate().getDate()));
            // The cast assumes the fragment is attached to a MainActivity, whose mMediumFont sets
            // the text size.
            textView.setTextSize(((MainActivity) mFragment.getActivity()).mMediumFont);
            textView.setTextColor(dayCells[position].getColor());
            bugsImageView = v.findViewById(R.id.cell_bugs_image);
            mashroomsImageView = v.findViewById(R.id.cell_mushrooms_image);

            cell.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));

            // Comparing trimmed times marks today's cell whatever the current hour is.
            if (trim(dayCells[position].getDate()).getTime() == trim(fragmentDate).getTime()) {
                cell.setBackgroundResource(R.drawable.calendar_cell_currnet_day_background);
            }
            dayCellDate = dayCells[position].getDate();
            // Days from today to six days ahead show the highest predicted harm icon per harm type
            if (trim(dayCellDate).getTime() >= trim(fragmentDate).getTime() &&
                    trim(dayCellDate).getTime() <= trim(calendarIntervalEndDate).getTime()) {

                landDataInGridAdapter = new ArrayList<>(dayCells[position].getLandData());
                // -1 means no forecast level has been found yet; getIdentifierForTableIcon maps it
                // to 0, which clears the image.
                int mashroomIconIdentifier = -1;
                int bugIconIdentifier = -1;
                for (int i = 0; i < landDataInGridAdapter.size(); i++) {
                    for (int j = 0; j < landDataInGridAdapter.get(i).PlantsData.size(); j++) {
                        for(int k = 0; k< landDataInGridAdapter.get(i).PlantsData.get(j).harms.size(); k++){
                            // The icon list is read at the index daybetween returns, the cell's
                            // day offset from today, so the list needs an entry for that offset.
                            if(landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).harmIconIndex.size()>0){


                                // Harmtype 1 feeds the mushroom icon and every other type feeds
                                // the bug icon. Each identifier keeps the highest level seen, so
                                // levels 2 and 4 on two plants give 4.
                                if (landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).Harmtype == 1) {
                                    if (mashroomIconIdentifier < landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).harmIconIndex
                                            .get(daybetween(dayCellDate, landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).harmIconIndex.size()))) {
                                        mashroomIconIdentifier = landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).harmIconIndex
                                                .get(daybetween(dayCellDate, landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).harmIconIndex.size()));
                                    }
                                } else {
                                    if (bugIconIdentifier < landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).harmIconIndex
                                            .get(daybetween(dayCellDate, landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).harmIconIndex.size()))) {
                                        bugIconIdentifier = landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).harmIconIndex
                                                .get(daybetween(dayCellDate,  landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).harmIconIndex.size()));
                                    }
                                }
                            }else {
                                // A harm with an empty icon list sets both identifiers to 3,
                                // replacing any higher level found earlier. A later harm can still
                                // raise them above 3.
                                bugIconIdentifier = 3;
                                mashroomIconIdentifier = 3;
                            }
                        }
                    }
                }

                // With no lands, plants or harms both identifiers stay -1 and both icons are
                // cleared.
                bugsImageView.setImageResource(getIdentifierForTableIcon(true, bugIconIdentifier));
                mashroomsImageView.setImageResource(getIdentifierForTableIcon(false, mashroomIconIdentifier));

            } else {
                // Other days only show whether a protection period covers the day
                landDataInGridAdapter = new ArrayList<>(dayCells[position].getLandData());
                isMushroomProtected = false;
                isBugProtected = false;
                for (int i = 0; i < landDataInGridAdapter.size(); i++) {
                    for (int j = 0; j < landDataInGridAdapter.get(i).PlantsData.size(); j++) {
                        // Inactive but protected harms count only for Harmtype 2 (bugs) and 1
                        // (mushrooms); other types are ignored here.
                        for (LandHarmsData inactiveHarmData : landDataInGridAdapter.get(i).PlantsData.get(j).inactiveButProtectedHarms) {
                            if (isProtected(inactiveHarmData.protectionStartDate, inactiveHarmData.protectionEndDate, dayCellDate)) {
                                if (inactiveHarmData.Harmtype == 2) {
                                    isBugProtected = true;
                                } else if (inactiveHarmData.Harmtype == 1) {
                                    isMushroomProtected = true;
                                }
                            }

                        }
                    for(int k = 0; k< landDataInGridAdapter.get(i).PlantsData.get(j).harms.size(); k++){


                                String startDate;
                                startDate =landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).protectionStartDate;
                                String endDate;
                                endDate =landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).protectionEndDate;
                                // Active harms need both dates set. Here Harmtype 2 marks bugs and
                                // any other type marks mushrooms, unlike the inactive loop above.
                                if(endDate != null && startDate != null){
                                    if(landDataInGridAdapter.get(i).PlantsData.get(j).harms.get(k).Harmtype ==2){
                                        if (isProtected(startDate,endDate,dayCellDate)){
                                            isBugProtected = true;
                                        }
                                    }else {
                                        if(isProtected(startDate,endDate,dayCellDate)){
                                            isMushroomProtected = true;
                                        }
                                    }
                                }



                        }
                    }
                }

                if(isBugProtected){
                    bugsImageView.setImageResource(R.drawable.mf_ikon_protected);
                }else {
                    // Resource id 0 clears the icon, so unprotected days show nothing.
                    bugsImageView.setImageResource(0);
                }

                if(isMushroomProtected){
                    mashroomsImageView.setImageResource(R.drawable.mf_ikon_protected);
                }else {
                    mashroomsImageView.setImageResource(0);
                }

            }

            // The selected position gets the selected background, which overrides the today
            // background set above. The view is handed to the fragment as selectedCellView.
            if (((MainActivity) mFragment.getActivity()).selectedCalendarItem == position) {

                v.setBackgroundResource(R.drawable.calendar_cell_selected_day_background);

                // viewToday is updated only when today's cell is also the selected one. This check
                // compares the day, month and year fields rather than trimmed times.
                if (dayCells[position].getDate().getDate() == fragmentDate.getDate() &&
                        dayCells[position].getDate().getMonth() == fragmentDate.getMonth() &&
                        dayCells[position].getDate().getYear() == fragmentDate.getYear()) {
                    mFragment.viewToday = v;
                }
                mFragment.selectedCellView = v;

            }
            // The listener captures position so the fragment learns which cell was tapped.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mFragment.itemSelect(v, position);

                }
            });

        }

        return v;
    }

    // Number of whole days between today and the given date
    public int daybetween(Date idopont, int idx) {

        Calendar idopontfordulas = Calendar.getInstance();

        idopontfordulas.setTime(idopont);
        idopontfordulas = MacroTasks.trim(idopontfordulas, true);
        Calendar today = Calendar.getInstance();
        today = MacroTasks.trim(today, false);
        // Both calendars are normalised by MacroTasks.trim before subtracting. The millisecond
        // difference is divided by 86,400,000 and truncated toward zero, so a date before today
        // gives a negative count.
        long miliseconds = idopontfordulas.getTime().getTime() - today.getTime().getTime();
        int days = (int) (miliseconds / (24 * 60 * 60 * 1000));
        return days;
    }

    /**
     * Cuts a date to midnight in the default time zone, so two times on the same day compare
     * equal.
     */
    public Date trim(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        return cal.getTime();
    }

    /**
     * Builds a fresh cell outside the grid's own view handling. It also runs getView's side
     * effects, so a selected position updates the fragment's selectedCellView and possibly
     * viewToday.
     */
    public View getChildView(int position) {

        return getView(position, null, null);

    }


    /**
     * Maps an icon level to a drawable. -1 gives 0 (no image); 2, 3 and 4 give the numbered pest
     * or morbific icon for the chosen kind; every other value, such as 0, 1 or 5, gives the
     * protected icon.
     */
    public int getIdentifierForTableIcon(Boolean isBug, int index) {

        if (index == -1) {
            return 0;
        } else if (index == 2) {
            if (isBug) {
                return R.drawable.mf_ikon_pest2;
            } else {
                return R.drawable.mf_ikon_morbific2;
            }
        } else if (index == 3) {
            if (isBug) {
                return R.drawable.mf_ikon_pest3;
            } else {
                return R.drawable.mf_ikon_morbific3;
            }
        } else if (index == 4) {
            if (isBug) {
                return R.drawable.mf_ikon_pest4;
            } else {
                return R.drawable.mf_ikon_morbific4;
            }
        } else {
            return R.drawable.mf_ikon_protected;

        }

    }

    /**
     * Both ends are inclusive. The strings are parsed as yyyy-MM-dd to local midnight using sdf,
     * so getView must have run first, and the cell's date is cut to midnight too.
     */
    private boolean isProtected(String start, String end, Date calendarDate) {
        Date protectionStartDate = null;
        Date protectionEndDate = null;
        try {
            protectionStartDate = sdf.parse(start);
            protectionEndDate = sdf.parse(end);

        } catch (Exception e) {
            e.printStackTrace();
            // A missing or unreadable date gives no protection period.
            return false;
        }
        // A period that ends on the cell's own day still counts, because the end parses to
        // midnight and the cell date is trimmed to the same midnight.
        if (protectionStartDate.getTime() <= trim(calendarDate).getTime() && trim(calendarDate).getTime() <= protectionEndDate.getTime()) {
            return true;
        } else {
            return false;
        }

    }


}
