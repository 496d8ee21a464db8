/*
 * Builds a two-part forecast table for one land: a fixed left column of row titles and a
 * horizontally scrolling grid with one column per hourly record (24-hour view) or per weekly
 * record (7-day view). onCreateView finds the land in MyLandFragment.LAND_LIST. findViews derives
 * the square cell size mHeighz from the display and binds the layouts. The day spinner's listener
 * then rebuilds everything on each selection. A rebuild first fills weatherData and the date row,
 * then writes warning icons and messages into the forecast records, and then calls makeExpList
 * once per row group ("Időjárás", "Kártevők", "Kórokozók", "Talajmunka", "Permetezés"). Each
 * title-side view gets a grid-side twin of equal height, and the title column's scroll view
 * follows the grid's, so titles stay beside their rows.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.AdCount;
import hu.zalroro.macrofarm.model.data.AdData;
import hu.zalroro.macrofarm.model.data.IdentifiersData;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandHarmsData;
import hu.zalroro.macrofarm.model.data.ListData;
import hu.zalroro.macrofarm.model.data.PlantData;
import hu.zalroro.macrofarm.model.data.WeekWeatherData;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Fragment that casts getActivity() to MainActivity and uses its resources, scale, fonts, ad lists
 * and popup helpers throughout. The cast in onCreateView throws under any other activity.
 */
public class MyLandDetailFragment extends Fragment {
    private MyLandFragment.OnFragmentInteractionListener mListener;
    private HorizontalScrollView mTableHorizontalScroll;
    private ScrollView mTableVerticalScroll, mTitlesVerticalScroll;
    /**
     * Helper that turns numeric indexes into cloud images and texts, harm icons and popup
     * messages; onCreateView creates a new one each time.
     */
    IdentifiersData identifiersData;
    private LinearLayout mTitlesLayout, mTableLayout, mDaysLayout;
    private Spinner mDaySpinner;
    /**
     * Records of the 7-day view, taken from mLand.mWeekWeather on each 7-day build;
     * setMorbicIcons7Days writes warning icons and messages into them.
     */
    public List<WeekWeatherData> mWeekWeather;
    /**
     * Plant-name filter from the "plantName" argument, where the empty string means all plants.
     * The harm methods and makeExpList call equals on it, so it must be non-null by the time the
     * spinner fires.
     */
    public String mSelectedPlant;
    private LandData mLand;
    /**
     * Rows of the weather table, one ListData per title with one value per column.
     * setWeatherData24h replaces the list, while the 7-day path clears it before
     * setWeatherData7Days appends.
     */
    private ArrayList<ListData> weatherData = new ArrayList<>();
    /**
     * Side of one square table cell in pixels; mHeighz/6, /4, /3 and /2 size the smaller parts.
     * findViews replaces the initial 100 with a fifth of the display height when m.isVertical is
     * false, otherwise a fifth of the width.
     */
    private int mHeighz = 100, mWidth = 0;
    /**
     * Name of a plant whose harm rows open expanded on the first build. makeExpList empties it
     * after the first match, and while it is non-empty the weather group starts collapsed.
     */
    private String mFocus = "";
    /**
     * Full-width plant headers and the weather toggle bar; the horizontal scroll listener sets
     * their left padding to the scroll offset. The spinner listener starts a new list for every
     * rebuild.
     */
    private ArrayList<FrameLayout> mScrollingTexts = new ArrayList<>();
    /**
     * Host activity, set in onCreateView. Local loop variables named m in onCreateView and
     * setBugIcons24h shadow it, which is why this.m is written there.
     */
    private MainActivity m = null;
    /**
     * Harm rows of the focused plant, set by makeExpList; the 7-day build asks its parent to bring
     * this view on screen.
     */
    View targetView = null;
    /**
     * Column from which the 24-hour view switches from a harm's first icon index to its second. It
     * is reset to 0 on each spinner change and set by setWeatherData24h, so that method must run
     * before the icon methods and makeExpList. In the icon methods 0 means every column keeps the
     * first index.
     */
    int columnWhenDayChange = 0;

    /**
     * Resolves the land id and copies the filter and focus arguments. It then finds the land and
     * either wires up the views and spinner and returns the inflated view, or toasts, swaps to
     * MyLandFragment and returns null. The null path is taken when the land list is empty or the
     * land lacks hourly or weekly weather.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_myland_detail, container, false);
        // Shows the activity's progress bar; every return path below hides it again.
        m.ProgressBar(true);
        identifiersData = new IdentifiersData();
        int Id;
        // A stored m.lastLand other than -1 overrides the "id" argument. The chosen id is written
        // back, so later creations reuse it while it is not -1.
        if (m.lastLand == -1) {
            Id = getArguments().getInt("id");
        } else {
            Id = m.lastLand;
        }
        m.lastLand = Id;
        mSelectedPlant = getArguments().getString("plantName");
        mFocus = getArguments().getString("focus");
        // Linear search over the shared land list; with duplicate Landid values the last match
        // wins.
        if (MyLandFragment.LAND_LIST != null && MyLandFragment.LAND_LIST.size() > 0) {
            for (int j = 0; j < MyLandFragment.LAND_LIST.size(); j++) {
                if (MyLandFragment.LAND_LIST.get(j).Landid == Id) {
                    mLand = MyLandFragment.LAND_LIST.get(j);
                }
            }
            // The loop variable m shadows the activity field, hence this.m inside. If the filtered
            // plant has an empty harms list, the filter is dropped with a toast and the table
            // shows all plants.
            for (int m = 0; m < mLand.PlantsData.size(); m++) {
                if (mLand.PlantsData.get(m).Plantname.equals(mSelectedPlant)) {
                    if (mLand.PlantsData.get(m).harms.size() == 0) {
                        this.m.toastUp("A szűrt növénynek nincs aktív kártevője / kórokozója");
                        mSelectedPlant = "";
                    }
                }
            }

            // findViews must run before setDaySpinner, since it sets mHeighz and binds the layouts
            // the spinner listener fills.
            findViews(view);
            // Both the hourly and the weekly lists must be non-empty, even though each view uses
            // only one of them.
            if (mLand.TudayWeather.size() > 0 && mLand.WeekWeatherRecords.size() > 0) {
                setDaySpinner();
                this.m.ProgressBar(false);
                // Starts the grid 20 px scrolled to the right.
                mTableHorizontalScroll.setScrollX(20);

                return view;
            } else {
                this.m.toastUp("Nincs megjeleníthető adat");
                this.m.ProgressBar(false);
                // Returning null leaves this fragment without a view while changeFragment replaces
                // it with the land list.
                this.m.changeFragment(new MyLandFragment(), null, this.m.getString(R.string.my_land_fragment));
                return null;
            }
        } else {
            this.m.toastUp("Nincs megjeleníthető adat");
            this.m.ProgressBar(false);
            this.m.changeFragment(new MyLandFragment(), null, this.m.getString(R.string.my_land_fragment));
            return null;
        }
    }

    /**
     * Attaches the listener that rebuilds the title column, date row and grid for the chosen view
     * (position 0 is the 24-hour view, any other position the 7-day view). It then selects the
     * "spinnerItem" argument so that the build runs for it.
     */
    public void setDaySpinner() {

        // Formats a time as month name, day, weekday name and 24-hour hour joined by '-', in
        // Hungarian and GMT+2. split("-") therefore yields [month, day, weekday, hour], and every
        // date cell and hour comparison below relies on that order.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM-dd-EEEE-HH", new Locale("hu"));
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+2"));
        // Row titles of the 7-day table. Their order matters: setWeatherData7Days maps names[0] to
        // names[7] to fields and anything after them to SMI1, and makeWeatherTable draws index 0
        // as the image row.
        final String[] weatherDatas = {"FELHŐKÉP", "℃ MAX", "℃ MIN", "CSAPADÉK MM",
                "CSAPADÉK VALÓSZÍNŰSÉG %", "PÁRATARTALOM %", "SZÉLSEBESSÉG KM/H", "TALAJHŐMÉRSÉKLET ℃ MIN","TALAJNEDVESSÉG %"};
        // Row titles of the 24-hour table. It has a single temperature row instead of max and min,
        // so it holds eight titles and index 7 falls into the SMI1 branch.
        final String[] todayWeatherDatas = {"FELHŐKÉP", "HŐMÉRSÉKLET ℃", "CSAPADÉK MM",
                "CSAPADÉK VALÓSZÍNŰSÉG %", "PÁRATARTALOM %", "SZÉLSEBESSÉG KM/H", "TALAJHŐMÉRSÉKLET ℃ MIN","TALAJNEDVESSÉG %"};

        mDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A rebuild starts from empty layouts. The icon methods depend on
                // columnWhenDayChange staying 0 until setWeatherData24h sets it.
                mTableLayout.removeAllViews();
                mDaysLayout.removeAllViews();
                mTitlesLayout.removeAllViews();
                columnWhenDayChange=0;

                // Transparent spacer at the start of the date row, 8 dp narrower than the
                // 2*mHeighz title cells. The first date cell is widened by the same 8 dp, so
                // spacer plus first cell total 3*mHeighz, matching the grid's empty lead cell plus
                // one column. With mHeighz 216 and mScale 3 the spacer is 432 - 24 = 408 px.
                LinearLayout grayBack = new LinearLayout(m);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mHeighz * 2 - ((int) (8 * m.mScale + 0.5f)), mHeighz);

                grayBack.setLayoutParams(layoutParams);
                grayBack.setBackgroundResource(R.color.transparent);

