/*
 * Shows a six-week month calendar of the user's lands that have plants and, for a tapped day, the
 * pest and disease entries of each plant, narrowed by a land spinner and a plant spinner.
 * onCreateView inflates the layout only if MyLandFragment.LAND_LIST has a land with plants, then
 * runs initUI and starts a GetLandsTask. setSprayingData creates the calendar cursor, draws the
 * current month through upDateCalendar and wires the listeners in setOnclick, so the buttons and
 * spinners work only after it has run. The listeners store their filter in landDataNeeded and
 * sprayingWSListNeeded, which the month buttons reuse. itemSelect fills the day panel through
 * setDayDetailView.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandHarmsData;
import hu.zalroro.macrofarm.model.data.PlantData;
import hu.zalroro.macrofarm.model.data.SprayingWS;
import hu.zalroro.macrofarm.view.DayCell;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.CalendarFragmentLandSpinnerAdapter;
import hu.zalroro.macrofarm.view.adapters.CalendarFragmentPlantSpinnerAdapter;
import hu.zalroro.macrofarm.view.adapters.GridAdapter;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A CalendarFragment a naptár nézetet tartalmazza
 * A tartalmazó aktivitásnak implementálnia kell az {@link OnFragmentInteractionListener} interfészt.
 */
public class CalendarFragment extends Fragment {

    /**
     * Keys under which newInstance stores its two strings in the arguments Bundle and onCreate
     * reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Month cursor, null until setSprayingData creates it. Between redraws it points into the
     * displayed month, which the prev and next buttons shift by one.
     */
    private Calendar calendar;
    /**
     * Today's month as 1 to 12, set by setSprayingData.
     */
    private int month;
    private SimpleDateFormat mdformat;
    private ImageButton btnNext;
    private ImageButton btnPrev;
    private TextView txtDate;
    /**
     * Weekday of the 1st of the displayed month counted from Monday: Monday is 1 and Sunday is 7.
     */
    private int monthBeginningCell;
    /**
     * Subtracted from monthBeginningCell in upDateCalendar to place the first grid cell; the
     * arithmetic is traced there.
     */
    private int MAGIC_NUMBER = 2;
    /**
     * Six rows of seven days. upDateCalendar refills every slot on each redraw and itemSelect
     * reads a slot by grid position, so positions run 0 to 41.
     */
    private DayCell[] dayCells = new DayCell[42];
    private GridAdapter gridAdapter;
    private TextView currentYearTextView;
    private TextView currentMonthTextView;
    private ImageButton sprayingImageButton;
    private ImageButton sprayingHistoryImageButton;
    private LinearLayout harmView;
    private LinearLayout landView;
    private ArrayList<LandData> landItems;
    /**
     * Lands that have plants. onCreateView, resetPlants, the land listener and setSprayingData
     * each rebuild it, and sortLands searches whatever the last of them left here.
     */
    private List<LandData> landData;
    /**
     * Full spraying list as passed to setSprayingData; the all-plants choices in plantListener
     * draw with it.
     */
    private List<SprayingWS> sprayingWSList;
    private String mParam1;
    private String mParam2;
    /**
     * Host activity as set in onAttach, cleared again in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    public View mView;
    public GridView gridView;
    private Spinner spinnerLand;
    private Spinner spinnerPlants;
    private LinearLayout header;
    private int prevPosition = 43;
    private TextView dayDetailTextView;
    private TextView dayDetailLandTextView;
    private TextView dayDetailPlantTextView;
    private RelativeLayout daySelectedDetail;
    /**
     * Lands the grid currently shows. The month buttons redraw with this list, so a land filter
     * chosen in a spinner carries over when paging.
     */
    private List<LandData> landDataNeeded;
    /**
     * Spraying list used for redraws; setSprayingData fills it with a copy of the full list.
     */
    private List<SprayingWS> sprayingWSListNeeded;
    private LandData prevLand;
    private PlantData prevPlant;
    /**
     * Cell view last highlighted by itemSelect; the next pick returns it to a transparent
     * background.
     */
    public View selectedCellView;
    /**
     * Today's cell view once it has been picked; itemSelect gives it back its today background
     * when another cell is picked.
     */
    public View viewToday;
    private ScrollView scrollView;
    public LinearLayout cell;
    private LinearLayout landViewHolder;
    private ArrayList<PlantData> plantsData;
    /**
     * Set per harm in setDayDetailView; after that loop it holds the result for the last harm
     * whose dates parsed, and it decides which list is drawn.
     */
    private boolean outOfInterval;
    private Date endDate;
    private Date startDate;
    private Date date;
    private Date dayCellDate;
    /**
     * Date format that setDayDetailView sets for each plant and isProtected parses with, so
     * isProtected relies on setDayDetailView having set it.
     */
    private SimpleDateFormat sdf;
    /**
     * Built in setOnclick and passed into every plant or land spinner adapter; an adapter built
     * before setOnclick first runs receives null.
     */
    private AdapterView.OnItemClickListener plantListener;
    private AdapterView.OnItemClickListener landListener;
    private List<PlantData> plantDataNeeded;
    /**
     * Host activity, cast in onCreateView before initUI reads its action bar height.
     */
    private MainActivity m;
    /**
     * Counts month steps from the first drawn month: plus one per next press, minus one per
     * previous press.
     */
    private int calendarPosition = 0;
    /**
     * Highest pest and disease levels seen by getIdentifierForTableIcon, with -1 meaning none yet.
     * setDayDetailView resets both for each plant and sets the plant header icons from them.
     */
    int bugmax = -1;
    int morbicmax = -1;
    /**
     * Replaced by the Bundle passed to onCreateView, which may be null.
     */
    Bundle mSavedInstanceState = new Bundle();
    private LandData landDataClone;
    /**
     * Copy of the land chosen in plantListener whose plant list is cut down to the one picked
     * plant before drawing.
     */
    private LandData clonedLand;
    private ArrayList<PlantData> prevPlantData;
    private LandData landInPlantListener;
    /**
     * Side in pixels of the square grid. initUI replaces this default, and upDateCalendar divides
     * it by 7 for the cell size.
     */
    public int headerwidth = 1024;

