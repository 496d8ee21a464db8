/*
 * Shows an expert's observations and feedback as two switchable tables, each narrowed by spinners
 * and a date field, sortable by header clicks, and with a slide-out action panel per row.
 * onCreateView binds the views, sends an analytics screen hit and starts a task that is handed
 * this fragment and its root view. switchPage then builds one page: it fills that page's spinners
 * and attaches listeners. Each filter change calls setList, which runs filterList or
 * feedbackFilterList and then createListItem once per surviving row. mFilteredList holds the
 * latest filter result, and the header sort reorders it. lastArrow marks the active sort arrow,
 * and mLastSelectedListItem marks the row whose action panel is open.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.FeedbackData;
import hu.zalroro.macrofarm.model.data.HarmTypesList;
import hu.zalroro.macrofarm.model.data.HarmsWS;
import hu.zalroro.macrofarm.model.data.ObservationsData;
import hu.zalroro.macrofarm.model.data.ObservationsListData;
import hu.zalroro.macrofarm.model.data.PestDevStateData;
import hu.zalroro.macrofarm.view.PopUpDialog;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every filter treats the "Minden" entry, in a spinner or in a date field, as no restriction on
 * that column.
 */
public class ExpertObservationsFragment extends Fragment {

    private MainActivity activity = null;
    private OnFragmentInteractionListener mListener;
    /**
     * These are public static lists. Of them, only FEEDBACK_TYPES_LIST is read here, in
     * setFeedbackList, and it must be filled before the feedback page is built.
     */
    public static List<ObservationsData> OBSERVATIONS_LIST;
    public static List<PestDevStateData> PESTDEVSTATELIST;
    public static List<HarmTypesList> OBSERVATION_TYPES;
    public static HarmsWS HARMS_LIST;
    public static List<FeedbackData> FEEDBACKS_LIST;
    public static List<HarmTypesList> FEEDBACK_TYPES_LIST;
    /**
     * Read from the "page" fragment argument in onCreateView and stored, but not read again
     * anywhere in this class.
     */
    public int page;
    public TextView mAddButton;
    public ImageView mAddButtonLogo;
    public Button mFeedbacks;
    public Button mObservations;
    /**
     * The unfiltered observation rows, which setObservationsList and the observation filters read.
     * It is not assigned in this class, so it must be set before switchPage(1).
     */
    public List<ObservationsListData> listData;
    /**
     * The unfiltered feedback rows, read by setFeedbackList and the feedback filters. Like
     * listData, it must be set before switchPage(2).
     */
    public List<ObservationsListData> feedbackListData;
    /**
     * The last result of filterList or feedbackFilterList. When no filter applies, this is the
     * very list that was passed in, for example listData itself, so a header sort then reorders
     * that source list in place.
     */
    public List<ObservationsListData> mFilteredList;
    /**
     * The row whose action buttons are showing. It is null when none is open, and switchPage
     * resets it because the rows are discarded.
     */
    public LinearLayout mLastSelectedListItem;
    /**
     * The container for the visible rows. setList empties it and refills it on every filter or
     * sort.
     */
    public LinearLayout mList;
    public LinearLayout mObsSpinners;
    public LinearLayout mFeedbackSpinners;
    /**
     * Holds alternating striped backgrounds that sit behind the rows. switchPage creates them once
     * per page, and setList only shows or hides them.
     */
    public LinearLayout mFrame;
    public TextView mFeedbacksDatePicker;
    public LinearLayout mFeedbacksPage;
    public LinearLayout mObservationsPage;
    public TextView mObservationsDatePicker;
    /**
     * The sort-direction arrow view currently selected in a header. Filter changes deselect it but
     * keep the reference, so changeArrows can compare against it later.
     */
    private View lastArrow;