                mDaysLayout.addView(grayBack);

                mScrollingTexts = new ArrayList<>();
                // Stores the selection in a static field on MyLandFragment.
                MyLandFragment.DAY_SPINNER_ITEM = i;
                //24 órás nézet esetén
                if (i == 0) {
                    // Current hour in GMT+2. The loop picks the last hourly record whose hour is
                    // one less, e.g. the record for hour 13 at 14:xx. At hour 00 no record matches
                    // -1, so j stays 0 and the table starts at the first record.
                    String[] date = simpleDateFormat.format(Calendar.getInstance().getTime()).split("-");

                    int j = 0;
                    for (int k = 0; k < mLand.TudayWeather.size(); k++) {
                        // ValTime holds seconds, so it is multiplied by 1000 before formatting.
                        String da[] = simpleDateFormat.format(mLand.TudayWeather.get(k).ValTime * 1000L).split("-");

                        if (Integer.parseInt(date[3]) - 1 == Integer.parseInt(da[3])) {

                            j = k;
                        }
                    }
                    // Must run before the icon methods: it fills weatherData, adds the date cells
                    // and sets columnWhenDayChange.
                    setWeatherData24h(j, todayWeatherDatas, simpleDateFormat);
                    // Child 0 is the spacer, child 1 the first separator and child 2 the first
                    // date cell, which is widened by 8 dp to pair with the narrower spacer.
                    mDaysLayout.getChildAt(2).setLayoutParams(new LinearLayout.LayoutParams(mHeighz + ((int) (8 * m.mScale + 0.5f)),mHeighz));
                    // Columns from index j onward. The list holds the same record objects as
                    // mLand.TudayWeather, so the icon methods write their warnings into the land's
                    // own records.
                    List<WeekWeatherData> tomorrowWeather = new ArrayList<>();
                    for (int k = j; k < mLand.TudayWeather.size(); k++) {
                        tomorrowWeather.add(mLand.TudayWeather.get(k));
                    }
                    makeExpList(mTableLayout, null, "", weatherData, tomorrowWeather.size(),
                            "Időjárás", false, tomorrowWeather);
                    // The pest group is added only when the icon count is positive, i.e. some
                    // type-2 harm exists for all plants or the filtered one. The call also fills
                    // bugWarning and bugMessage for every column before makeExpList reads them.
                    if (setBugIcons24h(0, tomorrowWeather) > 0) {

                        // setHarmList reads the per-plant pestHarms and morbicHarms lists as they
                        // stand; setMorbicIcons7Days is the only method here that rebuilds them.
                        makeExpList(mTableLayout, setHarmList(2), "", null,
                                tomorrowWeather.size(),
                                "Kártevők", true, tomorrowWeather);

                    }
                    if (setMorbicIcons24h(0, tomorrowWeather) > 0) {
                        makeExpList(mTableLayout, setHarmList(1), "", null,
                                tomorrowWeather.size(), "Kórokozók",
                                false, tomorrowWeather);
                    }
                    // Ground work and spraying rows are always added and have no expandable part.
                    makeExpList(mTableLayout, null, "groundWork", null, tomorrowWeather.size(),
                            "Talajmunka", false, tomorrowWeather);
                    makeExpList(mTableLayout, null, "spraying", null, tomorrowWeather.size(), "Permetezés",
                            false, tomorrowWeather);


                } else {
                    // Same guard as onCreateView; the 7-day data itself comes from
                    // mLand.mWeekWeather.
                    if (mLand.TudayWeather.size() > 0 && mLand.WeekWeatherRecords.size() > 0) {
                        // setWeatherData7Days appends, so the list is cleared first.
                        weatherData = new ArrayList<>();
                        mWeekWeather = mLand.mWeekWeather;

                        setWeatherData7Days(mWeekWeather, weatherDatas, simpleDateFormat);
                        makeExpList(mTableLayout, null, "", weatherData, mWeekWeather.size(), "Időjárás", false, mWeekWeather);


                        // Each call, with type 2 for pests or 1 for pathogens, sets the per-column
                        // warnings and rebuilds the per-plant harm lists. setHarmList reads those
                        // lists, so this call must come first.
                        if (setMorbicIcons7Days(0, 2) > 0) {
                            ArrayList<PlantData> data = setHarmList(2);
                            makeExpList(mTableLayout, data, "", null,
                                    mWeekWeather.size(), "Kártevők", true, mWeekWeather);
                        }
                        if (setMorbicIcons7Days(0, 1) > 0) {
                            ArrayList<PlantData> data = setHarmList(1);
                            makeExpList(mTableLayout, data, "", null, mWeekWeather.size(), "Kórokozók", false, mWeekWeather);
                        }


                        makeExpList(mTableLayout, null, "groundWork", null, mWeekWeather.size(), "Talajmunka", false, mWeekWeather);
                        makeExpList(mTableLayout, null, "spraying", null, mWeekWeather.size(), "Permetezés", false, mWeekWeather);

                        // makeExpList sets targetView when a plant matches mFocus, and
                        // requestChildFocus asks the enclosing scroll view to bring those rows on
                        // screen. Without a target, the title column is resynced to the grid's
                        // current vertical offset.
                        if (targetView != null) {

                            targetView.getParent().requestChildFocus(targetView, targetView);

                        } else {
                            mTitlesVerticalScroll.smoothScrollTo(mTableVerticalScroll.getScrollX(), mTableVerticalScroll.getScrollY());
                        }
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Setting the selection after the listener is attached makes the listener build the table
        // for the "spinnerItem" argument, which Bundle.getInt reads as 0 when absent.
        mDaySpinner.setSelection(getArguments().getInt("spinnerItem"));

    }
/**
 * For each column j, walks the type-1 harms of all plants, or only those of the plant named by
 * mSelectedPlant. It writes morbicMessage and morbicWarning from a harm's icon index into that
 * column's record, using harmIconIndex[1] from columnWhenDayChange on (when it is non-zero) and
 * [0] before. An entry replaces the column's values when its index is at least the one last kept
 * or the last kept is 1; index 0 swaps in mf_ikon_protected. For indices 2, 1, 3: 2 kept, 1
 * skipped, 3 kept. For 1, 0: both kept, so 0 wins. Returns ret plus the number of replacements.
 */
public int setMorbicIcons24h(int ret,List<WeekWeatherData> tomorrowWeather){
    for(int j=0;j<tomorrowWeather.size();j++) {
        // Empty filter: max is shared by all plants of the column, so the kept value is compared
        // across the whole land.
        if (mSelectedPlant.equals("")) {
            int max = 0;
            for (int i = 0; i < mLand.PlantsData.size(); i++) {
                for (int k = 0; k < mLand.PlantsData.get(i).harms.size(); k++) {
                    if (mLand.PlantsData.get(i).harms.get(k).Harmtype == 1) {
                        int a = mLand.PlantsData.get(i).harms.get(k).harmIconIndex.get(0);
                        // A zero columnWhenDayChange leaves every column on the first index.
                        if (columnWhenDayChange != 0 && columnWhenDayChange <= j) {
                            a = mLand.PlantsData.get(i).harms.get(k).harmIconIndex.get(1);
                        }
                        if (max <= a || max == 1) {
                            ret++;
                            tomorrowWeather.get(j).morbicMessage = identifiersData.getPopupMessage(a, true, "kórokozó");
                            tomorrowWeather.get(j).morbicWarning = identifiersData.getHarmIcon(false, a);
                            if (a == 0)
                                tomorrowWeather.get(j).morbicWarning = R.drawable.mf_ikon_protected;
                            max = a;
                        }

                    }
                }
            }
        }else{
            int max=0;
            for (int i = 0; i < mLand.PlantsData.size(); i++) {

                if(mLand.PlantsData.get(i).Plantname.equals(mSelectedPlant)) {
                    for (int k = 0; k < mLand.PlantsData.get(i).harms.size(); k++) {
                        if (mLand.PlantsData.get(i).harms.get(k).Harmtype == 1) {
                            int a = mLand.PlantsData.get(i).harms.get(k).harmIconIndex.get(0);
                            if (columnWhenDayChange != 0 && columnWhenDayChange <= j) {
                                a = mLand.PlantsData.get(i).harms.get(k).harmIconIndex.get(1);
                            }
                            if (max <= a || max == 1) {
                                ret++;
                                tomorrowWeather.get(j).morbicMessage = identifiersData.getPopupMessage(a, true, "kórokozó");
                                tomorrowWeather.get(j).morbicWarning = identifiersData.getHarmIcon(false, a);
                                if (a == 0)
                                tomorrowWeather.get(j).morbicWarning = R.drawable.mf_ikon_protected;

                                max = a;
                            }
                        }
                    }

                }
            }}
    }
    return ret;
}
    /**
     * For each column, collects the icon index of every type-2 harm (all plants, or only the
     * filtered plant), taking the second index from columnWhenDayChange on. It then writes
     * bugMessage and bugWarning from the largest. ret grows by one per collected index, so it is
     * positive exactly when some type-2 harm exists and there is at least one column.
     */
    public int setBugIcons24h(int ret,List<WeekWeatherData> tomorrowWeather){

        for(int j=0;j<tomorrowWeather.size();j++) {
            // Indexes for this column only; the list is rebuilt for every column.
            ArrayList<Integer> a = new ArrayList<>();
            if (mSelectedPlant.equals("")) {
                for (int i = 0; i < mLand.PlantsData.size(); i++) {
                    for (int k = 0; k < mLand.PlantsData.get(i).harms.size(); k++) {
                        if (mLand.PlantsData.get(i).harms.get(k).Harmtype == 2) {
                            int b = mLand.PlantsData.get(i).harms.get(k).harmIconIndex.get(0);
                            if (columnWhenDayChange != 0 && columnWhenDayChange <= j) {

                                b = mLand.PlantsData.get(i).harms.get(k).harmIconIndex.get(1);
                            }
                            a.add(b);
                            ret++;

                        }
                    }
                }
            } else {
                for (int l = 0; l < mLand.PlantsData.size(); l++) {
                    if (mLand.PlantsData.get(l).Plantname.equals(mSelectedPlant)) {
                        for (int k = 0; k < mLand.PlantsData.get(l).harms.size(); k++) {

                            if (mLand.PlantsData.get(l).harms.get(k).Harmtype == 2) {
                                int b = mLand.PlantsData.get(l).harms.get(k).harmIconIndex.get(0);
                                if (columnWhenDayChange != 0 && columnWhenDayChange <= j) {
                                    b = mLand.PlantsData.get(l).harms.get(k).harmIconIndex.get(1);
                                }
                                a.add(b);
                                ret++;
                            }
                        }
                    }
                }
            }
            // Starts at the first value and accepts ties with >=, so the last of equal maxima is
            // written. For 2, 3, 3, 1 it writes for 2, then the first 3, then the second 3, and
            // the final values come from the second 3. With no type-2 harms the column's bug
            // fields keep their previous values.
            int icA = -1;
            if (a.size() > 0)
                icA = a.get(0);
            for (int m = 0; m < a.size(); m++) {
                if (a.get(m) >= icA) {
                    icA = a.get(m);
                    tomorrowWeather.get(j).bugMessage = identifiersData.getPopupMessage(a.get(m), true, "kártevő");
                    tomorrowWeather.get(j).bugWarning = identifiersData.getHarmIcon(true, a.get(m));
                }
            }
        }
        return ret;
    }
    /**
     * Builds the weather rows from the hourly records starting at actualIndex. It then appends a
     * separator and a four-line date cell per record to mDaysLayout, and sets columnWhenDayChange
     * to the index, minus 3, of the last record that falls on today's weekday.
     */
    public void setWeatherData24h(int actualIndex,String[]names, SimpleDateFormat simpleDateFormat){
        // Replaces the list, so rows from the previous build are dropped.
        weatherData=new ArrayList<>();
        Date time = Calendar.getInstance().getTime();

        //weather table data, based on hourly datas (from actualIndex every element)
        if (mLand.TudayWeather.size() > 0) {
            for (int j = 0; j < names.length; j++) {
                ListData listData = new ListData();
                listData.name = names[j];

                listData.datas = new ArrayList<>();
                for (int i = actualIndex; i < mLand.TudayWeather.size(); i++) {
                    time.setTime(mLand.TudayWeather.get(i).ValTime * 1000L);
                    // Hour of the record divided by 6 in integer arithmetic: 0 for 00-05, 1 for
                    // 06-11, 2 for 12-17 and 3 for 18-23, e.g. hour 14 gives 2. It goes to
                    // getCloudImage together with the record's weather value.
                    double timeInterval = Integer.parseInt(simpleDateFormat.format(time).split("-")[3]) / 6;

                    // The field is chosen by matching the row title against names, so the titles
                    // must be distinct and in this order, and every title past names[6] gets SMI1.
                    // The first row holds what getCloudImage returns, which makeWeatherTable later
                    // uses as a drawable id; other values are rounded to the nearest int.
                    if (listData.name.equals(names[0]))
                        listData.datas.add(identifiersData.getCloudImage(mLand.TudayWeather.get(i).weather, (int) timeInterval));
                    else if (listData.name.equals(names[1]))
                        listData.datas.add((int) Math.round(mLand.TudayWeather.get(i).T2));
                    else if (listData.name.equals(names[2]))
                        listData.datas.add((int)Math.round(mLand.TudayWeather.get(i).Prec));
                    else if (listData.name.equals(names[3]))
                        listData.datas.add((int)Math.round(mLand.TudayWeather.get(i).PrecProb1h));
                    else if (listData.name.equals(names[4]))
                        listData.datas.add((int)Math.round(mLand.TudayWeather.get(i).RHU2));
                    else if (listData.name.equals(names[5]))
                        listData.datas.add((int)Math.round(mLand.TudayWeather.get(i).WSpeed10));
                    else if (listData.name.equals(names[6]))
                        listData.datas.add((int)Math.round(mLand.TudayWeather.get(i).STL1));
                    else
                        listData.datas.add((int)Math.round(mLand.TudayWeather.get(i).SMI1));
                }

                // One ListData per title, so weatherData ends with names.length rows, each holding
                // size - actualIndex values.
                weatherData.add(listData);
            }
        }

        //indicator data for weather, based on hourly datas (from actual index every element)
        Calendar cal = Calendar.getInstance();
        // Weekday names indexed by Calendar.DAY_OF_WEEK - 1 (Sunday is 1). They only compare a
        // record's weekday with today's, both in the device's default time zone.
        String days[] = {"SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY"};
        String actualDay = days[cal.get(Calendar.DAY_OF_WEEK) - 1];
        for (int a = actualIndex; a < mLand.TudayWeather.size(); a++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(mLand.TudayWeather.get(a).ValTime * 1000L));
            String[] dayText = simpleDateFormat.format(calendar.getTime()).split("-");

            // Each date cell is an mHeighz square; makeDateText gives each of its four lines
            // mHeighz/4, e.g. 54 px when mHeighz is 216.
            LinearLayout ll = new LinearLayout(m);
            ll.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(mHeighz, mHeighz);
            ll.setBackgroundResource(R.drawable.drop_down_menu_background);

            ll.setLayoutParams(d);

            LinearLayout lr = new LinearLayout(m);
            LinearLayout.LayoutParams paramLeft = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
            lr.setLayoutParams(paramLeft);
            lr.setBackgroundResource(R.color.calendar_gray_text_color);
            // A 2 px separator precedes every date cell, matching the separator makeExpList puts
            // before each grid cell.
            mDaysLayout.addView(lr);

            makeDateText(ll, dayText[0], 4);
            makeDateText(ll, dayText[1], 4);
            // Later matches overwrite earlier ones. If the records at indexes 10 through 23 fall
            // on today, the value ends as 23 - 3 = 20; if none does, it stays 0.
            if (actualDay.equals(days[calendar.get(Calendar.DAY_OF_WEEK) - 1])) {
                columnWhenDayChange = a-3;
            }
            makeDateText(ll, dayText[2], 4);
            makeDateText(ll, dayText[3] + " óra", 4);
            // The listener captures dayText, and the popup shows its four parts on separate lines.
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                      m.showDetailsInPopUp(R.drawable.datum_button, dayText[0] + "\n" + dayText[1] + "\n" + dayText[2] + "\n" + dayText[3] + " óra");
                }
            });

            mDaysLayout.addView(ll);

        }




    }
    /**
     * Appends one weather row per title from the weekly records, then adds a separator and a
     * three-line date cell per record to mDaysLayout. The caller must clear weatherData first.
     */
    public void setWeatherData7Days(List<WeekWeatherData> weekWeather,String[]names, SimpleDateFormat simpleDateFormat) {

       //table data for weather
        if (weekWeather.size() > 0) {
            for (int j = 0; j < names.length; j++) {
                ListData listData = new ListData();
                listData.name = names[j];
                listData.datas = new ArrayList<>();
                for (int i = 0; i < weekWeather.size(); i++) {
                    // The image row always passes 1 as getCloudImage's second argument.
                    // Precipitation is rounded up with Math.ceil, so 0.2 shows as 1, while the
                    // other values are rounded to the nearest int.
                    if (listData.name.equals(names[0]))
                        listData.datas.add(identifiersData.getCloudImage(weekWeather.get(i).weather6h, 1));
                    else if (listData.name.equals(names[1]))
                        listData.datas.add((int) Math.round(weekWeather.get(i).Tmax6h));
                    else if (listData.name.equals(names[2]))
                        listData.datas.add((int)Math.round(weekWeather.get(i).Tmin6h));
                    else if (listData.name.equals(names[3]))
                        listData.datas.add((int)Math.ceil(weekWeather.get(i).Prec6h));
                    else if (listData.name.equals(names[4]))
                        listData.datas.add((int)Math.round(weekWeather.get(i).PrecProb));
                    else if (listData.name.equals(names[5]))
                        listData.datas.add((int)Math.round(weekWeather.get(i).RHU2));
                    else if (listData.name.equals(names[6]))
                        listData.datas.add((int)Math.round(weekWeather.get(i).WSpeed6h));
                    else if (listData.name.equals(names[7]))
                        listData.datas.add((int)Math.round(weekWeather.get(i).STL1));
                    else
                        listData.datas.add((int)Math.round(weekWeather.get(i).SMI1));
                }
                weatherData.add(listData);

            }
        }

        Date time = Calendar.getInstance().getTime();
        for (int i = 0; i < weekWeather.size(); i++) {
            // A single Date object is reused for every record.
            time.setTime(weekWeather.get(i).ValTime * 1000L);
            final String[] finalDate = simpleDateFormat.format(time.getTime()).split("-");


            LinearLayout ll = new LinearLayout(m);
            ll.setOrientation(LinearLayout.VERTICAL);

            // The first cell is 8 dp wider, pairing with the narrower spacer the spinner listener
            // put at the start of the row.
            if (i == 0) {
                LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(mHeighz + ((int) (8 * m.mScale + 0.5f)), mHeighz);
                ll.setLayoutParams(d);
            } else {
                LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(mHeighz, mHeighz);
                ll.setLayoutParams(d);
            }


            LinearLayout lr = new LinearLayout(m);
            LinearLayout.LayoutParams paramLeft = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
            lr.setLayoutParams(paramLeft);
            lr.setBackgroundResource(R.color.calendar_gray_text_color);
            mDaysLayout.addView(lr);

            // Three lines, each mHeighz/3 high, e.g. 72 px when mHeighz is 216.
            makeDateText(ll, finalDate[0], 3);
            makeDateText(ll, finalDate[1], 3);
            makeDateText(ll, finalDate[2], 3);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m.showDetailsInPopUp(R.drawable.datum_button, finalDate[0] + "\n" + finalDate[1] + "\n" + finalDate[2]);
                }
            });
            ll.setBackgroundResource(R.drawable.drop_down_menu_background);
            mDaysLayout.addView(ll);


        }
    }
    /**
     * For each 7-day column j, writes the warning icon and message of type 1 (pathogen fields) or
     * type 2 (bug fields) into mWeekWeather[j], reading each harm's harmIconIndex[j]. Every
     * matching harm therefore needs an index for each column. It also rebuilds the per-plant
     * morbicHarms or pestHarms lists that setHarmList and makeExpList read. Returns ret plus the
     * number of replacements; callers pass 0 and only test for a positive result.
     */
    public int setMorbicIcons7Days(int ret, int type) {
        for (int j = 0; j < mWeekWeather.size(); j++) {

            if (mSelectedPlant.equals("")) {

                // max starts at 1, so the first matching harm is always kept; later ones are kept
                // when their index is at least the one last kept. For 3, 2, 4: 3 kept, 2 skipped,
                // 4 kept.
                int max = 1;
                for (int i = 0; i < mLand.PlantsData.size(); i++) {
                    // The list is recreated for every column and plant, so afterwards it holds the
                    // harms added during the last column. Each harm is added once per column, so
                    // no duplicates arise on this path.
                    if (type == 1) {
                        mLand.PlantsData.get(i).morbicHarms = new ArrayList<>();
                    } else {
                        mLand.PlantsData.get(i).pestHarms = new ArrayList<>();
                    }


                    for (int k = 0; k < mLand.PlantsData.get(i).harms.size(); k++) {
                        if (mLand.PlantsData.get(i).harms.get(k).Harmtype ==
                                type) {
                            int a = mLand.PlantsData.get(i).harms.get(k).harmIconIndex.get(j);
                            if (max <= a || max == 1) {
                                ret++;
                                if (type == 1) {
                                    mWeekWeather.get(j).morbicMessage = identifiersData.getPopupMessage(a, true, "kórokozó");
                                    mWeekWeather.get(j).morbicWarning = identifiersData.getHarmIcon(false, a);
                                    if (a == 0)
                                        mWeekWeather.get(j).morbicWarning = R.drawable.mf_ikon_protected;
                                } else {
                                    mWeekWeather.get(j).bugMessage = identifiersData.getPopupMessage(a, true, "kártevő");
                                    mWeekWeather.get(j).bugWarning = identifiersData.getHarmIcon(true, a);
                                    if (a == 0)
                                        mWeekWeather.get(j).bugWarning = R.drawable.mf_ikon_protected;
                                }
                                max = a;
                            }
                            if (type == 1)
                                mLand.PlantsData.get(i).morbicHarms.add(mLand.PlantsData.get(i).harms.get(k));
                            else
                                mLand.PlantsData.get(i).pestHarms.add(mLand.PlantsData.get(i).harms.get(k));

                        }
                    }


                }

            } else {
                int max = 1;
                for (int i = 0; i < mLand.PlantsData.size(); i++) {
                    // With a filter, only morbicHarms is recreated here, for every plant; the
                    // contains checks below keep a harm from being added twice.
                    mLand.PlantsData.get(i).morbicHarms = new ArrayList<>();
                    if (mLand.PlantsData.get(i).Plantname.equals(mSelectedPlant)) {
                        for (int k = 0; k < mLand.PlantsData.get(i).harms.size(); k++) {

                            if (mLand.PlantsData.get(i).harms.get(k).Harmtype ==
                                    type) {
                                int a = mLand.PlantsData.get(i).harms.get(k).harmIconIndex.get(j);
                                if (max <= a || max == 1) {
                                    ret++;
                                    if (type == 1) {
                                        mWeekWeather.get(j).morbicMessage = identifiersData.getPopupMessage(a, true, "kórokozó");
                                        mWeekWeather.get(j).morbicWarning = identifiersData.getHarmIcon(false, a);
                                        if (a == 0)
                                            mWeekWeather.get(j).morbicWarning = R.drawable.mf_ikon_protected;
                                    } else {
                                        mWeekWeather.get(j).bugMessage = identifiersData.getPopupMessage(a, true, "kártevő");
                                        mWeekWeather.get(j).bugWarning = identifiersData.getHarmIcon(true, a);
                                        if (a == 0)
                                            mWeekWeather.get(j).bugWarning = R.drawable.mf_ikon_protected;
                                    }
                                    max = a;
                                }
                                if (type == 1) {
                                    if (!mLand.PlantsData.get(i).morbicHarms.contains(mLand.PlantsData.get(i).harms.get(k)))
                                        mLand.PlantsData.get(i).morbicHarms.add(mLand.PlantsData.get(i).harms.get(k));
                                } else {
                                    if (!mLand.PlantsData.get(i).pestHarms.contains(mLand.PlantsData.get(i).harms.get(k)))
                                        mLand.PlantsData.get(i).pestHarms.add(mLand.PlantsData.get(i).harms.get(k));
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns, in land order and without duplicates, the plants whose pestHarms (type 2) or
     * morbicHarms (any other type) list holds at least one harm of that type.
     */
    public ArrayList<PlantData> setHarmList(int type) {
        List<LandHarmsData> datas;
        ArrayList<PlantData> newarr = new ArrayList<>();
        for (int i = 0; i < mLand.PlantsData.size(); i++) {
            if (type == 2)
                datas = mLand.PlantsData.get(i).pestHarms;
            else
                datas = mLand.PlantsData.get(i).morbicHarms;

            for (int j = 0; j < datas.size(); j++) {
                if (datas.get(j).Harmtype == type) {
                    // A plant with several matching harms is added once; ArrayList.contains
                    // compares with equals.
                    if (!newarr.contains(mLand.PlantsData.get(i)))
                        newarr.add(mLand.PlantsData.get(i));
                }
            }
        }
        return newarr;
    }

    /**
     * Binds the layouts, derives the cell size from the display and sizes the top-left corner and
     * spinner container. It also fills the spinner with the two view names and links vertical
     * scrolling. All of this must be done before any table is built.
     */
    public void findViews(View view) {
        ((TextView) view.findViewById(R.id.mylandName)).setText(mLand.Farmname);
        mTitlesVerticalScroll = view.findViewById(R.id.VerScroll);

        // Returning true for ACTION_MOVE consumes drags on the title column, so it cannot scroll
        // on its own and only follows the grid through the listener below.
        mTitlesVerticalScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        mTableVerticalScroll = view.findViewById(R.id.verticalScrollInlist);

        mTitlesLayout = view.findViewById(R.id.fragment_myland_detail_categoryLayout);
        mTableLayout = view.findViewById(R.id.fragment_myland_detail_listLayout);
        mDaysLayout = view.findViewById(R.id.daysLayout);


        // Example: with isVertical true on a 1080x1920 display, mHeighz = 1080/5 = 216 and mWidth
        // = 216. With isVertical false on 1920x1080, mHeighz = 1080/5 = 216 and mWidth = 1920 -
        // 432 = 1488.
        mWidth = m.mRes.getDisplayMetrics().widthPixels;
        mHeighz = m.mRes.getDisplayMetrics().heightPixels;
        mTableHorizontalScroll = view.findViewById(R.id.horizontalScrollview);
        LinearLayout.LayoutParams layoutParams;
        if (!m.isVertical) {
            mHeighz = mHeighz / 5;
            mWidth = mWidth - mHeighz * 2;
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, mHeighz);
        } else {

            mHeighz = mWidth / 5;
            mWidth = mHeighz;
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, mHeighz);
        }

        // Every vertical move of the grid scrolls the title column to the same offset, keeping
        // rows beside their titles.
        mTableVerticalScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                mTitlesVerticalScroll.smoothScrollTo(mTableVerticalScroll.getScrollX(), mTableVerticalScroll.getScrollY());
            }
        });


        mDaySpinner = view.findViewById(R.id.fragment_myland_detail_daySpinner);
        List<String> data = new ArrayList<>();

        // Position 0 is the 24-hour view and position 1 the 7-day view, matching the i == 0 test
        // in the spinner listener.
        data.add("24 órás");
        data.add("7 napos");

        mDaySpinner.setAdapter(new ArrayAdapter<String>(m, R.layout.item_base_spinner, data));

        LinearLayout cont = view.findViewById(R.id.fragment_myland_detail_spinnerLayout);

        // 3 dp in pixels, rounded to nearest: with mScale 3 it is 9.
        int size = (int) (3 * m.mScale + 0.5f);

        LinearLayout lt = view.findViewById(R.id.fragment_myland_detail_leftTopLayout);
        // The corner is as wide as the 2*mHeighz title cells; the spinner container is 6 dp
        // narrower than the corner.
        lt.setLayoutParams(new LinearLayout.LayoutParams(2 * mHeighz, mHeighz));
        cont.setLayoutParams(new LinearLayout.LayoutParams(2 * mHeighz - ((int) (6 * m.mScale + 0.5f)), mHeighz));
        // A 3 dp strip in the background colour, added to the corner beside the spinner container.
        LinearLayout grayBack = makeContainer(new LinearLayout.LayoutParams(size, mHeighz), LinearLayout.HORIZONTAL);

        grayBack.setBackgroundResource(R.color.background);
        lt.addView(grayBack);
        mDaysLayout.setLayoutParams(layoutParams);

    }

    /**
     * Adds one row group: a title cell to mTitlesLayout and a grid row of columnCount cells to
     * MainLayout. Except for the "groundWork" and "spraying" types, it then builds a collapsible
     * section in two halves, ta beside the titles and categoryItems2 in the grid, adding rows to
     * both in equal-height pairs. A non-null datas builds harm rows per plant (pest true reads the
     * bug fields and pestHarms, false the pathogen ones). A null datas with non-null descriptions
     * builds the weather table. It ends with a divider and a gap on both sides.
     */
    public void makeExpList(final LinearLayout MainLayout, final ArrayList<PlantData> datas,
                            String scrolltype, ArrayList<ListData> descriptions,
                            int columnCount, String title, Boolean pest, final List<WeekWeatherData> forecast) {
        // 8 dp in pixels, the gap between the title cells and the grid; with mScale 3, padding =
        // (int) 24.5 = 24.
        int space = 8;
        int padding = (int) (space * m.mScale + 0.5f);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Grid width is columnCount cells plus the title area; 24 columns of 216 px give 5184 +
        // 432 + 24 = 5640 px. Each call resets mTableLayout to this width.
        final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                mHeighz * columnCount + (2 * mHeighz + padding), FrameLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(0, 0, 0, 0);
        mTableLayout.setLayoutParams(param);
        LinearLayout categoryItemLayout = (LinearLayout) inflater.inflate(R.layout.myland_detail_listitem, null);
        LinearLayout titles = categoryItemLayout.findViewById(R.id.myland_detail_table_row_title);
        LinearLayout categoryItems = categoryItemLayout.findViewById(R.id.myland_detail_table_row_items);
        categoryItemLayout.setLayoutParams(new LinearLayout.LayoutParams(mHeighz * columnCount + (2 * mHeighz + padding), mHeighz));
        final FrameLayout titleLayout = new FrameLayout(m);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(2 * mHeighz - padding, mHeighz));

        final ImageView arrow = new ImageView(m);
        TextView cat, ca;
        // Titles other than these three get a zero-width arrow and a plain green header.
        if (!title.equals("Kártevők") && !title.equals("Időjárás") && !title.equals("Kórokozók")) {
            arrow.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
            cat = makeHeader(title, R.color.background, R.drawable.greenbutton_selector, new LinearLayout.LayoutParams(2 * mHeighz - padding, mHeighz), null);


            LinearLayout localLayout = makeContainer(new LinearLayout.LayoutParams(2 * mHeighz, mHeighz), LinearLayout.HORIZONTAL);
            LinearLayout grayBack = makeContainer(new LinearLayout.LayoutParams(padding, mHeighz), LinearLayout.HORIZONTAL);
            grayBack.setBackgroundResource(R.drawable.keretlft);


            localLayout.addView(cat);
            localLayout.addView(grayBack);
            mTitlesLayout.addView(localLayout);
            // Every grid row starts with an empty cell 2*mHeighz wide, the width of the title
            // cells, so the first column starts after it.
            ca = makeHeader("", R.color.transparent, R.color.transparent, new LinearLayout.LayoutParams(mHeighz * 2, mHeighz), null);
            titles.addView(ca);
        } else {
            arrow.setImageResource(R.drawable.mf_arrow3);
            arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeighz / 6);
            frame.gravity = Gravity.BOTTOM;
            frame.bottomMargin = 8;
            arrow.setLayoutParams(frame);

            // Harm groups get the red selector and the weather group the green one; the arrow sits
            // at the header's bottom edge, mHeighz/6 high.
            if (title.equals("Kártevők") || title.equals("Kórokozók")) {
                cat = makeHeader(title, R.color.background, R.drawable.redbutton_selector, null, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                cat = makeHeader(title, R.color.background, R.drawable.greenbutton_selector, null, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }

            FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            param2.gravity = Gravity.CENTER;
            cat.setLayoutParams(param2);
            titleLayout.addView(cat);
            titleLayout.addView(arrow);


            LinearLayout localLayout = makeContainer(new LinearLayout.LayoutParams(2 * mHeighz, mHeighz), LinearLayout.HORIZONTAL);

            localLayout.addView(titleLayout);

            LinearLayout grayBack = makeContainer(new LinearLayout.LayoutParams(padding, mHeighz), LinearLayout.HORIZONTAL);
            grayBack.setBackgroundResource(R.drawable.keretlft);
            localLayout.addView(grayBack);

            ca = makeHeader("", R.color.transparent, R.color.transparent, new LinearLayout.LayoutParams(2 * mHeighz, mHeighz), null);


            titles.addView(ca);
            mTitlesLayout.addView(localLayout);
        }

        // Work and spraying icons are looked up by name from the record's warning number, so
        // groundWorkingWarning 2 loads mf_ikon_work2; getIdentifier returns 0 when no such
        // drawable exists.
        if (scrolltype.equals("groundWork")) {
            for (int i = 0; i < columnCount; i++) {


                categoryItems.addView(placeHolderLayout(2, LinearLayout.LayoutParams.MATCH_PARENT, R.color.calendar_gray_text_color, 1));
                ImageView ig = makeTableIcon(m.mRes.getIdentifier("mf_ikon_work" + String.valueOf(forecast.get(i).groundWorkingWarning), "drawable", m.getPackageName()), R.color.background,
                        forecast.get(i).groundWorkmessage);
                categoryItems.addView(ig);

            }
            // Work and spraying groups add only their grid row before the shared dividers.
            MainLayout.addView(categoryItemLayout);
        } else if (scrolltype.equals("spraying")) {
            for (int i = 0; i < columnCount; i++) {

                categoryItems.addView(placeHolderLayout(2, LinearLayout.LayoutParams.MATCH_PARENT, R.color.calendar_gray_text_color, 1));
                ImageView ig = makeTableIcon(m.mRes.getIdentifier("mf_ikon_spraying" + String.valueOf(forecast.get(i).sprayingWarning), "drawable", m.getPackageName()), R.color.background,
                        forecast.get(i).sprayingMessage);
                categoryItems.addView(ig);
            }
            MainLayout.addView(categoryItemLayout);
        } else {
            for (int i = 0; i < columnCount; i++) {
                categoryItems.addView(placeHolderLayout(2, LinearLayout.LayoutParams.MATCH_PARENT, R.color.calendar_gray_text_color, 1));
                // With no filter, each column gets one warning cell. With a filter, a cell is
                // added for each entry in datas whose Plantname equals the filter, so a column
                // gets no cell when none matches.
                if (datas != null && pest) {
                    if (mSelectedPlant.equals(""))
                        categoryItems.addView(makeTableIcon(forecast.get(i).bugWarning, R.color.background, forecast.get(i).bugMessage));
                    else {
                        for (int j = 0; j < datas.size(); j++) {
                            if (datas.get(j).Plantname.equals(mSelectedPlant))
                                categoryItems.addView(makeTableIcon(forecast.get(i).bugWarning, R.color.background, forecast.get(i).bugMessage));
                        }

                    }
                } else if (datas != null) {
                    if (mSelectedPlant.equals(""))
                        categoryItems.addView(makeTableIcon(forecast.get(i).morbicWarning, R.color.background, forecast.get(i).morbicMessage));
                    else {
                        for (int j = 0; j < datas.size(); j++) {
                            if (datas.get(j).Plantname.equals(mSelectedPlant))
                                categoryItems.addView(makeTableIcon(forecast.get(i).morbicWarning, R.color.background, forecast.get(i).morbicMessage));
                        }

                    }
                } else {

                    // Weather row: the icon is mf_ikon_weatherN with N = warning.level + 1, on the
                    // background from getBackResColour, so level 2 gives mf_ikon_weather3 on
                    // orange.
                    int resC = getBackResColour(forecast.get(i).warning.level);
                    categoryItems.addView(makeTableIcon(m.mRes.getIdentifier("mf_ikon_weather" + String.valueOf(forecast.get(i).warning.level + 1), "drawable", m.getPackageName()), resC, forecast.get(i).warning.description));
                }
            }
            MainLayout.addView(categoryItemLayout);
            // categoryItems2 is the grid half of the collapsible section and ta the title half;
            // they are shown and hidden together.
            final LinearLayout categoryItems2 = makeContainer(new LinearLayout.LayoutParams(mHeighz * columnCount + (2 * mHeighz + padding), FrameLayout.LayoutParams.WRAP_CONTENT), LinearLayout.VERTICAL);
            final LinearLayout ta = makeContainer(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT), LinearLayout.VERTICAL);

            TextView te2 = new TextView(m);
            te2.setLayoutParams(new LinearLayout.LayoutParams(2 * mHeighz, mHeighz));
            // Only the weather group may start open, and only when no plant focus was requested;
            // harm groups start closed unless a focused or filtered plant opens them below.
            if (title.equals("Időjárás")) {
                if (mFocus.equals("")) {
                    arrow.setImageResource(R.drawable.mf_arrow3_up);
                    categoryItems2.setVisibility(View.VISIBLE);
                    te2.setVisibility(View.VISIBLE);
                } else {
                    categoryItems2.setVisibility(View.GONE);
                    arrow.setImageResource(R.drawable.mf_arrow3);
                    ta.setVisibility(View.GONE);
                }
            } else {
                categoryItems2.setVisibility(View.GONE);
                ta.setVisibility(View.GONE);
            }
            cat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks do nothing while the section has no rows; otherwise both halves
                    // toggle and the arrow flips.
                    if (categoryItems2.getChildCount() > 0) {
                        if (categoryItems2.getVisibility() == View.VISIBLE) {
                            ta.setVisibility(View.GONE);
                            categoryItems2.setVisibility(View.GONE);
                            arrow.setImageResource(R.drawable.mf_arrow3);
                        } else {
                            categoryItems2.setVisibility(View.VISIBLE);
                            ta.setVisibility(View.VISIBLE);
                            arrow.setImageResource(R.drawable.mf_arrow3_up);

                        }
                    }
                }
            });
            if (datas != null) {
                mTitlesLayout.addView(ta);
                // For each plant, the grid gets a full-width header frame fr and the titles get a
                // te3 spacer of the same height. Below them come the harm-name cells
                // (categoryItems3) beside the titles and the harm rows (categoryItems4) in the
                // grid.
                for (int i = 0; i < datas.size(); i++) {
                    FrameLayout fr = new FrameLayout(m);

                    // The header text is "Plantname - Planttype", indented by mHeighz to leave
                    // room for the plant icon.
                    TextView others = makeHeader(datas.get(i).Plantname + " - " + datas.get(i).Planttype, R.color.btnSelectedTextColor, R.color.transparent, null, new FrameLayout.LayoutParams(mHeighz * 4, mHeighz));
                    others.setPadding(mHeighz, 0, 30, 0);

                    fr.setBackgroundResource(R.drawable.greenbutton_selector);
                    mScrollingTexts.add(fr);

                    ImageView ba = new ImageView(m);
                    ba.setPadding(20, 0, 0, 0);

                    fr.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, mHeighz));

                    FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(mHeighz / 3, mHeighz / 3);
                    params3.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    ba.setLayoutParams(params3);

                    ba.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ba.setImageResource(R.drawable.icon_noveny2);
                    fr.addView(others);
                    fr.addView(ba);
                    final ImageView plantArrow = new ImageView(m);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mHeighz / 2, mHeighz);
                    // The arrow is placed at 90% of m.width from the frame's left edge.
                    params.setMargins((int) (m.width * 0.9), 0, 0, 0);

                    plantArrow.setLayoutParams(params);
                    plantArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    plantArrow.setImageResource(R.drawable.icon_arrow2_2);

                    fr.addView(plantArrow);

                    plantArrow.setVisibility(View.VISIBLE);
                    categoryItems2.addView(fr);

                    TextView te3 = new TextView(m);
                    te3.setLayoutParams(new LinearLayout.LayoutParams(2 * mHeighz, mHeighz));
                    ta.addView(te3);


                    final LinearLayout categoryItems3 = makeContainer(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT), LinearLayout.VERTICAL);
                    ta.addView(categoryItems3);

                    final List<LandHarmsData> harms;
                    if (pest) {
                        harms = datas.get(i).pestHarms;
                        // A plant with no harms in the chosen list loses its header and spacers
                        // straight away.
                        if (harms.size() == 0) {
                            ta.removeView(te3);
                            ta.removeView(categoryItems3);
                            categoryItems2.removeView(fr);
                        }
                    } else {
                        harms = datas.get(i).morbicHarms;
                        if (harms.size() == 0) {
                            ta.removeView(te3);
                            ta.removeView(categoryItems3);
                            categoryItems2.removeView(fr);
                        }
                    }


                    final LinearLayout categoryItems4 = makeContainer(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT), LinearLayout.VERTICAL);

                    for (int j = 0; j < harms.size(); j++) {


                        // One grid row per harm: an empty 2*mHeighz lead cell, then a separator
                        // and an icon cell per column.
                        LinearLayout categoryItems5 = makeContainer(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeighz), LinearLayout.HORIZONTAL);
                        final String text = harms.get(j).HarmName;
                        TextView nullTitle = makeHeader(text, R.color.red_background, R.color.background, new LinearLayout.LayoutParams(2 * mHeighz - padding, mHeighz), null);


                        LinearLayout categoryItem6 = new LinearLayout(m);
                        categoryItem6.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        categoryItem6.setOrientation(LinearLayout.HORIZONTAL);


                        categoryItem6.addView(nullTitle);
                        final int finalJ = j;
                        nullTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping a harm name shows its HarmName and Harmid joined by '/'
                                // in the popup.
                                m.showDetailsInPopUp(m.mRes.getColor(R.color.red_text_color), harms.get(finalJ).HarmName + "/" + String.valueOf(harms.get(finalJ).Harmid));
                            }
                        });
                        LinearLayout gray = makeContainer(new LinearLayout.LayoutParams(padding, mHeighz), LinearLayout.HORIZONTAL);
                        gray.setBackgroundResource(R.drawable.keretlft);
                        categoryItem6.addView(gray);


                        TextView nullTitle2 = new TextView(m);
                        nullTitle2.setLayoutParams(new LinearLayout.LayoutParams(2 * mHeighz, mHeighz));


                        categoryItems5.addView(nullTitle2);

                        int border = 0;
                        for (int k = 0; k < columnCount; k++) {

                            categoryItems5.addView(placeHolderLayout(2, LinearLayout.LayoutParams.MATCH_PARENT, R.color.calendar_gray_text_color, 1));

                            // kdate picks the icon index. With at most 7 columns it is the column
                            // number. With more columns it is 1 from columnWhenDayChange on and 0
                            // before, so a columnWhenDayChange of 0 reads index 1 for every
                            // column.
                            int kdate = k;
                            if (columnCount > 7) {
                                if (columnWhenDayChange <= k)
                                    kdate = 1;
                                else kdate = 0;

                            }
                            // border counts the cells that show mf_ikon_pest1, or
                            // mf_ikon_morbific1 for pathogens. A row where every cell shows that
                            // icon is dropped: 7 of 7 gives a border of 7, which is not below 7.
                            if (pest && identifiersData.getHarmIcon(pest, harms.get(j).harmIconIndex.get(kdate)) == R.drawable.mf_ikon_pest1)
                                border++;

                            if (!pest && identifiersData.getHarmIcon(pest, harms.get(j).harmIconIndex.get(kdate)) == R.drawable.mf_ikon_morbific1)
                                border++;
                            ImageView i2 = makeTableIcon(identifiersData.getHarmIcon(pest, harms.get(j).harmIconIndex.get(kdate)), R.color.background,
                                    identifiersData.getPopupMessage(harms.get(j).harmIconIndex.get(kdate), true, harms.get(j).HarmName));
                            categoryItems5.addView(i2);

                        }
                        // Kept rows are added in pairs, grid row and name cell, so both halves
                        // keep the same number of mHeighz-high rows.
                        if (border < columnCount) {
                            categoryItems4.addView(categoryItems5);
                            categoryItems3.addView(categoryItem6);
                        }
                    }
                    categoryItems3.setVisibility(View.GONE);

                    categoryItems4.setVisibility(View.GONE);

                    plantArrow.setImageResource(R.drawable.icon_arrow2_4);

                    // The first plant matching mFocus, with no filter active, opens its group and
                    // rows and becomes targetView. Clearing mFocus stops later groups from
                    // matching.
                    if (datas.get(i).Plantname.equals(mFocus) && mSelectedPlant.equals("")) {
                        mFocus = "";
                        targetView = categoryItems4;
                        arrow.setImageResource(R.drawable.mf_arrow3_up);
                        categoryItems2.setVisibility(View.VISIBLE);
                        ta.setVisibility(View.VISIBLE);
                        categoryItems3.setVisibility(View.VISIBLE);
                        categoryItems4.setVisibility(View.VISIBLE);
                        plantArrow.setImageResource(R.drawable.icon_arrow2_2);
                    }
                    // When no harm row survived, the plant's header and name column are removed;
                    // otherwise the rows are attached under the header.
                    if (categoryItems4.getChildCount() == 0) {
                        ta.removeView(categoryItems3);

                        categoryItems2.removeView(fr);
                        categoryItems2.removeView(categoryItems4);
                    } else {
                        categoryItems2.addView(categoryItems4);
                    }
                    // The group arrow shows only while the section has rows. It is set again after
                    // each plant, so the pass for the last plant decides.
                    if (categoryItems2.getChildCount() > 0) {
                        arrow.setVisibility(View.VISIBLE);
                    } else {
                        arrow.setVisibility(View.GONE);
                    }
                    // Without a filter, tapping the plant header in the grid or its spacer beside
                    // the titles toggles that plant's rows.
                    if (mSelectedPlant.equals("")) {
                        fr.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (categoryItems4.getVisibility() == View.VISIBLE) {
                                    categoryItems4.setVisibility(View.GONE);
                                    categoryItems3.setVisibility(View.GONE);
                                    plantArrow.setImageResource(R.drawable.icon_arrow2_4);

                                } else {
                                    categoryItems4.setVisibility(View.VISIBLE);
                                    categoryItems3.setVisibility(View.VISIBLE);

                                    plantArrow.setImageResource(R.drawable.icon_arrow2_2);

                                }
                            }
                        });
                        te3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (categoryItems4.getVisibility() == View.VISIBLE) {
                                    categoryItems4.setVisibility(View.GONE);
                                    categoryItems3.setVisibility(View.GONE);
                                    plantArrow.setImageResource(R.drawable.icon_arrow2_4);

                                } else {
                                    categoryItems4.setVisibility(View.VISIBLE);
                                    categoryItems3.setVisibility(View.VISIBLE);

                                    plantArrow.setImageResource(R.drawable.icon_arrow2_2);

                                }
                            }
                        });
                    } else {
                        // With a filter, other plants' headers are removed and the filtered
                        // plant's rows and section are shown open.
                        if (!mSelectedPlant.equals(datas.get(i).Plantname)) {
                            categoryItems2.removeView(fr);
                            ta.removeView(te3);

                        } else {
                            categoryItems4.setVisibility(View.VISIBLE);
                            categoryItems3.setVisibility(View.VISIBLE);
                            ta.setVisibility(View.VISIBLE);
                            categoryItems2.setVisibility(View.VISIBLE);
                        }
                    }
                }


            } else {
                // With neither harm data nor weather rows, the method returns here, so the ad row,
                // dividers and scroll listener below are not added.
                if (descriptions == null) return;
                mTitlesLayout.addView(ta);
                makeWeatherTable(descriptions, padding, columnCount, forecast, categoryItems2, ta);
            }

            // The ad row in the grid is paired with a placeholder of the same mHeighz height
            // beside the titles.
            if (title.equals("Időjárás")) {


                categoryItems2.addView(makeAd(columnCount));
                ta.addView(placeHolderLayout(LinearLayout.LayoutParams.MATCH_PARENT, mHeighz, R.drawable.placeholder, 1));
            }

            MainLayout.addView(categoryItems2);

        }


        // Divider and gap of equal heights on both sides, so the following groups stay aligned.
        MainLayout.addView(placeHolderLayout(mHeighz * columnCount + mHeighz * 2 + padding, 5, R.color.black, 0.7f));
        MainLayout.addView(placeHolderLayout(mHeighz * columnCount + mHeighz * 2 + padding, mHeighz/6, R.color.background, 1));
        mTitlesLayout.addView(placeHolderLayout(LinearLayout.LayoutParams.MATCH_PARENT, 5, R.color.black, 0.7f));
        mTitlesLayout.addView(placeHolderLayout(LinearLayout.LayoutParams.MATCH_PARENT, mHeighz / 6, R.color.transparent, 1));

        // Each call adds another listener. Every listener reads mScrollingTexts when the scroll
        // changes, so it acts on the frames of the current build.
        mTableHorizontalScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                //texts scrolling with the horizontal scroll view
                for (int i = 0; i < mScrollingTexts.size(); i++) {
                    FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(mHeighz / 3, mHeighz / 3);
                    params3.setMargins(mWidth, 0, 0, 0);
                    params3.gravity = Gravity.CENTER_VERTICAL;


                    // Left padding equal to the scroll offset keeps the frame's contents in view;
                    // at a scroll x of 648 the contents start 648 px in, three 216 px columns
                    // along.
                    mScrollingTexts.get(i).setPadding(mTableHorizontalScroll.getScrollX(), 0, 0, 0);
                    mScrollingTexts.get(i).invalidate();
                }
            }
        });

    }

    /**
     * Builds one grid row and one title cell per ListData in descriptions. The main rows go
     * straight into the section, and the others sit behind the "További időjárás adatok" bar,
     * which opens the grid half (fhs) and the title half (phL) together.
     */
    public void makeWeatherTable(List<ListData> descriptions, int padding, int columnCount,
                                 List<WeekWeatherData> dayForcast, final LinearLayout categoryItems2, final LinearLayout ta) {
        final LinearLayout fhs = makeContainer(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), LinearLayout.VERTICAL);

        FrameLayout fr1 = new FrameLayout(m);

        fr1.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mHeighz / 2));

        // fr1 is mHeighz/2 high; a half-height spacer added to ta later keeps the two halves
        // aligned.
        fr1.setBackgroundResource(R.drawable.greybutton_selector);
        final TextView others1 = makeHeader("További időjárás adatok", R.color.calendar_gray_text_color, R.color.transparent, null, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, mHeighz / 2));
        others1.setAllCaps(true);
        others1.setPadding(30, 0, 30, 0);
        mScrollingTexts.add(fr1);

        final ImageView plantArrow1 = new ImageView(m);

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(mHeighz / 2, FrameLayout.LayoutParams.MATCH_PARENT);
        params1.setMargins((int) (m.width * 0.9), 0, 0, 0);

        plantArrow1.setLayoutParams(params1);
        plantArrow1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        plantArrow1.setImageResource(R.drawable.icon_arrow4_4);

        fr1.addView(others1);

        plantArrow1.setVisibility(View.VISIBLE);
        fr1.addView(plantArrow1);

        fhs.setVisibility(View.GONE);

        final LinearLayout phL = makeContainer(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), LinearLayout.VERTICAL);
        phL.setVisibility(View.GONE);
        for (int i = 0; i < descriptions.size(); i++) {
            LinearLayout categoryItem1 = makeContainer(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeighz), LinearLayout.HORIZONTAL);
            TextView te = makeHeader(descriptions.get(i).name, R.color.btnColor, R.color.background, new LinearLayout.LayoutParams(2 * mHeighz - padding, mHeighz), null);
            LinearLayout categoryItem = makeContainer(new LinearLayout.LayoutParams(2 * mHeighz, mHeighz), LinearLayout.HORIZONTAL);
            categoryItem.addView(te);
            categoryItem.addView(placeHolderLayout(padding, mHeighz, R.drawable.keretlft, 1));

            categoryItem1.addView(placeHolderLayout(2 * mHeighz, mHeighz, R.color.transparent, 1));
            // Each cell's background follows its column's warning level, and on red the text turns
            // black. dayForcast must hold at least columnCount records and each ListData at least
            // columnCount values.
            for (int j = 0; j < columnCount; j++) {
                int resC = getBackResColour(dayForcast.get(j).warning.level);
                int c = R.color.btnColor;
                if (resC == R.color.red)
                    c = R.color.black;
                categoryItem1.addView(placeHolderLayout(2, LinearLayout.LayoutParams.MATCH_PARENT, R.color.calendar_gray_text_color, 1));
                // Row 0 holds drawable ids, so it is drawn as icons with getCloudText as the popup
                // text; the other rows show their number as text.
                if (i == 0)
                    categoryItem1.addView(makeTableIcon(descriptions.get(i).datas.get(j), resC, identifiersData.getCloudText(descriptions.get(i).datas.get(j))));
                else {

                    // makeHeader picks the larger font for one- or two-character values, so 21 is
                    // larger than 100.
                    TextView te1 = makeHeader(String.valueOf(descriptions.get(i).datas.get(j)), c, resC, new LinearLayout.LayoutParams(mHeighz, LinearLayout.LayoutParams.MATCH_PARENT), null);
                    categoryItem1.addView(te1);
                }

            }
            // main rows stay visible, the rest goes into the expandable part
            if (descriptions.get(i).name.equals("FELHŐKÉP") ||
                    descriptions.get(i).name.equals("℃ MAX") ||
                    descriptions.get(i).name.equals("HŐMÉRSÉKLET ℃") ||
                    descriptions.get(i).name.equals("℃ MIN") ||
                    descriptions.get(i).name.equals("SZÉLSEBESSÉG KM/H") ||
                    descriptions.get(i).name.equals("CSAPADÉK MM")) {
                categoryItems2.addView(placeHolderLayout(LinearLayout.LayoutParams.MATCH_PARENT, 2, R.color.calendar_gray_text_color, 1));
                categoryItems2.addView(categoryItem1);
                ta.addView(placeHolderLayout(LinearLayout.LayoutParams.MATCH_PARENT, 2, R.color.calendar_gray_text_color, 1));
                ta.addView(categoryItem);
            } else {

                fhs.addView(placeHolderLayout(LinearLayout.LayoutParams.MATCH_PARENT, 2, R.color.calendar_gray_text_color, 1));
                fhs.addView(categoryItem1);
                phL.addView(placeHolderLayout(LinearLayout.LayoutParams.MATCH_PARENT, 2, R.color.calendar_gray_text_color, 1));
                phL.addView(categoryItem);
            }
        }
        // Half-height spacer matching fr1, so phL lines up with fhs.
        ta.addView(placeHolderLayout(LinearLayout.LayoutParams.MATCH_PARENT, mHeighz / 2, R.color.transparent, 1));
        ta.addView(phL);

        categoryItems2.addView(fr1);
        fr1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both hidden halves open or close together, and the bar's arrow follows.
                if (fhs.getVisibility() == View.GONE) {
                    phL.setVisibility(View.VISIBLE);
                    plantArrow1.setImageResource(R.drawable.icon_arrow4_2);
                    fhs.setVisibility(View.VISIBLE);

                } else {
                    fhs.setVisibility(View.GONE);
                    phL.setVisibility(View.GONE);
                    plantArrow1.setImageResource(R.drawable.icon_arrow4_4);

                }
            }
        });
        categoryItems2.addView(fhs);
    }

    /**
     * Builds a row with a grey 2*mHeighz lead cell and columnCount equal-weight image cells.
     * Candidates are ads for page part 5 or 10 whose fragment_tag is this fragment's tag or empty.
     * Each cell picks one at random among the candidates valid on its day, bumps its view count
     * and opens its url on tap. With no candidates, every cell shows the placeholder and opens a
     * fixed page.
     */
    public LinearLayout makeAd(int columnCount) {
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mHeighz);
        ll.setLayoutParams(lp);
        List<AdData> pageAds = new ArrayList<>();
        for (int n = 0; n < m.adsList.size(); n++) {
            if ((m.adsList.get(n).page_part_id == 5 || m.adsList.get(n).page_part_id == 10)
                    && (m.adsList.get(n).fragment_tag.equals(m.getString(R.string.my_land_detail_fragment))
                        || m.adsList.get(n).fragment_tag.equals(""))) {
                pageAds.add(m.adsList.get(n));
            }
        }
        ll.addView(placeHolderLayout(mHeighz * 2, mHeighz, R.color.grey, 1));
        if (pageAds.size() > 0) {
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The weight sum equals the number of image cells, each zero-width with weight 1, so
            // they share the row's remaining width equally.
            ll.setWeightSum(columnCount);
            for (int i = 0; i < columnCount; i++) {
                ImageView iv = new ImageView(m);
                // Day offset in ms: 86,400,000 per column, so column 3 gives 259,200,000. With
                // more than 7 columns (the 24-hour view) the offset is one day for columns above
                // columnWhenDayChange - 2 and zero before; with a value of 20, columns 19 on get
                // one day.
                int day = 1000*60*60*24;
                day = day*i;
                if(columnCount>7){
                    if(columnWhenDayChange-2<i){
                        day=1000*60*60*24;
                    }
                    else day = 0;

                }
                final List<AdData> dayAds = new ArrayList<>();
                for(int j=0;j<pageAds.size();j++) {
                    try {
                        // datatime string to ms
                        long from = simpleDate.parse(pageAds.get(j).valid_from).getTime();
                        // valid_from and valid_to are parsed as yyyy-MM-dd in the default time
                        // zone and compared with the time of MacroTasks.trim's calendar plus the
                        // offset. An ad qualifies when from <= that time <= to. A date that fails
                        // to parse skips the ad after its stack trace is printed.
                        long from_cal = MacroTasks.trim(Calendar.getInstance(), false)
                                .getTime().getTime() + day;

                        if (from <= from_cal) {   // the day is on or after valid_from

                            long to = simpleDate.parse(pageAds.get(j).valid_to).getTime();
                            long to_cal = MacroTasks.trim(Calendar.getInstance(), false)
                                    .getTime().getTime() + day;

                            if (to >= to_cal) {    // the day is on or before valid_to
                                dayAds.add(pageAds.get(j));
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                iv.setPadding(10, 10, 10, 10);
                iv.setLayoutParams(new LinearLayout.LayoutParams(0, mHeighz, 1));
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                if (dayAds.size() > 0) {
                    // A new Random for each cell, so neighbouring cells may show the same ad.
                    final int adIndex = new Random().nextInt(dayAds.size());
                    // The first AdCount with a matching det_id and id is replaced by a copy with
                    // count + 1, and the whole list goes to m.setList; ads with no entry are not
                    // counted.
                    for (int j = 0; j < m.adCounts.size(); j++) {
                        if (m.adCounts.get(j).det_id == dayAds.get(adIndex).details_id
                                && m.adCounts.get(j).id == dayAds.get(adIndex).id) {
                            AdCount newCount = new AdCount();
                            newCount.id = m.adCounts.get(j).id;
                            newCount.det_id = m.adCounts.get(j).det_id;
                            newCount.count = m.adCounts.get(j).count + 1;
                            m.adCounts.set(j, newCount);
                            m.setList("ads", m.adCounts);
                            break;
                        }
                    }

                    iv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String url = dayAds.get(adIndex).url;
                            if (!url.startsWith("http")) {
                                url = "http://" + dayAds.get(adIndex).url;
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            m.startActivity(i);
                        }
                    });

                    // Glide shows the placeholder until the ad image loads.
                    Glide.with(m)
                            .load(dayAds.get(adIndex).image_url)
                            .placeholder(R.drawable.placeholder)
                            .dontAnimate()
                            .fitCenter()
                            .into(iv);
                } else {
                    // No ad is valid on this column's day, so the cell shows the menu background.
                    iv.setImageResource(R.drawable.drop_down_menu_background);
                }
                ll.addView(iv);


            }
        } else {
            // No candidate ads: every cell shows the placeholder drawable and opens a fixed web
            // page when tapped.
            ll.setWeightSum(columnCount);
            for (int i = 0; i < columnCount; i++) {
                final ImageView imageView = new ImageView(m);
                imageView.setPadding(10, 10, 10, 10);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(0, mHeighz, 1));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://portal.example/"));
                        m.startActivity(i);
                    }
                });

                Glide.with(m)
                        .load(R.drawable.placeholder)
                        .placeholder(R.drawable.placeholder)
                        .dontAnimate()
                        .into(imageView);

                ll.addView(imageView);
            }
        }

        return ll;
    }

    /**
     * Empty LinearLayout with the given size, background resource and alpha; it serves as a
     * separator, gap or spacer that keeps the two halves aligned.
     */
    public LinearLayout placeHolderLayout(int width, int height, int res, float alpha) {
        LinearLayout ll = new LinearLayout(m);
        ll.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        ll.setBackgroundResource(res);
        ll.setAlpha(alpha);
        return ll;
    }

    /**
     * Bold, centred TextView; text shorter than 3 characters gets size 21, longer text 15. params
     * is applied when non-null, otherwise params1. The two button selectors are set as drawables,
     * while any other backgroundres goes through getColor and must be a colour resource.
     */
    public TextView makeHeader(String text, int color, int backgroundres, LinearLayout.LayoutParams params, FrameLayout.LayoutParams params1) {
        TextView te = new TextView(m);
        te.setTypeface(Typeface.DEFAULT_BOLD);
        te.setText(text);
        if (text.length() < 3)
            te.setTextSize(21);
        else
            te.setTextSize(15);
        te.setGravity(Gravity.CENTER);
        te.setTextColor(m.mRes.getColor(color));
        if (params != null)
            te.setLayoutParams(params);
        else
            te.setLayoutParams(params1);
        if (backgroundres == R.drawable.redbutton_selector || backgroundres == R.drawable.greenbutton_selector)
            te.setBackgroundResource(backgroundres);
        else
            te.setBackgroundColor(m.mRes.getColor(backgroundres));
        return te;
    }

    /**
     * LinearLayout with the given params and orientation; the passed params object has its margins
     * zeroed.
     */
    public LinearLayout makeContainer(LinearLayout.LayoutParams params, int orientation) {
        LinearLayout localLayout1 = new LinearLayout(m);
        params.setMargins(0, 0, 0, 0);
        localLayout1.setLayoutParams(params);
        localLayout1.setOrientation(orientation);
        return localLayout1;
    }

    /**
     * Appends one bold, single-line, end-ellipsized grey line to a date cell, mHeighz wide and
     * mHeighz/heightfactor high. Text shorter than 3 characters uses m.mylandTableData as its
     * size, longer text m.mMediumFont.
     */
    public void makeDateText(LinearLayout ll, String text, int heightfactor) {
        TextView data = new TextView(m);
        data.setTextColor(m.mRes.getColor(R.color.calendar_gray_text_color));
        data.setBackgroundColor(m.mRes.getColor(R.color.background));
        data.setText(text);
        data.setAllCaps(true);
        data.setGravity(Gravity.CENTER);
        if (text.length() < 3)
            data.setTextSize(m.mylandTableData);
        else
            data.setTextSize(m.mMediumFont);

        data.setMaxLines(1);
        data.setTypeface(Typeface.DEFAULT_BOLD);
        data.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(mHeighz, mHeighz / heightfactor);
        ip.gravity = Gravity.RIGHT;
        data.setLayoutParams(ip);
        ll.addView(data);
    }

    /**
     * Image cell showing resID, with a background colour; a color of 0 keeps R.color.background.
     * R.color.transparent as resID gives a blank 2*mHeighz cell with no click handler. Any other
     * id gives a padded mHeighz square that shows resID and finalMessage in m's popup when tapped.
     */
    public ImageView makeTableIcon(final int resID, int color, final String finalMessage) {
        final ImageView iv = new ImageView(m);
        iv.setBackgroundColor(m.mRes.getColor(R.color.background));
        if (color != 0) iv.setBackgroundColor(m.mRes.getColor(color));
        iv.setImageResource(resID);
        if (resID == R.color.transparent) {
            iv.setLayoutParams(new LinearLayout.LayoutParams(mHeighz * 2, mHeighz));

        } else {
            iv.setLayoutParams(new LinearLayout.LayoutParams(mHeighz, mHeighz));
            iv.setPadding(20, 20, 20, 20);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m.showDetailsInPopUp(resID, finalMessage);
                }
            });
        }
        return iv;
    }

    /**
     * Maps warning levels 0 to 3 to transparent, btnSelectedTextColor, orange and red. Any other
     * level returns 0, which makeTableIcon treats as its default background.
     */
    public int getBackResColour(int level) {
        int h = 0;
        switch (level) {
            case 0:
                h = R.color.transparent;
                break;
            case 1:
                h = R.color.btnSelectedTextColor;
                break;
            case 2:
                h = R.color.orange;
                break;
            case 3:
                h = R.color.red;
                break;

        }
        return h;
    }
}