    /**
     * Használja a factory metódust a param-ok létrehozására.
     *
     * @param param1 első paraméter.
     * @param param2 második paraméter.
     * @return Az új CalendarFragment instancia.
     */
    public static CalendarFragment newInstance(String param1, String param2) {
        // The strings travel in the arguments Bundle, which Android keeps when it recreates the
        // fragment, rather than in fields.
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built without newInstance, and both fields then
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    /**
     * eldönti, hogy van e vagy sem föld
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSavedInstanceState = savedInstanceState;
        // Without a land list no view is created and the method returns null.
        if (MyLandFragment.LAND_LIST != null) {
            // landData is the same list object as MyLandFragment.LAND_LIST, so the removals below
            // also drop plantless lands from that shared list.
            landData = MyLandFragment.LAND_LIST;

            // Removing a land shifts the next one into index i, so i and len step back to test
            // that slot again. Example: [A without plants, B without plants, C] removes A at index
            // 0, tests index 0 again, removes B, then keeps C.
            for (int i = 0, len = landData.size(); i < len; i++) {
                if (landData.get(i).PlantsData.size() == 0) {
                    LandData ld = landData.get(i);
                    landData.remove(ld);
                    len--;
                    i--;
                }
            }

            if (landData.size() > 0) {

                mView = inflater.inflate(R.layout.fragment_calendar, container, false);
                // m must be set before initUI, which reads m.mActionBarHeightAsPixel in landscape.
                m = (MainActivity) getActivity();

                initUI(mView);

                // Starts the background land task with this fragment and the calendar fragment
                // tag.
                new MacroTasks.GetLandsTask(m, this, m.getString(R.string.calendar_fragment)).execute();
            } else {
                ((MainActivity) getActivity()).toastUp("Először vegye fel a földjét!");
                // No land has plants: after the toast the fragment shows no view.
                return null;
            }

        } else {
            return null;
        }
        return mView;

    }


    public void onButtonPressed(Uri uri) {
        // Forwards only while a host is attached; after onDetach the call does nothing.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    /**
     * az UI inicializálása
     *
     * @param view view
     */
    private void initUI(View view) {
        gridView = view.findViewById(R.id.grid_view2);
        scrollView = view.findViewById(R.id.calendar_scroll_view);
        cell = view.findViewById(R.id.calendar_cell);
        daySelectedDetail = view.findViewById(R.id.calendar_day_selected_detail);

        gridView.setFocusable(false);

        spinnerLand = view.findViewById(R.id.calendar_land_spinner);
        spinnerPlants = view.findViewById(R.id.calendar_plant_spinner);

        // Both drop-down lists open as wide as the activity's width field.
        spinnerLand.setDropDownWidth(((MainActivity) getActivity()).width);
        spinnerPlants.setDropDownWidth(((MainActivity) getActivity()).width);


        header = view.findViewById(R.id.calendar_header);
        btnPrev = view.findViewById(R.id.calendar_prev_button);
        btnNext = view.findViewById(R.id.calendar_next_button);
        currentYearTextView = view.findViewById(R.id.calendar_current_year_text_view);
        currentMonthTextView = view.findViewById(R.id.calendar_current_month_text_view);
        sprayingImageButton = view.findViewById(R.id.calendar_upper_image_button);
        sprayingHistoryImageButton = view.findViewById(R.id.calendar_upper_left_image_button);
        dayDetailTextView = view.findViewById(R.id.calendar_day_detail_text_view);
        dayDetailLandTextView = view.findViewById(R.id.calendar_day_detail_land_text_view);
        dayDetailPlantTextView = view.findViewById(R.id.calendar_day_detail_plant_text_view);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) header.getLayoutParams();
        // In landscape the grid side is the width minus two action bar heights; in portrait it is
        // the full width. Example: a portrait width of 1080 gives cells of 1080/7 = 154 px in
        // upDateCalendar.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            headerwidth = ((MainActivity) getActivity()).width - 2 * m.mActionBarHeightAsPixel;
        } else {
            headerwidth = ((MainActivity) getActivity()).width;
        }

        LinearLayout gridContainer = view.findViewById(R.id.calendar_grid_container);
        // Container and grid are both made square, headerwidth by headerwidth, so six rows of
        // headerwidth/7 fit inside.
        gridContainer.setLayoutParams(new LinearLayout.LayoutParams(headerwidth, headerwidth));
        gridView.setLayoutParams(new LinearLayout.LayoutParams(headerwidth, headerwidth));