    public ExpertObservationsFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout, binds views, reports the screen to the activity's tracker and starts
     * the task that fetches observation types. The host must be a MainActivity, and the arguments
     * bundle must exist, since both are dereferenced without checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) this.getActivity();

        View rootView = inflater.inflate(R.layout.fragment_expert_observations, container, false);

        findViews(rootView);

        // dispatches hit for device screen
        activity.mTracker.setScreenName("Szakértői megfigyelések");
        activity.mTracker.send(new HitBuilders.AppViewBuilder().build());

        // A missing "page" key yields 0 from getInt, but a null arguments bundle fails here.
        page = getArguments().getInt("page");
        //Megfigyeléstípusok lekérése a szerverről
        new MacroTasks.GetObservationTypesTask(activity, this, activity.getString(R.string.fragment_expert_observations), rootView).execute();

        return rootView;
    }

    /**
     * Clears the current rows, stripes and open-row marker, then configures the page for id 1
     * (observations) or id 2 (feedback). Any other id only clears. The add-button text set here is
     * later matched literally by the add button's click listener to choose which screen to open.
     */
    public void switchPage(int id) {
        mLastSelectedListItem = null;
        mList.removeAllViews();
        mFrame.removeAllViews();
        switch (id) {
            case 1:
                mFeedbacks.setSelected(false);
                mObservations.setSelected(true);
                // Called before the page is made visible. Installing adapters here lets the
                // spinners' selection listeners run and build the first list.
                setObservationsList();
                mObservationsPage.setVisibility(View.VISIBLE);
                mFeedbacksPage.setVisibility(View.GONE);
                mAddButtonLogo.setImageResource(R.drawable.mf_icon_megfigyeleshozzaadasa_szakerto);
                mAddButton.setText("Új megfigyelés rögzítése");
                break;
            case 2:
                mFeedbacks.setSelected(true);
                mObservationsPage.setVisibility(View.GONE);
                mFeedbacksPage.setVisibility(View.VISIBLE);
                setFeedbackList();
                mObservations.setSelected(false);
                mAddButtonLogo.setImageResource(R.drawable.mf_icon_visszajelzes_szakerto);
                mAddButton.setText("Új visszajelzés rögzítése");
                break;
        }
        // Stripes are added only on API 24 and above, one per entry of mFilteredList. That list
        // must already hold an earlier filter result, because its size is read here. setList never
        // adds frames, so a later result longer than this count leaves the extra rows unstriped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (int i = 0; i < mFilteredList.size(); i++) {
                FrameLayout f = new FrameLayout(activity);
                f.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.mActionBarHeightAsPixel * 1.7)));
                // Even indexes get the inner-shadow frame and odd ones stay transparent, giving
                // alternating rows. For example, three entries produce shadow, transparent,
                // shadow.
                if (i % 2 == 0) {
                    f.setBackgroundResource(R.drawable.inner_shadow_keret);
                } else {
                    f.setBackgroundResource(R.color.transparent);
                }
                mFrame.addView(f);
            }
        }
    }

    /**
     * Builds the feedback page's two filters and wires them, and the date field, to re-run
     * setList(true, feedbackListData).
     */
    public void setFeedbackList() {
        // Harm choices are the distinct harm names found in the feedback rows, in first-seen
        // order, after a leading "Minden".
        ArrayList<String> harmNames = new ArrayList<>();
        harmNames.add("Minden");
        for (int k = 0; k < feedbackListData.size(); k++) {
            if (!harmNames.contains(feedbackListData.get(k).harmName)) {
                harmNames.add(feedbackListData.get(k).harmName);
            }
        }

        // Type choices follow FEEDBACK_TYPES_LIST order after "Minden". feedbackFilterList
        // compares the spinner position with typeId, so the type at list index k matches rows
        // whose typeId is k+1.
        ArrayList<String> typeNames = new ArrayList<>();
        typeNames.add("Minden");
        for (int k = 0; k < FEEDBACK_TYPES_LIST.size(); k++) {
            typeNames.add(FEEDBACK_TYPES_LIST.get(k).name);
        }


        ArrayAdapter<String> typesAdapter = new ArrayAdapter<>(
                activity, R.layout.item_observations_spinner, typeNames);

        ((Spinner) mFeedbackSpinners.getChildAt(1)).setAdapter(typesAdapter);
        ((Spinner) mFeedbackSpinners.getChildAt(2)).setAdapter(new ArrayAdapter<>(
                activity, R.layout.item_observations_harms_spinner, harmNames));


        // Covers the children from index 1 up to the one before last, which are the type spinner
        // (1) and the harm spinner (2) that feedbackFilterList reads by those indexes.
        for (int r = 1; r < mFeedbackSpinners.getChildCount() - 1; r++) {
            ((Spinner) mFeedbackSpinners.getChildAt(r)).setDropDownWidth(activity.width);
            ((Spinner) mFeedbackSpinners.getChildAt(r)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The list is rebuilt from the unsorted source, so the old sort arrow no
                    // longer describes it and is deselected.
                    if (lastArrow != null) {
                        lastArrow.setSelected(false);
                    }
                    setList(true, feedbackListData);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
        // Any change to the date text, including the "Minden" reset done when the picker is
        // opened, re-filters the feedback list.
        mFeedbacksDatePicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (lastArrow != null) {
                    lastArrow.setSelected(false);
                }
                setList(true, feedbackListData);
            }
        });
    }

    /**
     * Rebuilds the visible rows. It picks the feedback or observation filter chain, stores its
     * result in mFilteredList through that filter, and inflates one row per result. For example,
     * with 5 stripe frames and 3 results, frames 3 and 4 are hidden and frames 0 to 2 are shown.
     */
    public void setList(boolean feedback, List<ObservationsListData> list) {
        mList.removeAllViews();
        List<ObservationsListData> filteredObs;
        if (feedback) {
            filteredObs = feedbackFilterList(list);
        } else {
            filteredObs = filterList(list);
        }
        for (int j = 0; j < mFrame.getChildCount(); j++) {
            if (j > filteredObs.size() - 1) {
                mFrame.getChildAt(j).setVisibility(View.GONE);
            } else {
                mFrame.getChildAt(j).setVisibility(View.VISIBLE);
            }
        }
        for (int k = 0; k < filteredObs.size(); k++) {
            createListItem(filteredObs.get(k), feedback);
        }
    }

    /**
     * Fills the observation page's type, species and harm spinners from listData and wires them so
     * that picking a type narrows the species and harm choices, while every other change
     * re-filters the list.
     */
    public void setObservationsList() {
        ArrayList<ArrayAdapter<String>> arrayAdapters = new ArrayList<>();

        ArrayList<String> typeNames = new ArrayList<>();
        ArrayList<String> speciesNames = new ArrayList<>();
        typeNames.add("Minden");
        // Species starts as just "Minden". It is filled only when a type is chosen in the type
        // spinner's listener below.
        speciesNames.add("Minden");
        for (int k = 0; k < listData.size(); k++) {
            if (!typeNames.contains(listData.get(k).spectypeName)) {
                typeNames.add(listData.get(k).spectypeName);
            }
        }

        final ArrayList<String> harmsList = new ArrayList<>();
        harmsList.add("Minden");
        for (int k = 0; k < listData.size(); k++) {
            if (!harmsList.contains(listData.get(k).harmName)) {
                harmsList.add(listData.get(k).harmName);
            }
        }

        arrayAdapters.add(new ArrayAdapter<>(
                activity, R.layout.item_observations_spinner, typeNames));
        arrayAdapters.add(new ArrayAdapter<>(
                activity, R.layout.item_observations_spinner, speciesNames));
        arrayAdapters.add(new ArrayAdapter<>(
                activity, R.layout.item_observations_harms_spinner, harmsList));

        // Adapter r-1 goes to child r, so children 1, 2 and 3 get the type, species and harm
        // adapters, matching the indexes filterList reads. The layout must not have more than
        // three children in this range, or get(r - 1) runs past the list.
        for (int r = 1; r < mObsSpinners.getChildCount() - 1; r++) {
            ((Spinner) mObsSpinners.getChildAt(r)).setDropDownWidth(activity.width);
            ((Spinner) mObsSpinners.getChildAt(r)).setAdapter(arrayAdapters.get(r - 1));
        }
        ((Spinner) mObsSpinners.getChildAt(1)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // This listener only clears the rows and swaps the species and harm adapters. It
                // relies on the species and harm spinners' own listeners to refill the list with
                // setList.
                mList.removeAllViews();
                if (lastArrow != null) {
                    lastArrow.setSelected(false);
                }

                ArrayList<String> speciesNames = new ArrayList<>();
                ArrayList<String> filteredHarms = new ArrayList<>();
                speciesNames.add("Minden");
                filteredHarms.add("Minden");
                Boolean typeSelected = false;
                // Narrowed by the current harm, species and date choices as well as the type.
                // Running it also overwrites mFilteredList.
                List<ObservationsListData> filteredObs = filterList(listData);
                // The outer loop only repeats the same inner pass; contains() keeps the result the
                // same however many times it runs. typeSelected becomes true only if the type is
                // not "Minden" and filteredObs is non-empty. Otherwise the harm spinner falls back
                // to the full harmsList and species holds just "Minden".
                for (int s = 0; s < filteredObs.size(); s++) {
                    if (!((Spinner) mObsSpinners.getChildAt(1)).getSelectedItem().toString().equals("Minden")) {
                        typeSelected = true;
                        for (int m = 0; m < filteredObs.size(); m++) {
                            if (filteredObs.get(m).spectypeName.equals(((Spinner) mObsSpinners.getChildAt(1)).getSelectedItem().toString())) {
                                if (!speciesNames.contains(filteredObs.get(m).speciesName)) {
                                    speciesNames.add(filteredObs.get(m).speciesName);
                                }
                                // Every harm of the type is offered once, whichever species it is on.
                                if (!filteredHarms.contains(filteredObs.get(m).harmName)) {
                                    filteredHarms.add(filteredObs.get(m).harmName);
                                }
                            }
                        }
                    }
                }
                // After a type is chosen, harms are limited to that type's harms. Otherwise the
                // full harm list from listData returns.
                if (typeSelected) {
                    ((Spinner) mObsSpinners.getChildAt(3)).setAdapter(new ArrayAdapter<String>(
                            activity, R.layout.item_observations_harms_spinner, filteredHarms));

                } else {
                    ((Spinner) mObsSpinners.getChildAt(3)).setAdapter(new ArrayAdapter<String>(
                            activity, R.layout.item_observations_harms_spinner, harmsList));

                }
                ((Spinner) mObsSpinners.getChildAt(2)).setAdapter(new ArrayAdapter<String>(
                        activity, R.layout.item_observations_spinner, speciesNames));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Children 2 and 3 (species and harm) re-filter directly. The type spinner at child 1
        // keeps its own listener, set above.
        for (int r = 2; r < mObsSpinners.getChildCount() - 1; r++) {
            ((Spinner) mObsSpinners.getChildAt(r)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (lastArrow != null) {
                        lastArrow.setSelected(false);
                    }
                    setList(false, listData);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
        // As on the feedback page, any change to the date text re-filters the observation rows
        // from the unsorted listData.
        mObservationsDatePicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (lastArrow != null) {
                    lastArrow.setSelected(false);
                }
                setList(false, listData);

            }
        });
    }

    /**
     * Applies the observation filters in order: harm (child 3), type (child 1), species (child 2),
     * then an exact match on the date text. Each active filter replaces the working list with a
     * new one. For example, harm "X" on rows [X, Y, X] keeps 2 rows, and a type filter then runs
     * on those 2 only.
     */
    public List<ObservationsListData> filterList(List<ObservationsListData> list) {

        List<ObservationsListData> harmsList = new ArrayList<>();
        List<ObservationsListData> typesList = new ArrayList<>();
        List<ObservationsListData> speciesList = new ArrayList<>();
        List<ObservationsListData> dateList = new ArrayList<>();

        if (!((Spinner) mObsSpinners.getChildAt(3)).getSelectedItem().equals("Minden")) {
            for (int i = 0; i < list.size(); i++) {
                if (((Spinner) mObsSpinners.getChildAt(3)).getSelectedItem().equals(list.get(i).harmName)) {
                    harmsList.add(list.get(i));
                }
            }
            list = harmsList;
        }
        if (!((Spinner) mObsSpinners.getChildAt(1)).getSelectedItem().equals("Minden")) {
            for (int i = 0; i < list.size(); i++) {
                if (((Spinner) mObsSpinners.getChildAt(1)).getSelectedItem().toString().equals(list.get(i).spectypeName)) {
                    typesList.add(list.get(i));
                }
            }
            list = typesList;
        }
        // The species spinner's selection is checked for null before comparing. Its adapter is
        // swapped out from the type listener, so its selection is not assumed the way the others
        // are.
        if (((Spinner) mObsSpinners.getChildAt(2)).getSelectedItem() != null) {
            if (!((Spinner) mObsSpinners.getChildAt(2)).getSelectedItem().equals("Minden")) {

                for (int i = 0; i < list.size(); i++) {
                    if (((Spinner) mObsSpinners.getChildAt(2)).getSelectedItem().toString().equals(list.get(i).speciesName)) {
                        speciesList.add(list.get(i));
                    }
                }
                list = speciesList;
            }
        }
        // Dates match only when the field's text equals the row's date string exactly, so the date
        // picker must write the same format the rows use.
        if (!mObservationsDatePicker.getText().toString().equals("Minden")) {
            for (int j = 0; j < list.size(); j++) {
                if (mObservationsDatePicker.getText().toString().equals(list.get(j).date)) {
                    dateList.add(list.get(j));
                }
            }
            list = dateList;
        }
        mFilteredList = list;
        return list;
    }

    /**
     * Works like filterList on the feedback page: harm name (child 2), then type, then date. The
     * type is matched by spinner position rather than by name. For example, position 2 keeps rows
     * whose typeId is 2.
     */
    public List<ObservationsListData> feedbackFilterList(List<ObservationsListData> list) {

        List<ObservationsListData> harmsList = new ArrayList<>();
        List<ObservationsListData> typesList = new ArrayList<>();
        List<ObservationsListData> dateList = new ArrayList<>();

        if (!((Spinner) mFeedbackSpinners.getChildAt(2)).getSelectedItem().equals("Minden")) {
            for (int i = 0; i < list.size(); i++) {
                if (((Spinner) mFeedbackSpinners.getChildAt(2)).getSelectedItem().toString().equals(list.get(i).harmName)) {
                    harmsList.add(list.get(i));
                }
            }
            list = harmsList;
        }
        if (!((Spinner) mFeedbackSpinners.getChildAt(1)).getSelectedItem().equals("Minden")) {
            for (int i = 0; i < list.size(); i++) {
                if (((Spinner) mFeedbackSpinners.getChildAt(1)).getSelectedItemPosition() == list.get(i).typeId) {
                    typesList.add(list.get(i));
                }
            }
            list = typesList;
        }
        if (!mFeedbacksDatePicker.getText().toString().equals("Minden")) {
            for (int j = 0; j < list.size(); j++) {
                if (mFeedbacksDatePicker.getText().toString().equals(list.get(j).date)) {
                    dateList.add(list.get(j));
                }
            }
            list = dateList;
        }
        mFilteredList = list;
        return list;
    }

    /**
     * Binds every view and installs the click handlers that do not depend on loaded data: the add
     * button, the two date fields and the sortable column headers. The starting selection state
     * puts the observations tab first.
     */
    private void findViews(View rootView) {
        mAddButton = rootView.findViewById(R.id.fragment_expert_observations_add);
        mAddButtonLogo = rootView.findViewById(R.id.fragment_expert_observations_add_image);
        mObservations = rootView.findViewById(R.id.fragment_expert_observations_observations);
        mFeedbacks = rootView.findViewById(R.id.fragment_expert_observations_feedback);
        mList = rootView.findViewById(R.id.fragment_expert_observations_list);
        mObsSpinners = rootView.findViewById(R.id.fragment_expert_observations_obs_spinners);
        mFeedbackSpinners = rootView.findViewById(R.id.fragment_expert_observations_f_spinners);

        mFrame = rootView.findViewById(R.id.fragment_expert_observations_frame);
        mFeedbacksDatePicker = rootView.findViewById(R.id.fragment_expert_observations__feedback_date_picker);


        mFeedbacksPage = rootView.findViewById(R.id.fragment_expert_observations_feedback_layout);

        mObservationsPage = rootView.findViewById(R.id.fragment_expert_observations_observations_layout);
        mObservations.setSelected(true);
        lastArrow = null;

        mFeedbacks.setSelected(false);

        mObservationsDatePicker = rootView.findViewById(R.id.fragment_expert_observations_date_picker);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same Bundle object is stored on the last back-stack entry before "page" is
                // added, so that entry also ends up holding the page value put below.
                Bundle bundle = new Bundle();
                bundle.putInt("id", 0);
                activity.strictBackStack.backStack.getLast().bundle = bundle;
                // Branches on the label that switchPage wrote. A button text that matches neither
                // label does nothing.
                switch (((TextView) view).getText().toString()) {
                    case "Új megfigyelés rögzítése":
                        bundle.putInt("page", 1);
                        activity.changeFragment(new AddObservationsFragment(), bundle, getString(R.string.add_observation_fragment));
                        break;

                    case "Új visszajelzés rögzítése":
                        bundle.putInt("page", 2);
                        activity.changeFragment(new AddFeedbackFragment(), bundle, getString(R.string.add_feedback_fragment));
                        break;
                }
            }
        });
        mObservationsDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting "Minden" fires the date watcher and clears the date filter before the
                // activity's date picker takes over the field.
                mObservationsDatePicker.setText("Minden");
                activity.setDatePicker(mObservationsDatePicker);
            }
        });
        mFeedbacksDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFeedbacksDatePicker.setText("Minden");
                activity.setDatePicker(mFeedbacksDatePicker);
            }
        });
        // Every header child except the last becomes a sort button. Its index picks the key: 0 is
        // date, 1 is type name, and 2 is harm name.
        for (int h = 0; h < ((LinearLayout) mFeedbacksPage.getChildAt(0)).getChildCount() - 1; h++) {
            final int i = h;
            ((LinearLayout) mFeedbacksPage.getChildAt(0)).getChildAt(h).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sorts the current filtered rows in ascending order. changeArrows may then
                    // reverse them. Dates compare as plain strings, so their order is
                    // lexicographic.
                    Collections.sort(mFilteredList, new Comparator<ObservationsListData>() {
                        @Override
                        public int compare(ObservationsListData o1, ObservationsListData o2) {
                            if (i == 0) {
                                return o1.date.compareTo(o2.date);
                            } else if (i == 1) {
                                return o1.spectypeName.compareTo(o2.spectypeName);
                            } else if (i == 2) {
                                return o1.harmName.compareTo(o2.harmName);
                            } else {
                                return 0;
                            }
                        }
                    });
                    changeArrows(mFilteredList, null, (FrameLayout) ((LinearLayout) mFeedbacksPage.getChildAt(0)).getChildAt(i));
                    // Re-filtering the sorted list keeps its order, because each filter copies the
                    // matching rows in sequence.
                    setList(true, mFilteredList);
                }
            });
        }
        // Observation headers use four keys: 0 is date, 1 is type, 2 is species, and 3 is harm.
        // Any other index compares as equal and leaves the order unchanged.
        for (int h = 0; h < ((LinearLayout) mObservationsPage.getChildAt(0)).getChildCount() - 1; h++) {
            final int i = h;
            ((LinearLayout) mObservationsPage.getChildAt(0)).getChildAt(h).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Collections.sort(mFilteredList, new Comparator<ObservationsListData>() {
                        @Override
                        public int compare(ObservationsListData o1, ObservationsListData o2) {
                            if (i == 0) {
                                return o1.date.compareTo(o2.date);
                            } else if (i == 1) {
                                return o1.spectypeName.compareTo(o2.spectypeName);
                            } else if (i == 2) {
                                return o1.speciesName.compareTo(o2.speciesName);
                            } else if (i == 3) {
                                return o1.harmName.compareTo(o2.harmName);
                            } else {
                                return 0;
                            }
                        }
                    });
                    changeArrows(mFilteredList, null, (FrameLayout) ((LinearLayout) mObservationsPage.getChildAt(0)).getChildAt(i));
                    setList(false, mFilteredList);
                }
            });
        }
    }

    /**
     * Toggles the sort direction of a header whose child 1 holds two arrow views. If arrow 0 is
     * already selected, the ascending sort stands and arrow 1 is shown. Otherwise the list is
     * reversed to descending and arrow 0 is shown. Example: the first click gives descending with
     * arrow 0, the second gives ascending with arrow 1, and the third gives descending again.
     */
    public void changeArrows(List<ObservationsListData> arrayToReverse, List<ObservationsListData> arrayToReverse2, FrameLayout newArrow) {
        // The previous header's arrow is cleared unless it is arrow 0 of this same header. Leaving
        // that one alone keeps the isSelected test below meaningful for a repeat click.
        if (lastArrow != null) {
            if (lastArrow != ((LinearLayout) newArrow.getChildAt(1)).getChildAt(0)) {
                lastArrow.setSelected(false);
            }
        }
        if (((LinearLayout) newArrow.getChildAt(1)).getChildAt(0).isSelected()) {
            ((LinearLayout) newArrow.getChildAt(1)).getChildAt(0).setSelected(false);
            ((LinearLayout) newArrow.getChildAt(1)).getChildAt(1).setSelected(true);
            lastArrow = ((LinearLayout) newArrow.getChildAt(1)).getChildAt(1);
        } else {
            // The first list is reversed when it is non-null, and otherwise the second. Both
            // callers here pass mFilteredList first.
            if (arrayToReverse != null) {
                Collections.reverse(arrayToReverse);
            } else {
                Collections.reverse(arrayToReverse2);
            }
            ((LinearLayout) newArrow.getChildAt(1)).getChildAt(0).setSelected(true);
            ((LinearLayout) newArrow.getChildAt(1)).getChildAt(1).setSelected(false);
            lastArrow = ((LinearLayout) newArrow.getChildAt(1)).getChildAt(0);
        }
    }

    /**
     * Forwards a URI to the attached host if one is present. It does nothing after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host context must implement OnFragmentInteractionListener, or attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
     * The callback a host activity implements to receive URIs from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Inflates one table row with a data part, a hidden action panel and a toggle image, then
     * appends it to mList. The data cells and their popup icons come from two parallel lists:
     * date, type, species (observations only) and harm.
     */
    private void createListItem(@NonNull final ObservationsListData rowData, final Boolean feedback) {

        final List<Integer> typeRes = new ArrayList<>();
        final List<String> datas = new ArrayList<>();
        int layout;

        // The date must contain at least two "-" separators, or the part indexes below fail. For
        // example, "AA-BB-CC" is shown as "AA" on one line and "BB.CC" beneath it.
        String[] dateParts = rowData.date.split("-");
        datas.add(dateParts[0]+"\n"+dateParts[1]+"."+dateParts[2]);
        typeRes.add(R.drawable.datum_button);

        datas.add(rowData.spectypeName);
        typeRes.add(R.drawable.visszajelzes);

        // Observation rows insert a species column. This shifts harm to index 3 and swaps the type
        // icon, keeping typeRes and datas the same length.
        if (!feedback) {
            datas.add(rowData.speciesName);
            typeRes.set(1, R.drawable.icon_noveny2);
            typeRes.add(R.drawable.icon_novenyek2);
            layout = R.layout.observation_listitem;
        } else {
            layout = R.layout.f_listitem;
        }

        typeRes.add(R.drawable.mf_ikon_pest4);
        datas.add(rowData.harmName);

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout listItem = (LinearLayout) inflater.inflate(R.layout.exp_listitem, mList, false);
        listItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (activity.mActionBarHeightAsPixel * 1.7)));
        // Observation rows use weight 5, split as data 4.5 and toggle 0.5, with the panel hidden.
        // Feedback rows keep the default sum of their visible weights, 3 plus 0.32.
        if (!feedback){
            listItem.setWeightSum(5);
        }
        final LinearLayout listItemData = (LinearLayout) listItem.getChildAt(0);
        final LinearLayout buttons = (LinearLayout) listItem.getChildAt(1);
        final ImageView actionsImage = (ImageView) listItem.getChildAt(2);
        listItemData.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));
        buttons.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));
        actionsImage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 0.32));

        if(!feedback){
            actionsImage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 0.5));
            listItemData.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 4.5));
            buttons.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 4.5));
        }

        final LinearLayout item = (LinearLayout) inflater.inflate(layout, listItemData, false);

        listItemData.addView(item);

        // The inflated row layout must have no more cells than datas holds: 3 for feedback and 4
        // for observations. Each cell's child 1 must be a TextView.
        for (int j = 0; j < item.getChildCount(); j++) {
            final int i = j;
            ((TextView) ((LinearLayout) item.getChildAt(j)).getChildAt(1)).setTextSize(activity.mSmallFont);
            ((TextView) ((LinearLayout) item.getChildAt(j)).getChildAt(1)).setText(datas.get(j));

            ((TextView) ((LinearLayout) item.getChildAt(j)).getChildAt(1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the last cell, which is the harm name, passes true to the popup. The
                    // other cells pass false.
                    if (datas.size() - 1 == i) {
                        activity.showDetailsInPopUp(typeRes.get(i), datas.get(i), true);
                    } else {
                        activity.showDetailsInPopUp(typeRes.get(i), datas.get(i), false);
                    }
                }
            });
        }
        buttons.setVisibility(View.GONE);
        final TextView infoText = buttons.findViewById(R.id.observation_list_buttons_text);
        final ImageView view = buttons.findViewById(R.id.observation_list_buttons_view);
        ImageView delete = buttons.findViewById(R.id.observation_list_buttons_delete);
        ImageView edit = buttons.findViewById(R.id.observation_list_buttons_edit);

        // The panel summary shows the date with dots, then the type, then the harm, each on its
        // own line.
        infoText.setText(dateParts[0] + "." + dateParts[1] + "." + dateParts[2] + "\n" + rowData.spectypeName + "\n" + rowData.harmName);
        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showDetailsInPopUp(R.drawable.visszajelzes, infoText.getText().toString());
            }
        });
        // Shared by the edit and view buttons. It carries the row id, with page 1 for observations
        // or 2 for feedback.
        final Bundle bundle = new Bundle();
        bundle.putInt("id", rowData.id);
        bundle.putInt("page", 1);
        if (feedback) {
            bundle.putInt("page", 2);
        }
        // Each row assigns its bundle here, so after a list is built, the back-stack entry holds
        // the bundle of the last row created.
        activity.strictBackStack.backStack.getLast().bundle = bundle;
        // A modifiable value of 0 leaves the edit icon dimmed and without a click handler, so it
        // cannot be clicked.
        if (rowData.modifiable == 0) {
            edit.setAlpha((float) 0.3);
        } else {
            edit.setAlpha((float) 1.0);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (feedback) {
                        activity.changeFragment(new AddFeedbackFragment(), bundle, getString(R.string.add_feedback_fragment));
                    } else {
                        activity.changeFragment(new AddObservationsFragment(), bundle, getString(R.string.add_observation_fragment));
                    }
                }
            });
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feedback) {
                    activity.changeFragment(new FeedbackDetailFragment(), bundle, getString(R.string.feedback_detail_fragment));
                } else {
                    activity.changeFragment(new ObservationDetailFragment(), bundle, getString(R.string.fragment_observation_detail));
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete task runs only from the confirm listener. Either choice closes the
                // dialog.
                final PopUpDialog alert = new PopUpDialog();
                View.OnClickListener confirmListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (feedback) {
                            new MacroTasks.DeleteFeedbackTask(activity, rowData.id).execute();
                        } else {
                            new MacroTasks.DeleteObservationTask(activity, rowData.id).execute();
                        }
                        alert.dismissDialog();
                    }
                };
                View.OnClickListener cancelListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismissDialog();
                    }
                };
                if (feedback) {
                    alert.showDialog(activity, "Biztos szeretnéd törölni ezt a visszajelzést?", "Nem", "Igen", 0,
                            confirmListener, cancelListener);
                } else {
                    alert.showDialog(activity, "Biztos szeretnéd törölni ezt a megfigyelést?", "Nem", "Igen", 0,
                            confirmListener, cancelListener);
                }
            }
        });

        // Only one row's panel is open at a time. Opening row B first slides row A's data back in,
        // hides A's buttons and deselects A's toggle, then shows B's buttons. Clicking B again
        // restores B's data and clears the marker.
        actionsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLastSelectedListItem != null) {
                    if (mLastSelectedListItem != listItem) {
                        // The other row is restored only if its data part is hidden, which means
                        // its panel is actually open.
                        if (mLastSelectedListItem.getChildAt(0).getVisibility() == View.GONE) {
                            activity.startAnim(mLastSelectedListItem.getChildAt(0), 0, R.anim.left_side);
                            mLastSelectedListItem.getChildAt(1).setVisibility(View.GONE);
                            mLastSelectedListItem.getChildAt(2).setSelected(false);
                        }
                    }
                }
                if (buttons.getVisibility() == View.GONE) {
                    mLastSelectedListItem = listItem;
                    listItemData.setVisibility(View.GONE);
                    activity.startAnim(buttons, 0, R.anim.left_side);
                    actionsImage.setSelected(true);
                } else {
                    // The marker is cleared only when it points at this row, so closing a row
                    // never forgets another open row.
                    if (mLastSelectedListItem == listItem) {
                        mLastSelectedListItem = null;
                    }
                    activity.startAnim(listItemData, 0, R.anim.left_side);
                    buttons.setVisibility(View.GONE);
                    actionsImage.setSelected(false);
                }
            }
        });
        mList.addView(listItem);
    }
}