        landViewHolder = view.findViewById(R.id.calendar_fragment_land_list_view);

    }

    /**
     * beállítja a gombok és a spinnerek eseménykezelőit
     */
    private void setOnclick() {
        // The month changes before upDateCalendar, which reads the month back from calendar and
        // leaves it in the new month, so each press moves exactly one month. January steps to
        // December of the year before because the lenient Calendar rolls the field over.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
                upDateCalendar(landDataNeeded, sprayingWSListNeeded);
                calendarPosition--;

            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                upDateCalendar(landDataNeeded, sprayingWSListNeeded);
                calendarPosition++;

            }
        });

        // Opens the spraying date selector through MainActivity.changeFragment; the history button
        // below does the same with SprayingHistoryFragment.
        sprayingImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SprayingDateSelectorFragment sprayingDateSelectorFragment = new SprayingDateSelectorFragment();
                ((MainActivity) getActivity()).changeFragment(sprayingDateSelectorFragment, null, getString(R.string.spraying_date_selector_fragment));
            }
        });

        sprayingHistoryImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SprayingHistoryFragment sprayingHistoryFragment = new SprayingHistoryFragment();
                ((MainActivity) getActivity()).changeFragment(sprayingHistoryFragment, null, getString(R.string.spraying_history_fragment));
            }
        });

        // Handles a pick in the plant spinner, combined with whatever land the land spinner shows.
        this.plantListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlantData plantData = (PlantData) spinnerPlants.getAdapter().getItem(position);
                landInPlantListener = (LandData) spinnerLand.getSelectedItem();
                try {
                    clonedLand = (LandData) landInPlantListener.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                spinnerPlants.setSelection(position);
                // bugWarning -1 marks the "Minden Növény" entry that resetPlants and sortPlants
                // put at index 0; any other item is treated as one plant.
                if (plantData.bugWarning != -1) {
                    // One land: draw only a copy of it whose plant list holds just the picked
                    // plant, and keep that copy as landDataNeeded for paging.
                    if (landInPlantListener.Landid != -1) {
                        prevPlantData = new ArrayList<>(landInPlantListener.PlantsData);
                        ArrayList<PlantData> newlist = new ArrayList<>();
                        newlist.add(plantData);
                        clonedLand.PlantsData = newlist;
                        landDataNeeded = new ArrayList<>();
                        landDataNeeded.add(clonedLand);
                        upDateCalendar(landDataNeeded, sprayingWSListNeeded);
                    } else {
                        // All lands: sortLands lists every land carrying a plant of this name and
                        // reloads the land spinner with them; its first element is the "Minden
                        // föld" entry, removed here before drawing.
                        List<LandData> newLandData;
                        newLandData = new ArrayList<>(sortLands(plantData));
                        newLandData.remove(0);
                        upDateCalendar(newLandData, sprayingWSListNeeded);
                    }
                    hideSpinnerDropDown(spinnerPlants);
                } else {
                    // All plants on all lands: restore the land spinner and draw every land with
                    // the full spraying list.
                    if (landInPlantListener.Landid == -1) {
                        resetLands();

                        upDateCalendar(MyLandFragment.LAND_LIST, sprayingWSList);
                    } else {
                        // All plants on one land: narrow the plant spinner to this land's plants
                        // and draw only this land.
                        landDataNeeded = new ArrayList<>();
                        sortPlants((LandData) spinnerLand.getSelectedItem());
                        landDataNeeded.add((LandData) spinnerLand.getSelectedItem());
                        upDateCalendar(landDataNeeded, sprayingWSList);
                    }
                    hideSpinnerDropDown(spinnerPlants);
                }
            }
        };


        // Handles a pick in the land spinner; the entry at index 0 has Landid -1 and stands for
        // all lands.
        landListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                LandData selectedLand = (LandData) spinnerLand.getAdapter().getItem(position);

                spinnerLand.setSelection(position);

                if (selectedLand.Landid != -1) {
                    resetPlants();

                    PlantData plantData = (PlantData) spinnerPlants.getAdapter().getItem(position);
                    // The plant spinner has just been refilled with every plant; only when its
                    // item at this same position is not the all-plants entry is it narrowed to the
                    // chosen land and the grid redrawn.
                    if (plantData.bugWarning != -1) {
                        landDataNeeded = new ArrayList<>();
                        sortPlants(selectedLand);
                        landDataNeeded.add(selectedLand);
                        upDateCalendar(landDataNeeded, sprayingWSListNeeded);
                    }
                    hideSpinnerDropDown(spinnerLand);

                } else {
                    // All lands: rebuild the plantless-free copy of LAND_LIST, make it the paging
                    // list and reset both spinners before drawing.
                    landData = new ArrayList<>(MyLandFragment.LAND_LIST);

                    for (int i = 0, len = landData.size(); i < len; i++) {
                        if (landData.get(i).PlantsData.size() == 0) {
                            LandData ld = landData.get(i);
                            landData.remove(ld);
                            len--;
                            i--;
                        }
                    }
                    landDataNeeded = new ArrayList<>(landData);
                    resetLands();
                    resetPlants();
                    upDateCalendar(landDataNeeded, sprayingWSListNeeded);
                    hideSpinnerDropDown(spinnerLand);
                }
            }
        };

        // Land spinner items: every land with plants behind a "Minden föld" entry whose Landid -1
        // the listeners test for.
        landItems = new ArrayList<>();
        landItems.addAll(landData);


        LandData allLands = new LandData();
        allLands.Landid = -1;

        allLands.Farmname = "Minden föld";
        landItems.add(0, allLands);

        // Without a context the land spinner keeps its previous adapter.
        if (getContext() != null) {
            CalendarFragmentLandSpinnerAdapter calendarFragmentLandSpinnerAdapter = new CalendarFragmentLandSpinnerAdapter(getContext(), R.layout.item_calendar_land_spinner, landItems, landListener);
            spinnerLand.setAdapter(calendarFragmentLandSpinnerAdapter);
        }
        // plantListener is already assigned above, so the plant adapter built here gets the live
        // listener.
        resetPlants();
    }

    /**
     * egy elemre klikkeléskor azt megkülönbözteti a többitől, valamint meghívja a setDayDetailView metódust, ami az adatokat feltölti.
     *
     * @param calendarLinearLayout
     * @param position
     */
    public void itemSelect(View calendarLinearLayout, int position) {
        ((MainActivity) getActivity()).selectedCalendarItem = position;

        // Clear the previous highlight unless the same cell is tapped again; the today cell gets
        // its own background back instead of transparency, so today stays marked.
        if (selectedCellView != null && selectedCellView != calendarLinearLayout) {
            selectedCellView.setBackgroundResource(R.color.transparent);
        }
        if (viewToday != null && viewToday != calendarLinearLayout) {
            viewToday.setBackgroundResource(R.drawable.calendar_cell_currnet_day_background);
        }
        ((MainActivity) getActivity()).selectedCalendarItemView = calendarLinearLayout;
        calendarLinearLayout.setBackgroundResource(R.drawable.calendar_cell_selected_day_background);
        // position indexes dayCells, so it must be between 0 and 41.
        DayCell dayCell = dayCells[position];

        Date dayCellDate = dayCell.getDate();
        List<LandData> landDatas = new ArrayList<>(dayCell.getLandData());

        // Heading text: year, full month name in Hungarian and the day followed by a dot.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMMM d. ",
                new Locale("hu"));

        String dayMonthDay = dateFormat.format(dayCellDate.getTime());
        dayDetailTextView.setText("" + dayMonthDay);

        // Removes the previous day's land rows before the new ones are added.
        landViewHolder.removeAllViews();

        // With no lands only the date heading is shown; a ParseException is printed and leaves the
        // list as far as it was built.
        if (getContext() != null && landDatas.size() > 0) {
            try {
                setDayDetailView(landDatas, dayCellDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        selectedCellView = calendarLinearLayout;


        // Compares day of month, month and year of the cell with today using the older Date
        // getters; a match makes this view the today view that later picks restore.
        Date today = new Date();

        if (dayCells[position].getDate().getDate() == today.getDate() && dayCells[position].getDate().getMonth() == today.getMonth() && dayCells[position].getDate().getYear() == today.getYear()) {
            viewToday = calendarLinearLayout;
        }


        // upDateCalendar hides the panel on every redraw, so only the first pick after a redraw
        // shows it. After 200 ms the scroll view animates down to the grid's bottom edge, which
        // brings the panel to the top.
        if (daySelectedDetail.getVisibility() == View.GONE) {
            daySelectedDetail.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null) {
                        scrollToWithAnimate(0, gridView.getBottom(), scrollView);
                    }
                }
            }, 200);
        }
    }

    /**
     * visszaadja a kártevő/kórokozó szintjéhez tartozó ikont, és frissíti a legmagasabb szintet
     *
     * @param isBug    kártevő vagy sem
     * @param iconType ikon identifikációja
     * @return az identifikációhoz tartozó ikont adja vissza
     */
    public int getIdentifierForTableIcon(Boolean isBug, int iconType) {

        // The running maximum is raised even when a caller only compares the result; repeated
        // calls with the same level leave it unchanged.
        if (isBug) {
            if (iconType > bugmax) {
                bugmax = iconType;
            }
        } else {
            if (iconType > morbicmax) {
                morbicmax = iconType;
            }
        }

        // Level 1 yields 0, which ImageView.setImageResource treats as no image; levels 2 to 4
        // pick a pest or disease icon by isBug; any other value, 0 and 5 included, gives the
        // protected icon. Example: isBug true and level 3 return mf_ikon_pest3 and raise bugmax to
        // at least 3.
        if (iconType == 1) {
            return 0;
        } else if (iconType == 2) {
            if (isBug) {
                return R.drawable.mf_ikon_pest2;
            } else {
                return R.drawable.mf_ikon_morbific2;
            }
        } else if (iconType == 3) {
            if (isBug) {
                return R.drawable.mf_ikon_pest3;
            } else {
                return R.drawable.mf_ikon_morbific3;
            }
        } else if (iconType == 4) {
            if (isBug) {
                return R.drawable.mf_ikon_pest4;
            } else {
                return R.drawable.mf_ikon_morbific4;
            }
        }
        return R.drawable.mf_ikon_protected;
    }

    /**
     * amikor rákattint a calendar-ban egy dátum cellájára, akkor a kiválasztott cellához tartoznak az adatok. Ezek az adatok
     * (pl.:amit egy listán meg lehet nézni, hogy milyen föld, milyen termés, milyen veszély lehet) itt felszedi és a
     * calendar-ba megjeleníti.
     * ha nincs adat, akkor is oda kiírja a dátumot.
     *
     * @param landDatas   az adatok
     * @param dayCellDate dátum
     * @throws ParseException
     */
    private void setDayDetailView(List<LandData> landDatas, Date dayCellDate) throws ParseException {
        // Every land row is added to landViewHolder, visible or not; a row with no visible plant
        // is hidden.
        boolean landVisible;
        for (int i = 0; i < landDatas.size(); i++) {

            boolean plantVisible = false;
            LayoutInflater inflaterPlant = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            landView = (LinearLayout) inflaterPlant.inflate(R.layout.item_calendar_fragment_land_list_view, null);
            if (landView != null) {
                TextView landNameTextView = landView.findViewById(R.id.calendar_day_detail_land_text_view);

                LandData landData = landDatas.get(i);
                // plantsData is the land's own list, so the sort below reorders the plants inside
                // that LandData.
                plantsData = landData.PlantsData;

                landNameTextView.setText(landData.Farmname);
                LinearLayout plantsHolderLayout = landView.findViewById(R.id.calendar_fragment_day_detail_plants_list_view);

                if (plantsData != null && plantsData.size() > 0) {

                    // Plants with more harms come first; below KitKat the comparator returns 0 and
                    // the stable sort keeps the order.
                    Collections.sort(plantsData, new Comparator<PlantData>() {
                        @Override
                        public int compare(PlantData o1, PlantData o2) {
                            int result = 0;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                result = -Integer.compare(o1.harms.size(), o2.harms.size());
                            }
                            return result;
                        }
                    });


                    for (int j = 0; j < plantsData.size(); j++) {

                        LinearLayout harmWrapper = (LinearLayout) inflaterPlant.inflate(R.layout.item_calendar_fragment_day_detail_plants_list_view, null);
                        ImageView bugsImage = harmWrapper.findViewById(R.id.plant_bugs_image);
                        ImageView mushroomImage = harmWrapper.findViewById(R.id.plant_mushrooms_image);
                        // Clear both header icons; the drawing branches set them again.
                        bugsImage.setImageResource(0);
                        mushroomImage.setImageResource(0);
                        // The cell date as yyyy-MM-dd text is parsed again further down to get the
                        // same day at midnight.
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        String dateToString = sdf.format(dayCellDate);


                        if (harmWrapper != null) {
                            TextView plantNameTextView = harmWrapper.findViewById(R.id.calendar_day_detail_plant_text_view);

                            LinearLayout harmsHolderLayout = harmWrapper.findViewById(R.id.item_calendar_fragment_day_detail_plants_list_view_harms_list_view);

                            plantNameTextView.setText(plantsData.get(j).Plantname + " (" + plantsData.get(j).Planttype + ")");
                            final RelativeLayout plantHeader = harmWrapper.findViewById(R.id.calendar_day_detail_plant_header);
                            final ImageView arrow = harmWrapper.findViewById(R.id.item_calendar_fragment_day_detail_plants_list_view_arrow_icon);
                            final LinearLayout linearLayout = harmWrapper.findViewById(R.id.item_calendar_fragment_day_detail_plants_list_view_linear_layout);
                            // Each plant's harm details start collapsed; tapping the header
                            // toggles them and swaps the arrow icon.
                            linearLayout.setVisibility(View.GONE);

                            plantHeader.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (linearLayout.getVisibility() == View.VISIBLE) {
                                        linearLayout.setVisibility(View.GONE);
                                        arrow.setImageResource(R.drawable.icon_arrow2_4);
                                    } else {
                                        linearLayout.setVisibility(View.VISIBLE);
                                        arrow.setImageResource(R.drawable.icon_arrow2_2);
                                    }
                                }
                            });


                            // harmDatas collects harms active on the cell's day,
                            // protectedHarmDatas those whose protection period covers it.
                            List<LandHarmsData> harmDatas = new ArrayList<LandHarmsData>();
                            List<LandHarmsData> protectedHarmDatas = new ArrayList<LandHarmsData>();
                            // Everything down to the drawing sits inside this check, so a plant
                            // without harms gets no rows, even when it has
                            // inactiveButProtectedHarms entries.
                            if (plantsData.get(j).harms != null && plantsData.get(j).harms.size() > 0) {

                                for (int k = 0; k < plantsData.get(j).harms.size(); k++) {
                                    try {
                                        // isProtected below receives this field copy of the date.
                                        this.dayCellDate = dayCellDate;


                                        // A harm whose Start_date or End_date does not parse is
                                        // skipped by the catch.
                                        endDate = sdf.parse(plantsData.get(j).harms.get(k).End_date);
                                        startDate = sdf.parse(plantsData.get(j).harms.get(k).Start_date);


                                        // The test looks only at the cell's date: its distance
                                        // from today must be 0 to 6, so today and the next six
                                        // days count. Example: a cell two days ahead gives 2 and
                                        // the harm is active; yesterday gives -1 and only
                                        // protection is checked. For one day every parsed harm
                                        // lands on the same side.
                                        if (daybetween(dayCellDate, plantsData.get(j).harms.get(k).harmIconIndex.size()) < 7 && daybetween(dayCellDate, plantsData.get(j).harms.get(k).harmIconIndex.size()) >= 0) {
                                            Log.v("dayb", String.valueOf(daybetween(dayCellDate, plantsData.get(j).harms.get(k).harmIconIndex.size())));
                                            harmDatas.add(plantsData.get(j).harms.get(k));
                                            outOfInterval = false;
                                        } else {
                                            outOfInterval = true;
                                            if (plantsData.get(j).harms.get(k).protectionStartDate != null && plantsData.get(j).harms.get(k).protectionEndDate != null) {
                                                if (isProtected(plantsData.get(j).harms.get(k).protectionStartDate, plantsData.get(j).harms.get(k).protectionEndDate, this.dayCellDate)) {
                                                    protectedHarmDatas.add(plantsData.get(j).harms.get(k));
                                                }
                                            }
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Protection-only harms join the protected list when their period
                                // covers the day.
                                for (LandHarmsData harm : plantsData.get(j).inactiveButProtectedHarms) {

                                    if (isProtected(harm.protectionStartDate, harm.protectionEndDate, this.dayCellDate)) {
                                        protectedHarmDatas.add(harm);
                                    }
                                }
                                // Name order brings entries with equal names next to each other;
                                // the loop below compares only neighbours, so this sort must come
                                // first.
                                Collections.sort(protectedHarmDatas, new Comparator<LandHarmsData>() {
                                    @Override
                                    public int compare(LandHarmsData o1, LandHarmsData o2) {
                                        return o1.HarmName.compareTo(o2.HarmName);
                                    }
                                });


                                // Removes an entry when the next one has the same Harmid, PlantId
                                // and landId, and steps k back to compare the shifted element.
                                // Example: [A#5, A#5, B#7] drops the first A#5, then compares A#5
                                // with B#7 and keeps both.
                                for (int k = 0, len2 = protectedHarmDatas.size(); k < len2 - 1; k++) {
                                    int harmsIdOne = protectedHarmDatas.get(k).Harmid;
                                    int plantId = protectedHarmDatas.get(k).PlantId;
                                    int landId = protectedHarmDatas.get(k).landId;
                                    if (protectedHarmDatas.get(k + 1).Harmid == harmsIdOne && protectedHarmDatas.get(k + 1).PlantId == plantId && protectedHarmDatas.get(k + 1).landId == landId) {
                                        protectedHarmDatas.remove(k);
                                        len2--;
                                        k--;
                                    }
                                }
                                // The same protection-only harms also join the active list, so an
                                // active day shows them beside the running harms.
                                for (LandHarmsData harm : plantsData.get(j).inactiveButProtectedHarms) {

                                    if (isProtected(harm.protectionStartDate, harm.protectionEndDate, this.dayCellDate)) {
                                        harmDatas.add(harm);
                                    }
                                }


                                Collections.sort(harmDatas, new Comparator<LandHarmsData>() {
                                    @Override
                                    public int compare(LandHarmsData o1, LandHarmsData o2) {
                                        return o1.HarmName.compareTo(o2.HarmName);
                                    }
                                });

                                // Same neighbour deduplication as above, applied to the active
                                // list.
                                for (int k = 0, len = harmDatas.size(); k < len - 1; k++) {
                                    int harmsIdOne = harmDatas.get(k).Harmid;
                                    int plantId = harmDatas.get(k).PlantId;
                                    int landId = harmDatas.get(k).landId;

                                    if (harmDatas.get(k + 1).Harmid == harmsIdOne && harmDatas.get(k + 1).PlantId == plantId && harmDatas.get(k + 1).landId == landId) {
                                        harmDatas.remove(k);
                                        len--;
                                        k--;

                                    }
                                }

                                // The active view needs the day in range and at least one entry;
                                // out of range, the protected-only view is drawn if it has
                                // entries.
                                if (harmDatas.size() > 0 && outOfInterval == false) {
                                    // The maxima restart per plant so the header icons show only
                                    // this plant's highest levels.
                                    bugmax = -1;
                                    morbicmax = -1;
                                    // Protected entries move to the top; the sort is stable, so
                                    // each group stays in name order.
                                    Collections.sort(harmDatas, new Comparator<LandHarmsData>() {
                                        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                                        @Override
                                        public int compare(LandHarmsData o1, LandHarmsData o2) {
                                            return -Boolean.compare(o1.isProtected, o2.isProtected);
                                        }
                                    });

                                    for (int k = 0; k < harmDatas.size(); k++) {
                                        harmView = (LinearLayout) inflaterPlant.inflate(R.layout.item_calendar_harm_list_view, null);
                                        if (harmView != null) {

                                            ImageView harmImage = harmView.findViewById(R.id.calendar_harm_item_image_view);
                                            TextView harmNameTV = harmView.findViewById(R.id.calendar_harm_item_text_view);
                                            TextView harmEndDate = harmView.findViewById(R.id.calendar_harm_end_date_item_text_view);

                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                                            try {
                                                if (harmDatas.get(k).protectionStartDate != null && harmDatas.get(k).protectionEndDate != null) {
                                                    startDate = format.parse(harmDatas.get(k).protectionStartDate);
                                                    endDate = format.parse(harmDatas.get(k).protectionEndDate);
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            // harmIconIndex holds one level per day from today and
                                            // is read at daybetween, which the range test kept
                                            // between 0 and 6; an empty list gets
                                            // R.drawable.placeholder instead.
                                            if (harmDatas.get(k).harmIconIndex.size() > 0) {
                                                if (harmDatas.get(k).Harmtype == 1) {
                                                    harmImage.setImageResource(getIdentifierForTableIcon(false, harmDatas.get(k).harmIconIndex.get(daybetween(dayCellDate, harmDatas.get(k).harmIconIndex.size()))));
                                                    // For a protected level the protection end date is
                                                    // shown in normal text. A result of 0 (level 1)
                                                    // hides the row. Any other level gets red
                                                    // text and "-" in place of a date.
                                                    if (getIdentifierForTableIcon(false, harmDatas.get(k).harmIconIndex.get(daybetween(dayCellDate, harmDatas.get(k).harmIconIndex.size()))) == R.drawable.mf_ikon_protected) {
                                                        harmNameTV.setTextColor(getContext().getResources().getColor(R.color.textColor));
                                                        harmEndDate.setTextColor(getContext().getResources().getColor(R.color.textColor));
                                                        harmEndDate.setText(harmDatas.get(k).protectionEndDate + "");
                                                    } else if (getIdentifierForTableIcon(false, harmDatas.get(k).harmIconIndex.get(daybetween(dayCellDate, harmDatas.get(k).harmIconIndex.size()))) == 0) {
                                                        harmView.setVisibility(View.GONE);
                                                        harmImage.setVisibility(View.GONE);
                                                        harmNameTV.setVisibility(View.GONE);
                                                        harmEndDate.setVisibility(View.GONE);
                                                    } else {
                                                        harmNameTV.setTextColor(getContext().getResources().getColor(R.color.red_text_color));
                                                        harmEndDate.setTextColor(getContext().getResources().getColor(R.color.red_text_color));
                                                        harmEndDate.setText("-");
                                                    }
                                                } else {
                                                    // Any Harmtype other than 1 uses the pest icons,
                                                    // with the same three outcomes as the disease
                                                    // branch.
                                                    harmImage.setImageResource(getIdentifierForTableIcon(true, harmDatas.get(k).harmIconIndex.get(daybetween(dayCellDate, harmDatas.get(k).harmIconIndex.size()))));
                                                    // The zero test below parses dateToString, which is
                                                    // the cell's day at midnight; daybetween trims the
                                                    // time anyway, so it reads the same index as
                                                    // dayCellDate gives.
                                                    if (getIdentifierForTableIcon(true, harmDatas.get(k).harmIconIndex.get(daybetween(dayCellDate, harmDatas.get(k).harmIconIndex.size()))) == R.drawable.mf_ikon_protected) {
                                                        harmNameTV.setTextColor(getContext().getResources().getColor(R.color.textColor));
                                                        harmEndDate.setTextColor(getContext().getResources().getColor(R.color.textColor));
                                                        harmEndDate.setText(harmDatas.get(k).protectionEndDate + "");
                                                    } else if (getIdentifierForTableIcon(true, harmDatas.get(k).harmIconIndex.get(daybetween(format.parse(dateToString), harmDatas.get(k).harmIconIndex.size()))) == 0) {
                                                        harmView.setVisibility(View.GONE);
                                                        harmImage.setVisibility(View.GONE);
                                                        harmNameTV.setVisibility(View.GONE);
                                                        harmEndDate.setVisibility(View.GONE);
                                                    } else {
                                                        harmNameTV.setTextColor(getContext().getResources().getColor(R.color.red_text_color));
                                                        harmEndDate.setTextColor(getContext().getResources().getColor(R.color.red_text_color));
                                                        harmEndDate.setText("-");
                                                    }
                                                }
                                            } else {
                                                // No levels at all: R.drawable.placeholder with red
                                                // text and "-".
                                                harmImage.setImageResource(R.drawable.placeholder);
                                                harmNameTV.setTextColor(getContext().getResources().getColor(R.color.red_text_color));
                                                harmEndDate.setTextColor(getContext().getResources().getColor(R.color.red_text_color));
                                                harmEndDate.setText("-");
                                            }


                                            harmNameTV.setText(harmDatas.get(k).HarmName + "");
                                            // finalK copies k for the click listener, which can
                                            // only capture effectively final locals.
                                            final int finalK = k;
                                            harmNameTV.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The popup text is the harm name and its id joined
                                                    // by a slash, shown in red.
                                                    m.showDetailsInPopUp(m.mRes.getColor(R.color.red_text_color), harmDatas.get(finalK).HarmName + "/" + String.valueOf(harmDatas.get(finalK).Harmid));
                                                }
                                            });
                                        }


                                        // Header icons follow the highest level drawn so far for
                                        // this plant, so after the last row they show the plant's
                                        // maximum. Example: disease levels 2 and 4 leave morbicmax
                                        // at 4 and the mushroom image at mf_ikon_morbific4.
                                        if (bugmax != -1) {
                                            bugsImage.setImageResource(getIdentifierForTableIcon(true, bugmax));

                                        }
                                        if (morbicmax != -1) {
                                            mushroomImage.setImageResource(getIdentifierForTableIcon(false, morbicmax));

                                        }

                                        // Rows are added in order, so index k equals the current
                                        // child count; rows hidden for level 1 are still added.
                                        harmsHolderLayout.addView(harmView, k);
                                    }

                                } else if (protectedHarmDatas.size() > 0 && outOfInterval == true) {

                                    // Protected-only view: every row gets the protected icon,
                                    // normal text colour and the protection end date.
                                    boolean isMorbificProtected = false;
                                    boolean isBugProtected = false;

                                    for (int k = 0; k < protectedHarmDatas.size(); k++) {
                                        harmView = (LinearLayout) inflaterPlant.inflate(R.layout.item_calendar_harm_list_view, null);
                                        if (harmView != null) {

                                            ImageView harmImage = harmView.findViewById(R.id.calendar_harm_item_image_view);
                                            TextView harmNameTV = harmView.findViewById(R.id.calendar_harm_item_text_view);
                                            TextView harmEndDate = harmView.findViewById(R.id.calendar_harm_end_date_item_text_view);

                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                                            try {
                                                if (protectedHarmDatas.get(k).protectionStartDate != null && protectedHarmDatas.get(k).protectionEndDate != null) {
                                                    startDate = format.parse(protectedHarmDatas.get(k).protectionStartDate);
                                                    endDate = format.parse(protectedHarmDatas.get(k).protectionEndDate);
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            // Harmtype 1 marks the disease header as protected,
                                            // any other type the pest header.
                                            if (protectedHarmDatas.get(k).Harmtype == 1) {
                                                harmImage.setImageResource(R.drawable.mf_ikon_protected);
                                                harmNameTV.setTextColor(getContext().getResources().getColor(R.color.textColor));
                                                harmEndDate.setTextColor(getContext().getResources().getColor(R.color.textColor));
                                                harmEndDate.setText(protectedHarmDatas.get(k).protectionEndDate + "");
                                                isMorbificProtected = true;
                                            } else {
                                                harmImage.setImageResource(R.drawable.mf_ikon_protected);
                                                harmNameTV.setTextColor(getContext().getResources().getColor(R.color.textColor));
                                                harmEndDate.setTextColor(getContext().getResources().getColor(R.color.textColor));
                                                harmEndDate.setText(protectedHarmDatas.get(k).protectionEndDate + "");
                                                isBugProtected = true;

                                            }


                                            harmNameTV.setText(protectedHarmDatas.get(k).HarmName + "");
                                            final int finalK = k;
                                            harmNameTV.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Tapping opens BugDetailFragment with the harm id
                                                    // under "id", unlike the popup of the active view.
                                                    Bundle data = new Bundle();
                                                    data.putInt("id", protectedHarmDatas.get(finalK).Harmid);
                                                    ((MainActivity) getActivity()).changeFragment(new BugDetailFragment(), data, getActivity().getString(R.string.bug_detail_fragment));
                                                }
                                            });
                                        }
                                        // isMorbificProtected and isBugProtected stay true once
                                        // set. The header icon switches to protected as soon as any
                                        // listed harm of that type has been drawn.
                                        if (isBugProtected != false) {
                                            bugsImage.setImageResource(R.drawable.mf_ikon_protected);

                                        }
                                        if (isMorbificProtected != false) {

                                            mushroomImage.setImageResource(R.drawable.mf_ikon_protected);
                                        }
                                        harmsHolderLayout.addView(harmView, k);

                                    }
                                }
                            }
                            // The plant counts as shown only if at least one harm row is visible;
                            // rows hidden for level 1 do not count.
                            plantVisible = false;
                            for (int k = 0; k < harmsHolderLayout.getChildCount(); k++) {
                                if (harmsHolderLayout.getChildAt(k).getVisibility() == View.VISIBLE) {
                                    plantVisible = true;
                                }
                            }

                        }

                        // Plants without a visible row are not added to the land at all.
                        if (plantVisible) {
                            plantsHolderLayout.addView(harmWrapper);

                        }
                    }

                    // The land stays visible if any plant row in it is visible.
                    landVisible = false;
                    for (int j = 0; j < plantsHolderLayout.getChildCount(); j++) {
                        if (plantsHolderLayout.getChildAt(j).getVisibility() == View.VISIBLE) {
                            landVisible = true;

                        }
                    }
                } else {
                    landVisible = false;
                }

            } else {
                landVisible = false;
            }
            if (!landVisible) {

                landView.setVisibility(View.GONE);

            }
            // Adding every land, hidden or not, keeps the child count equal to i, which
            // addView(view, i) needs as a valid index.
            landViewHolder.addView(landView, i);

        }
    }


    /**
     * A dátum időrészét nullázza (óra, perc, másodperc, ezredmásodperc)
     *
     * @param first a dátum
     * @return a nap kezdetére állított dátum
     */
    public Date trim(Date first) {
        // Uses the default time zone, so the result is local midnight of the same day.
        Calendar cal = Calendar.getInstance(); // locale-specific
        cal.setTime(first);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        return cal.getTime();
    }


    /**
     * Visszaadja, hány nap telik el a mai naptól a megadott dátumig
     *
     * @param prevDate dátum
     * @param cellSize nem használt
     * @return a napok száma (múltbeli dátumnál negatív)
     */
    public int daybetween(Date prevDate, int cellSize) {


        // Both dates are cut to local midnight and the gap in milliseconds is divided by
        // 86,400,000, which fits in an int, truncating toward zero. Example: a cell three days
        // ahead gives 3, a cell yesterday gives -1.
        Date now = Calendar.getInstance().getTime();

        long diff = trim(prevDate).getTime() - trim(now).getTime();

        int daysprev = (int) (diff / (1000 * 60 * 60 * 24));

        return daysprev;
    }

    /**
     * A föld spinnert az összes, növénnyel rendelkező földre állítja vissza.
     */
    private void resetLands() {
        // Works on a copy, so removing plantless lands leaves MyLandFragment.LAND_LIST itself
        // untouched.
        List<LandData> lands = new ArrayList<>(MyLandFragment.LAND_LIST);


        for (int i = 0, len = lands.size(); i < len; i++) {
            if (lands.get(i).PlantsData.size() == 0) {
                LandData ld = lands.get(i);
                lands.remove(ld);
                len--;
                i--;
            }
        }


        // Entry with Landid -1 at index 0, which landListener reads as all lands.
        LandData allLands = new LandData();
        allLands.Landid = -1;

        allLands.Farmname = "Minden föld";
        lands.add(0, allLands);
        if (getContext() != null) {
            CalendarFragmentLandSpinnerAdapter calendarFragmentLandSpinnerAdapter = new CalendarFragmentLandSpinnerAdapter(getContext(), R.layout.item_calendar_land_spinner, lands, landListener);

            spinnerLand.setAdapter(calendarFragmentLandSpinnerAdapter);
        }

    }

    /**
     * A növény spinnert az összes föld növényeivel tölti fel.
     */
    private void resetPlants() {

        // Also replaces the landData field that sortLands later searches.
        landData = new ArrayList<>(MyLandFragment.LAND_LIST);

        for (int i = 0, len = landData.size(); i < len; i++) {
            if (landData.get(i).PlantsData.size() == 0) {
                LandData ld = landData.get(i);
                landData.remove(ld);
                len--;
                i--;
            }
        }
        List<PlantData> plantItems = new ArrayList<>();

        // Collects each plant once across all lands; contains compares with PlantData's equals.
        for (int i = 0; i < landData.size(); i++) {
            for (int j = 0; j < landData.get(i).PlantsData.size(); j++) {


                if (!plantItems.contains(landData.get(i).PlantsData.get(j))) {
                    plantItems.add(landData.get(i).PlantsData.get(j));
                }


            }

        }
        // Entry with bugWarning -1 at index 0, which plantListener reads as all plants.
        PlantData plantData = new PlantData();
        plantData.Plantname = "Minden Növény";
        plantData.bugWarning = -1;
        plantItems.add(0, plantData);


        // The adapter receives the current plantListener, which is null if setOnclick has not yet
        // run.
        CalendarFragmentPlantSpinnerAdapter calendarFragmentPlantSpinnerContainerAdapter = new CalendarFragmentPlantSpinnerAdapter(getContext(), R.layout.item_calendar_plant_spiner, plantItems, plantListener);
        spinnerPlants.setAdapter(calendarFragmentPlantSpinnerContainerAdapter);

    }

    /**
     * A növény spinnert a megadott föld növényeivel tölti fel.
     * @param landData az adat
     */
    private void sortPlants(LandData landData) {

        // Same list shape as resetPlants, limited to one land's plants with duplicates dropped.
        List<PlantData> plantItems = new ArrayList<>();
        for (int j = 0; j < landData.PlantsData.size(); j++) {
            if (!plantItems.contains(landData.PlantsData.get(j))) {
                plantItems.add(landData.PlantsData.get(j));
            }

        }
        PlantData plantData = new PlantData();
        plantData.Plantname = "Minden Növény";
        plantData.bugWarning = -1;
        plantItems.add(0, plantData);

        CalendarFragmentPlantSpinnerAdapter calendarFragmentPlantSpinnerContainerAdapter = new CalendarFragmentPlantSpinnerAdapter(getContext(), R.layout.item_calendar_plant_spiner, plantItems, plantListener);
        spinnerPlants.setAdapter(calendarFragmentPlantSpinnerContainerAdapter);


    }

    /**
     * A föld spinnerbe azokat a földeket teszi, amelyeken a megadott növény szerepel.
     *
     * @param plantData Adat
     * @return visszatér a landDatas az adatokkal
     */
    private List<LandData> sortLands(PlantData plantData) {

        // The set keeps each clone once by LandData's equals and hashCode; its iteration order,
        // and so the spinner order, is not fixed.
        Set<LandData> landDatas = new HashSet<>();
        LandData allLands = new LandData();
        allLands.Landid = -1;

        allLands.Farmname = "Minden föld";

        for (int i = 0; i < landData.size(); i++) {
            for (int j = 0; j < landData.get(i).PlantsData.size(); j++) {
                // Matches by plant name; each match adds a clone of the land whose plant list
                // holds only the matched plant.
                if (landData.get(i).PlantsData.get(j).Plantname.equals(plantData.Plantname)) {
                    try {
                        landDataClone = (LandData) landData.get(i).clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }


                    List<PlantData> pd = new ArrayList<>();
                    pd.add(landData.get(i).PlantsData.get(j));
                    landDataClone.PlantsData = (ArrayList<PlantData>) pd;
                    landDatas.add(landDataClone);
                }

            }

        }

        // Both the returned list and the spinner items start with the "Minden föld" entry;
        // plantListener removes it before drawing.
        List<LandData> newLandData = new ArrayList<>();
        newLandData.add(allLands);
        newLandData.addAll(landDatas);
        if (getContext() != null) {
            CalendarFragmentLandSpinnerAdapter calendarFragmentLandSpinnerAdapter = new CalendarFragmentLandSpinnerAdapter(getContext(), R.layout.item_calendar_land_spinner, newLandData, landListener);

            spinnerLand.setAdapter(calendarFragmentLandSpinnerAdapter);
        }
        return newLandData;

    }

    /**
     * az UI-t frissíti, feltölti a kapott adatokkal
     * @param landDatas a föld adatai
     * @param sprayingWSList spray adatai
     */

    private void upDateCalendar(List<LandData> landDatas, List<SprayingWS> sprayingWSList) {


        // From the 1st, DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7; subtracting one and
        // moving Sunday to 7 gives a Monday-based 1 to 7.
        calendar.set(Calendar.DATE, 1);
        monthBeginningCell = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (monthBeginningCell == 0) {
            monthBeginningCell = 7;
        }


        int currentYear, currentMonth;
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentYearTextView.setText(currentYear + "");
        currentMonthTextView.setText(getMonth(currentMonth));

        ((MainActivity) getActivity()).selectedCalendarItem = -1;

        // Setting DATE to 2 minus monthBeginningCell moves to the Monday on or before the 1st,
        // since the lenient Calendar reads 0 as the previous month's last day. Example: a month
        // starting on Wednesday gives 3 and DATE -1, two days before the 1st, so the 1st sits in
        // cell 2.
        calendar.set(Calendar.DATE, -(monthBeginningCell - MAGIC_NUMBER));

        for (int i = 0; i < dayCells.length; i++) {

            DayCell dayCell = new DayCell();

            // Days outside the displayed month get grey text.
            if (currentMonth != calendar.get(Calendar.MONTH) + 1) {

                dayCell.setColor(getResources().getColor(R.color.calendar_gray_text_color));
            } else {

                dayCell.setColor(getResources().getColor(R.color.black));
            }

            // Every cell receives the same two list objects plus its own date.
            dayCell.setLandData(landDatas);
            dayCell.setSprayingWSListData(sprayingWSList);
            dayCell.setDate(calendar.getTime());
            dayCells[i] = dayCell;
            calendar.add(Calendar.DATE, 1);
        }
        // Width and height of each cell are headerwidth/7.
        gridAdapter = new GridAdapter(getContext(), this, dayCells, headerwidth / 7, headerwidth / 7, 0);
        gridView.setAdapter(gridAdapter);

        // A redraw hides the day panel; itemSelect shows it again.
        daySelectedDetail.setVisibility(View.GONE);

        // After 42 days the cursor sits 36 to 42 days past the 1st, in the following month, so
        // this steps it back into the displayed month for the next button press; from January it
        // rolls back to December.
        if (currentMonth != calendar.get(Calendar.MONTH) + 1) {

            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Ezekkel az interfészekkel léphetsz kapcsolatba a fragmentás aktivitástal.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    public static void hideSpinnerDropDown(Spinner spinner) {
        try {
            // Calls Spinner's protected onDetachedFromWindow through reflection, which dismisses
            // an open drop-down list; any failure is only printed and the list stays open.
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollToWithAnimate(final int x, final int y, final ScrollView scrollView) {
        // Posting to the scroll view runs the animation after its pending layout pass; both axes
        // animate together over 1000 ms toward x and y.
        scrollView.post(new Runnable() {
            @Override
            public void run() {

                ObjectAnimator scrollXAnimator = ObjectAnimator.ofInt(scrollView, "scrollX", x);
                ObjectAnimator scrollYAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", y);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(1000);
                animatorSet.playTogether(scrollXAnimator, scrollYAnimator);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorSet.start();
            }
        });
    }


    public void setSprayingData(List<SprayingWS> sprayingWSList) {

        // Sets up or resets the whole screen: lands with plants become the paging list, both
        // spinners are refilled and the calendar returns to today's month.
        landData = new ArrayList<LandData>(MyLandFragment.LAND_LIST);


        for (int i = 0, len = landData.size(); i < len; i++) {
            if (landData.get(i).PlantsData.size() == 0) {
                LandData ld = landData.get(i);
                landData.remove(ld);
                len--;
                i--;
            }
        }

        landDataNeeded = new ArrayList<>(landData);
        resetPlants();
        // calendar must exist before upDateCalendar runs and before any month button is pressed.
        calendar = Calendar.getInstance();
        date = new Date();
        calendar.setTime(date);
        month = calendar.get(Calendar.MONTH) + 1;
        mdformat = new SimpleDateFormat("yyyy / MM ");
        // Both spraying lists are new ArrayList copies, so later adds or removals on the caller's
        // list do not reach the grid.
        this.sprayingWSList = new ArrayList<>(sprayingWSList);
        sprayingWSListNeeded = new ArrayList<>(this.sprayingWSList);
        upDateCalendar(landDataNeeded, sprayingWSListNeeded);
        // Listeners are wired last; setOnclick also rebuilds the land spinner and the plant
        // spinner with the real listeners.
        setOnclick();

    }

    /**
     * megadja, hogy a dátum a védelmi időszak kezdete és vége közé esik-e.
     * @param start StartDate
     * @param end EndDate
     * @param dayCellDate dátum
     * @return
     */
    private boolean isProtected(String start, String end, Date dayCellDate) {
        Date startD = null;
        Date endD = null;
        try {
            // Uses the field sdf, which setDayDetailView assigns. Both bounds parse to midnight of
            // their day, so the cell's date is cut to midnight too.
            startD = sdf.parse(start);
            endD = sdf.parse(end);
        } catch (Exception e) {
            e.printStackTrace();
            // A missing or unreadable date gives no protection period.
            return false;
        }
        // Both bounds count: a period that starts and ends on the same day protects exactly that
        // day.
        if (startD.getTime() <= trim(dayCellDate).getTime() && trim(dayCellDate).getTime() <= endD.getTime()) {
            return true;
        } else {
            return false;
        }


    }

    /**
     * Maps 1 to 12 onto the Hungarian month name; any other value gives an empty string.
     */
    private String getMonth(int currentMonth) {
        String month = "";
        switch (currentMonth) {
            case 1:
                month = "Január";
                break;
            case 2:
                month = "Február";
                break;
            case 3:
                month = "Március";
                break;
            case 4:
                month = "Április";
                break;
            case 5:
                month = "Május";
                break;
            case 6:
                month = "Június";
                break;
            case 7:
                month = "Július";
                break;
            case 8:
                month = "Augusztus";
                break;
            case 9:
                month = "Szeptember";
                break;
            case 10:
                month = "Október";
                break;
            case 11:
                month = "November";
                break;
            case 12:
                month = "December";
                break;
        }

        return month;
    }
}
