/*
 * Records a spraying: the user picks a land, a plant on it, one or more harms, a start and end
 * date and a remark, and the form is sent to the web service either as a new spraying or as a
 * replacement for an existing one. Data flows from GetLandsTask into setData, which fills the land
 * spinner. Choosing a land calls setPlants, and choosing a plant calls setHarms, which builds the
 * harm choices from two comma-separated raw resources. Picked harms collect in
 * landHarmsDataSelected, which the main harm row and the extra rows share; addHarmSelector and
 * addHarm insert those extra rows into linearLayout at positionCount. When arguments are present,
 * GetSprayingTask loads the saved sprayings and setDataWS preselects one, while the static date
 * dialogs write static labels and date strings, so initUI must have run before either dialog
 * opens.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import hu.zalroro.corelibrary.tasks.AsyncTaskBase;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.MacrofarmExceptions;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.HarmRelation;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandHarmsData;
import hu.zalroro.macrofarm.model.data.PlantData;
import hu.zalroro.macrofarm.model.data.SprayingWS;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.CalendarFragmentHarmSpinnerAdapter;
import hu.zalroro.macrofarm.view.adapters.CalendarFragmentLandSpinnerAdapter;
import hu.zalroro.macrofarm.view.adapters.CalendarFragmentPlantSpinnerAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The host must implement OnFragmentInteractionListener, which onAttach checks. It must also be a
 * MainActivity, because the tasks and the save button cast the activity to it for the progress
 * bar, toasts and the login dialog.
 */
public class SprayingDateSelectorFragment extends Fragment {
    /**
     * Keys under which newInstance stores its two strings in the arguments bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Written only by EndDatePickerDialog.onDateSet; being static lets that static nested dialog
     * set it without a fragment reference.
     */
    protected static Date endDateSelected;
    /**
     * Static so that the static date dialogs can update them; they point at the views found by the
     * latest initUI call, so initUI must run before a dialog uses them.
     */
    private static TextView startDateTextView;
    private static TextView endDateTextView;
    /**
     * Both formats use a Hungarian locale. dateFormat renders year, full month name and day for
     * the labels. dateFormatfinal produces the hyphenated year-month-day form that is sent to the
     * service and parsed back in setDataWS and EndDatePickerDialog.
     */
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat dateFormatfinal;
    /**
     * The dates sent on save, in dateFormatfinal form. initUI sets both to today and
     * StartDatePickerDialog sets both to the picked day. EndDatePickerDialog changes only the end,
     * and setDataWS loads both from the edited spraying.
     */
    private static String startDateStringFinal;
    private static String endDateStringFinal;
    /**
     * Start date last picked in StartDatePickerDialog, handed to EndDatePickerDialog as its
     * minimum. It stays null until a start date is picked; Bundle.getString with a default returns
     * that default for a null value, so the end dialog then falls back to today.
     */
    private static String dateString;
    private ImageButton startDateImageButton, endDateImageButton;
    private LinearLayout linearLayout;
    private Spinner landSpinner, plantSpinner, harmSpinner;
    private RelativeLayout landRelativeLayout, plentRelativeLayout;
    /**
     * The first, fixed harm row. When its harm is deleted while extra rows exist it is hidden, not
     * removed, and the plant listener and addHarmBtn make it visible again.
     */
    private RelativeLayout harmRelativeLayout;
    private EditText commentEditText;
    private TextView plantTextView, harmTextView;
    private ImageButton addHarmBtn;
    /**
     * Serves both as the dropdown arrow and as the delete button of the main harm row; its
     * background and isDeleteButtonActive are switched together.
     */
    private ImageView harmImageView;
    private ImageView deleteHarmImageView;
    private ImageView deleteHarmImageViewInAddHarm;
    private Button addSprayingBtn;
    private Date currentDate;
    private boolean allSet;
    /**
     * True while the main harm spinner holds a chosen harm and is locked; a tap on harmImageView
     * then clears the choice instead of opening the dropdown.
     */
    private boolean isDeleteButtonActive = false;
    private CalendarFragmentHarmSpinnerAdapter adapter;
    private LandData prevLand;
    private LandHarmsData removableLandHarmsData;
    private List<Spinner> spinnerList;
    private PlantData plantData;
    /**
     * Last plant seen by the plant listener. A change is detected by Plantid, so a different
     * PlantData object with the same id does not rebuild the harms.
     */
    private PlantData prevPlant;
    /**
     * Every harm currently chosen, from the main row, the extra spinner rows and the read-only
     * rows of addHarm; save sends their Harmid values in list order. Many steps replace it with a
     * new list rather than clearing it, so a reference kept elsewhere would go stale.
     */
    private List<LandHarmsData> landHarmsDataSelected;
    /**
     * Harm choices for the selected plant as built by setHarms, with a placeholder whose Harmtype
     * is -1 at index 0. addHarmBtn filters the chosen harms out of it in place before building an
     * extra row.
     */
    private List<LandHarmsData> landHarmsDataList;
    /**
     * Most recent harm clicked in any harm spinner; the main listener, the extra rows' listeners
     * and their delete handler all share this field.
     */
    private LandHarmsData harm;
    private CalendarFragmentHarmSpinnerAdapter spinnerHarmAdapter;
    private AdapterView.OnItemClickListener listener, additionalSpinnerOnItemClickListener;
    /**
     * Extra harm rows and their spacer views, kept in step: each add puts one item into each list,
     * and each delete or clearAdditionalViews removes both.
     */
    private List<RelativeLayout> relativeLayouts;
    private List<View> viewList;
    private View marginView;
    private int harmPosition;
    /**
     * Child index in linearLayout after which extra rows are inserted, and each row advances it by
     * two. Starting from 5, the first row goes to index 6 and its spacer to 7, leaving 7; the next
     * row lands at 8 and 9. Every delete subtracts 2, and clearAdditionalViews resets it to 5.
     */
    private int positionCount = 5;
    private List<LandData> landDataList;
    private boolean beenHere;
    private int plantPositionNeeded;
    /**
     * The fragment's arguments. When they are not null, GetLandsTask reads spraying_id from them
     * and switches the form into edit mode.
     */
    private Bundle bundle;
    private List<SprayingWS> sprayingWSList;
    /**
     * -1 means save creates a new spraying; any other value makes save replace the spraying with
     * this id.
     */
    private int sprayingID = -1;
    private OnFragmentInteractionListener mListener;
    /**
     * Both start true and are cleared at the end of setDataWS, so the first selection callbacks
     * after preselection keep the loaded plant and harms. Each listener sets its flag back to
     * true.
     */
    private boolean isNewSpraying = true;
    private boolean isNewSprayingLand = true;
    private String mParam1;
    private String mParam2;
    private SprayingWS sprayingWSNeeded;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; values
     * travel through the arguments instead.
     */
    public SprayingDateSelectorFragment() {
    }

    /**
     * The strings go into the arguments, which makes getArguments() non-null. After the lands
     * load, GetLandsTask then reads spraying_id from them, and Bundle.getInt gives 0 when that key
     * is absent.
     */
    public static SprayingDateSelectorFragment newInstance(String param1, String param2) {
        SprayingDateSelectorFragment fragment = new SprayingDateSelectorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_spraying_date, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lands request starts first. Its result reaches setData, which uses the landSpinner
        // that initUI assigns below, and GetLandsTask also reads the bundle set here.
        new GetLandsTask(getActivity()).execute();
        spinnerList = new ArrayList<>();
        landHarmsDataSelected = new ArrayList<>();
        // Null when the fragment was created without arguments, which keeps it in new-spraying
        // mode.
        bundle = getArguments();

        initUI(view);
        setOnClickListeners();

    }

    private void initUI(View view) {
        // Both date strings and both labels start at today, so saving without opening a date
        // dialog sends today as both start and end.
        currentDate = new Date();
        // These static formats are rebuilt every time the view is created; the nested dialogs read
        // dateFormatfinal, so they depend on this having run.
        dateFormat = new SimpleDateFormat("yyyy MMMM d. ", new Locale("hu"));
        dateFormatfinal = new SimpleDateFormat("yyyy-MM-dd", new Locale("hu"));
        startDateStringFinal = dateFormatfinal.format(currentDate);
        endDateStringFinal = dateFormatfinal.format(currentDate);

        linearLayout = view.findViewById(R.id.fragment_spraying_date_linear_layout);
        landSpinner = view.findViewById(R.id.fragment_spraying_date_land_spinner);
        plantSpinner = view.findViewById(R.id.fragment_spraying_date_plant_spinner);
        harmSpinner = view.findViewById(R.id.fragment_calendar_spraying_date_harm_spinner);
        landRelativeLayout = view.findViewById(R.id.fragment_spraying_date_land_relative_layout);
        plentRelativeLayout = view.findViewById(R.id.fragment_spraying_date_plent_relative_layout);
        harmRelativeLayout = view.findViewById(R.id.fragment_spraying_date_harm_relative_layout);

        plantTextView = view.findViewById(R.id.fragment_spraying_date_plant_text_view);
        harmTextView = view.findViewById(R.id.fragment_spraying_date_harm_text_view);
        harmImageView = view.findViewById(R.id.fragment_spraying_date_harm_image_view);
        addHarmBtn = view.findViewById(R.id.fragment_spraying_date_add_harm_button);
        startDateTextView = view.findViewById(R.id.fragment_spraying_date_start_date_text_view);
        endDateTextView = view.findViewById(R.id.fragment_spraying_date_end_date_text_view);
        startDateTextView.setText(dateFormat.format(currentDate));
        endDateTextView.setText(dateFormat.format(currentDate));
        commentEditText = view.findViewById(R.id.fragment_spraying_date_comment_edit_text);
        addSprayingBtn = view.findViewById(R.id.fragment_spraying_date_add_spraying_button);
        startDateImageButton = view.findViewById(R.id.fragment_spraying_date_start_date_button);
        endDateImageButton = view.findViewById(R.id.fragment_spraying_date_end_date_button);
        // Hidden until a harm is chosen from a list that still has more harms to offer.
        addHarmBtn.setVisibility(View.GONE);
        relativeLayouts = new ArrayList<>();
        viewList = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops focus from the remark field each time the fragment returns to the foreground, so
        // that field does not start out focused.
        commentEditText.clearFocus();
    }

    private void setOnClickListeners() {
        // Picking a start date opens the end date dialog from inside StartDatePickerDialog, so one
        // tap here leads through both dialogs.
        startDateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new StartDatePickerDialog();
                // getFragmentManager() is null while the fragment is not attached, and then no
                // dialog is shown.
                if (getFragmentManager() != null) {
                    newFragment.show(getFragmentManager(), "Theme");
                }
            }
        });

        endDateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new EndDatePickerDialog();
                Bundle bundle = new Bundle();
                // dateString becomes the end dialog's minimum date; its field comment covers the
                // case where it is still null.
                bundle.putString("date", dateString);
                newFragment.setArguments(bundle);
                if (getFragmentManager() != null) {
                    newFragment.show(getFragmentManager(), "Theme");
                }
            }
        });


        landSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Landid -1 is the placeholder. Plants are rebuilt and extra harm rows cleared only
                // when the chosen object differs from prevLand and isNewSprayingLand is set. In edit
                // mode the flag is false once, so the preselected plants are kept.
                final LandData tempLandData = (LandData) landSpinner.getAdapter().getItem(i);
                if ((tempLandData.Landid != -1)) {
                    if (isNewSprayingLand && prevLand != tempLandData) {
                        setPlants(tempLandData);
                    }
                    if (relativeLayouts.size() != 0 && isNewSprayingLand && prevLand != tempLandData)
                        clearAdditionalViews();
                    prevLand = (LandData) landSpinner.getItemAtPosition(i);
                    isNewSprayingLand = true;
                } else {
                    // The placeholder always drops the extra rows, but plants and harms are
                    // emptied only outside the one edit-mode pass.
                    if (relativeLayouts.size() != 0)
                        clearAdditionalViews();
                    if (isNewSprayingLand) {
                        resetPlants();
                        resetHarms();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        plantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // There are four cases. A real plant with a Plantid different from prevPlant's
                // rebuilds the harm list and clears the extra rows. The placeholder plant, whose
                // bugWarning is -1, empties the harm list. The very first selection, with
                // prevPlant still null, builds harms for whichever plant is shown. A real plant
                // with the same Plantid as before changes nothing.
                plantData = (PlantData) plantSpinner.getAdapter().getItem(i);
                if (prevPlant != null) {
                    if (plantData.Plantid != prevPlant.Plantid && plantData.bugWarning != -1) {
                        if (isNewSpraying) {
                            landHarmsDataSelected = new ArrayList<>();
                            // The main row may have been hidden by harmImageView's delete while
                            // extra rows existed, so it is shown again before it is refilled.
                            harmRelativeLayout.setVisibility(View.VISIBLE);
                            setHarms(plantData);
                            changeSpinner();
                        }
                        if (relativeLayouts.size() != 0 && isNewSpraying)
                            clearAdditionalViews();
                        isNewSpraying = true;
                    } else {
                        if (plantData.bugWarning == -1) {
                            if (isNewSpraying) {
                                harmRelativeLayout.setVisibility(View.VISIBLE);
                                resetHarms();
                                if (relativeLayouts.size() != 0)
                                    clearAdditionalViews();
                            }
                        }
                    }
                } else {
                    if (isNewSpraying) {
                        landHarmsDataSelected = new ArrayList<>();
                        setHarms(plantData);
                        changeSpinner();
                    }
                    isNewSpraying = true;
                }
                prevPlant = plantData;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Passed through setListener to every adapter built for the main harm spinner, and called
        // when a row of its dropdown is clicked.
        listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                harm = (LandHarmsData) harmSpinner.getAdapter().getItem(i);
                // Selecting the clicked row keeps getSelectedItem in step with the choice, which
                // harmImageView's delete handler reads.
                harmSpinner.setSelection(i);

                // Harmtype -1 marks the placeholder row, which only hides the add button. A real
                // harm is recorded, the spinner is locked and its icon turns into a delete button.
                // The add button appears only when the adapter holds more than two rows (the
                // placeholder plus at least two harms), so one harm remains for another row. With
                // the placeholder and a single harm there is nothing more to add.
                if (harm.Harmtype != -1) {
                    if (harmSpinner.getAdapter().getCount() > 2) {
                        landHarmsDataSelected.add(harm);
                        addSprayingBtn.setEnabled(true);
                        addHarmBtn.setVisibility(View.VISIBLE);
                        harmImageView.setBackgroundResource(R.drawable.calendar_delete_harm_button_selector);
                        harmSpinner.setEnabled(false);
                        isDeleteButtonActive = true;
                        // If the reflective call in hideSpinnerDropDown fails, the dropdown stays
                        // open, but the harm is already recorded.
                        hideSpinnerDropDown(harmSpinner);
                    } else {
                        landHarmsDataSelected.add(harm);
                        harmImageView.setBackgroundResource(R.drawable.calendar_delete_harm_button_selector);
                        harmSpinner.setEnabled(false);
                        isDeleteButtonActive = true;
                        hideSpinnerDropDown(harmSpinner);
                    }
                } else {
                    addHarmBtn.setVisibility(View.GONE);
                    isDeleteButtonActive = false;
                }

            }
        };

        harmImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without extra rows, the icon either clears the main choice when
                // isDeleteButtonActive is set, or opens the dropdown once a harm list exists. With
                // extra rows, it hides the main row and removes that row's harm, so the remaining
                // rows keep theirs.
                if (relativeLayouts.size() == 0) {
                    if (isDeleteButtonActive) {
                        landHarmsDataSelected.remove((LandHarmsData) harmSpinner.getSelectedItem());
                        // The choice is then emptied altogether and the harm list rebuilt from the
                        // selected plant, which leaves the row as it is when freshly filled.
                        landHarmsDataSelected = new ArrayList<>();
                        setHarms((PlantData) plantSpinner.getSelectedItem());
                        changeSpinner();
                        harmImageView.setBackgroundResource(R.drawable.icon_arrow1_4);
                        harmSpinner.setEnabled(true);
                        addHarmBtn.setVisibility(View.GONE);
                        spinnerHarmAdapter = new CalendarFragmentHarmSpinnerAdapter(getContext(), R.layout.item_calendar_spiner, landHarmsDataList);
                        spinnerHarmAdapter.setListener(listener);
                        harmSpinner.setAdapter(spinnerHarmAdapter);
                    } else if (landHarmsDataList != null) {
                        harmSpinner.performClick();
                        spinnerHarmAdapter = new CalendarFragmentHarmSpinnerAdapter(getContext(), R.layout.item_calendar_spiner, landHarmsDataList);
                        spinnerHarmAdapter.setListener(listener);
                        harmSpinner.setAdapter(spinnerHarmAdapter);
                    }
                } else {
                    // The row is only hidden; addHarmBtn's first branch and the plant listener
                    // bring it back.
                    harmRelativeLayout.setVisibility(View.GONE);
                    landHarmsDataSelected.remove((LandHarmsData) harmSpinner.getSelectedItem());
                }
            }
        });

        addSprayingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Land and plant come from the spinners' current selection, the harms from
                // landHarmsDataSelected, and the dates from the static strings that the dialogs
                // maintain.
                LandData landData = (LandData) landSpinner.getSelectedItem();
                PlantData plantData = (PlantData) plantSpinner.getSelectedItem();
                List<LandHarmsData> tempList = new ArrayList<>(landHarmsDataSelected);
                // Saving needs at least one chosen harm, and the first entry must have a Harmid
                // other than -1. For chosen harms with Harmid 12 and 40 the array sent is {12,
                // 40}, in the order they were picked.
                if (tempList.size() > 0 && tempList.get(0).Harmid != -1) {
                    int[] landHarmsIdFinal = new int[tempList.size()];
                    for (int i = 0; i < tempList.size(); i++) {
                        landHarmsIdFinal[i] = tempList.get(i).Harmid;
                    }
                    final String comment = commentEditText.getText().toString();
                    // In edit mode the spraying is replaced through updateSpraying; otherwise a
                    // new one is added.
                    if (sprayingID != -1) {
                        updateSpraying(sprayingID, landData.Landid, plantData.Plantid, landHarmsIdFinal, startDateStringFinal, endDateStringFinal, comment);
                    } else
                        new AddSprayingTask(landData.Landid, plantData.Plantid, landHarmsIdFinal, startDateStringFinal, endDateStringFinal, comment).execute();

                } else
                    ((MainActivity) getActivity()).toastUp("Válasszon károsítót");
            }
        });

        addHarmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first branch handles the state where the main row was hidden by its delete
                // and no extra rows remain; it restores the main row with an empty choice and a
                // fresh list. Otherwise a new extra row is added, offering only the harms not yet
                // chosen.
                if (relativeLayouts.size() == 0 && harmRelativeLayout.getVisibility() == View.GONE) {
                    addHarmBtn.setVisibility(View.GONE);
                    landHarmsDataSelected = new ArrayList<>();
                    setHarms((PlantData) plantSpinner.getSelectedItem());
                    changeSpinner();
                    harmImageView.setBackgroundResource(R.drawable.icon_arrow1_4);
                    harmRelativeLayout.setVisibility(View.VISIBLE);
                    harmSpinner.setEnabled(true);
                    spinnerHarmAdapter = new CalendarFragmentHarmSpinnerAdapter(getContext(), R.layout.item_calendar_spiner, landHarmsDataList);
                    spinnerHarmAdapter.setListener(listener);
                    harmSpinner.setAdapter(spinnerHarmAdapter);
                } else {
                    addHarmBtn.setVisibility(View.GONE);
                    // setHarms rebuilds landHarmsDataList from the plant, so the filtering below
                    // starts from the full list.
                    setHarms((PlantData) plantSpinner.getSelectedItem());
                    // Removes from landHarmsDataList every harm whose Harmid is already chosen.
                    // After a removal, j and i step back so the element that shifted into slot j
                    // is checked too. For [placeholder, A, B, C] with A chosen, the new row gets
                    // [placeholder, B, C].
                    int i = landHarmsDataList.size();
                    for (int j = 0; j < i; j++) {
                        for (int k = 0; k < landHarmsDataSelected.size(); k++) {
                            if (landHarmsDataSelected.get(k).Harmid == landHarmsDataList.get(j).Harmid) {
                                landHarmsDataList.remove(j);
                                j--;
                                i--;
                            }
                        }
                    }
                    adapter = new CalendarFragmentHarmSpinnerAdapter(getContext(), R.layout.item_calendar_spiner, landHarmsDataList);
                    // needAddButton is decided here. With three rows left (the placeholder and two
                    // harms), choosing one still leaves another to add. With only the placeholder
                    // and one harm, the add button stays hidden after that choice.
                    addHarmSelector(landHarmsDataList, adapter, landHarmsDataList.size() > 2);
                }
            }
        });
    }

    private void updateSpraying(int id, int landId, int plantId, int[] landHarmsIdFinal, String startDateString, String endDateString, String comment) {
        // An update is a delete followed by a fresh add. DeleteSprayingTask starts AddSprayingTask
        // only after the server reports success, so if the delete fails the old spraying stays and
        // nothing is added. Once the delete succeeds the form saves as a new spraying, so if the
        // add fails, saving again adds it.
        new DeleteSprayingTask(id, landId, plantId, landHarmsIdFinal, startDateString, endDateString, comment).execute();

    }

    /**
     * Closes a spinner's open dropdown by reflectively invoking Spinner's own
     * onDetachedFromWindow, which dismisses its popup. Any failure, such as that method not being
     * declared on Spinner itself, is printed and ignored, which leaves the dropdown open.
     */
    public static void hideSpinnerDropDown(Spinner spinner) {
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Links each plant of every land to that land's HarmData entries with the same Plantname, and
     * copies the matching entry's PlantId into the plant's Plantid. With several matches the last
     * one wins; a plant with no match keeps its original Plantid and gets an empty harms list. The
     * lands passed in are changed in place.
     */
    private void setData(List<LandData> list) {
        landDataList = list;
        for (int i = 0; i < landDataList.size(); i++) {
            for (int j = 0; j < landDataList.get(i).PlantsData.size(); j++) {
                landDataList.get(i).PlantsData.get(j).harms = new ArrayList<>();
                for (int k = 0; k < landDataList.get(i).HarmData.size(); k++) {
                    if (landDataList.get(i).PlantsData.get(j).Plantname.equals(landDataList.get(i).HarmData.get(k).Plantname)) {
                        landDataList.get(i).PlantsData.get(j).harms.add(landDataList.get(i).HarmData.get(k));
                        // This Plantid is what setDataWS compares with species_id, and what a save
                        // sends as the species id.
                        landDataList.get(i).PlantsData.get(j).Plantid = landDataList.get(i).HarmData.get(k).PlantId;
                    }
                }
            }
        }

        LandData tempLandData = new LandData();
        tempLandData.Farmname = "Válasszon földet";
        tempLandData.Landid = -1;

        // The placeholder with Landid -1 goes into a copy, so landDataList holds only real
        // lands. The land listener treats -1 as nothing chosen.
        List<LandData> temp = new ArrayList<>(landDataList);
        temp.add(0, tempLandData);

        CalendarFragmentLandSpinnerAdapter adapter = new CalendarFragmentLandSpinnerAdapter(getContext(), R.layout.item_calendar_land_spinner, temp);
        landSpinner.setAdapter(adapter);
    }


    /**
     * Builds the plant spinner for a land from a copy of its PlantsData, so the land's own list
     * stays unchanged. The placeholder, marked by bugWarning -1, goes first unless the first plant
     * already carries that mark, and a land with no plants gets only the placeholder. When the
     * fragment has no context the spinner is left as it was, though the harm selection is still
     * reset.
     */
    public void setPlants(LandData chosenLand) {
        landHarmsDataSelected = new ArrayList<>();
        PlantData tempPlantData = new PlantData();
        tempPlantData.Plantname = "Válasszon növényt";
        tempPlantData.bugWarning = -1;
        List<PlantData> temp = new ArrayList<>(chosenLand.PlantsData);
        if (temp.size() != 0) {
            if (temp.get(0).bugWarning != -1)
                temp.add(0, tempPlantData);
        } else
            temp.add(0, tempPlantData);

        if (getContext() != null) {
            CalendarFragmentPlantSpinnerAdapter adapter = new CalendarFragmentPlantSpinnerAdapter(getContext(), R.layout.item_calendar_plant_spiner, temp);
            plantSpinner.setAdapter(adapter);
        }
    }

    /**
     * An empty adapter leaves the plant spinner with no selection, so getSelectedItem returns null
     * until a land is chosen again.
     */
    private void resetPlants() {
        landHarmsDataSelected = new ArrayList<>();
        List<PlantData> plantDataList = new ArrayList<>();
        CalendarFragmentPlantSpinnerAdapter adapter = new CalendarFragmentPlantSpinnerAdapter(getContext(), R.layout.item_calendar_plant_spiner, plantDataList);
        plantSpinner.setAdapter(adapter);
    }

    /**
     * The relation resource supplies the harm ids for the plant's specTypeId, and the harms
     * resource supplies the matching rows; both are read in full on each call. When nothing
     * matches, the list still holds the placeholder, so the main spinner always has at least one
     * row. plant must not be null, since specTypeId is read from it.
     */
    private void setHarms(PlantData plant) {
        if (readHarmsData(readHarmRelations(plant.specTypeId), plant.specTypeId, plant.specTypeId) != null)
            landHarmsDataList = new ArrayList<>(readHarmsData(readHarmRelations(plant.specTypeId), plant.specTypeId, plant.specTypeId));
        else
            landHarmsDataList = new ArrayList<>();
        LandHarmsData tempLandHarmsData = new LandHarmsData();
        tempLandHarmsData.HarmName = "Válasszon kórokozót";
        tempLandHarmsData.Harmtype = -1;
        // The placeholder has Harmtype -1 and goes first unless the list already starts with such
        // an entry.
        if (landHarmsDataList != null && landHarmsDataList.size() != 0) {
            if (landHarmsDataList.get(0).Harmtype != -1)
                landHarmsDataList.add(0, tempLandHarmsData);
        } else
            landHarmsDataList.add(0, tempLandHarmsData);
    }

    /**
     * Shows landHarmsDataList, so it must be called after setHarms. Unlocking the spinner and
     * restoring the arrow icon puts the main row back into its choosing state.
     */
    private void changeSpinner() {
        isDeleteButtonActive = false;
        harmSpinner.setEnabled(true);
        harmImageView.setBackgroundResource(R.drawable.icon_arrow1_4);
        spinnerHarmAdapter = new CalendarFragmentHarmSpinnerAdapter(getContext(), R.layout.item_calendar_spiner, landHarmsDataList);
        spinnerHarmAdapter.setListener(listener);
        harmSpinner.setAdapter(spinnerHarmAdapter);
    }

    /**
     * Empties the main harm spinner. This adapter gets no click listener, so there is nothing to
     * pick until setHarms and changeSpinner run again.
     */
    private void resetHarms() {
        landHarmsDataSelected = new ArrayList<>();
        isDeleteButtonActive = false;
        harmImageView.setBackgroundResource(R.drawable.icon_arrow1_4);
        harmSpinner.setEnabled(true);
        List<LandHarmsData> list = new ArrayList<>();
        spinnerHarmAdapter = new CalendarFragmentHarmSpinnerAdapter(getContext(), R.layout.item_calendar_spiner, list);
        harmSpinner.setAdapter(spinnerHarmAdapter);
        addHarmBtn.setVisibility(View.GONE);
    }

    /**
     * Inflates one extra harm row, fills it from adapter and inserts it, with a spacer, below the
     * rows already added. Its layout must have the spinner as child 0 and the delete image as
     * child 1. needAddButton is fixed when the row is built and decides whether choosing a harm in
     * this row shows addHarmBtn.
     */
    private void addHarmSelector(final List<LandHarmsData> harmsDataList, final CalendarFragmentHarmSpinnerAdapter adapter, final boolean needAddButton) {
        positionCount++;
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final List<LandHarmsData> list = new ArrayList<>(harmsDataList);
        final RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.item_fragment_spraying_date_relative_layout, null, false);
        final Spinner spinner = (Spinner) relativeLayout.getChildAt(0);
        deleteHarmImageView = (ImageView) relativeLayout.getChildAt(1);

        // Follows the main listener's rules: the placeholder hides addHarmBtn, while a real harm
        // is recorded and the row locked.
        additionalSpinnerOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                harm = (LandHarmsData) spinner.getAdapter().getItem(i);
                spinner.setSelection(i);
                if (harm.Harmtype != -1) {
                    if (needAddButton) {
                        addSprayingBtn.setEnabled(true);
                        addHarmBtn.setVisibility(View.VISIBLE);
                    } else
                        addHarmBtn.setVisibility(View.GONE);
                    landHarmsDataSelected.add(harm);
                    deleteHarmImageView.setBackgroundResource(R.drawable.calendar_delete_harm_button_selector);
                    // Refreshes the main harm spinner's adapter after the choice.
                    spinnerHarmAdapter.notifyDataSetChanged();
                    spinner.setEnabled(false);
                    hideSpinnerDropDown(spinner);
                } else
                    addHarmBtn.setVisibility(View.GONE);
            }
        };
        adapter.setListener(additionalSpinnerOnItemClickListener);
        spinner.setAdapter(adapter);
        // Converts 16dp to pixels for the current screen; at a density of 2.0 the spacer is 32
        // pixels tall.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
        final View marginView = new View(getContext());
        marginView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // If positionCount is 6 at this point, the row goes to index 6 and, after the second
        // increment, its spacer to index 7.
        linearLayout.addView(relativeLayout, positionCount);
        relativeLayouts.add(relativeLayout);
        positionCount++;
        linearLayout.addView(marginView, positionCount);
        viewList.add(marginView);
        list.remove(harm);

        deleteHarmImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a row showing a real harm can be deleted; a row still on its placeholder
                // ignores the tap.
                if (((LandHarmsData) spinner.getSelectedItem()).Harmtype != -1) {
                    harm = ((LandHarmsData) spinner.getSelectedItem());
                    // Removes the selected object from the shared list, so the next addHarmBtn
                    // press can offer this harm again.
                    landHarmsDataSelected.remove(harm);

                    for (LandHarmsData landHarmsData : landHarmsDataSelected) {
                    }

                    spinnerHarmAdapter.notifyDataSetChanged();
                    relativeLayout.setVisibility(View.GONE);
                    marginView.setVisibility(View.GONE);
                    relativeLayouts.remove(relativeLayout);
                    // The row and spacer are hidden first and then taken out of linearLayout, and
                    // positionCount drops by 2 to match.
                    linearLayout.removeViewInLayout(relativeLayout);
                    linearLayout.removeViewInLayout(marginView);
                    viewList.remove(marginView);
                    positionCount -= 2;
                    // The add button returns only when every remaining row holds a harm. With the
                    // main harm and one extra row whose harm is chosen, 2 chosen against 1 spacer
                    // passes; if that extra row is still on its placeholder, 1 against 1 fails.
                    if (landHarmsDataSelected.size() >= viewList.size() + 1) {
                        addHarmBtn.setVisibility(View.VISIBLE);
                        addHarmBtn.setEnabled(true);
                    }
                }
            }
        });
        harmPosition++;
    }

    /**
     * Removes every extra row and spacer, empties the selection and rebuilds the main harm row
     * from the currently selected plant, which must not be null. Resetting positionCount to 5 puts
     * the next new row at index 6 again.
     */
    private void clearAdditionalViews() {
        positionCount = 5;
        for (View view : viewList) {
            view.setVisibility(View.GONE);
            linearLayout.removeViewInLayout(view);
        }
        for (RelativeLayout layout : relativeLayouts) {
            layout.setVisibility(View.GONE);
            linearLayout.removeViewInLayout(layout);
        }
        viewList.clear();
        relativeLayouts.clear();
        landHarmsDataSelected = new ArrayList<>();
        setHarms((PlantData) plantSpinner.getSelectedItem());
        changeSpinner();
        harmImageView.setBackgroundResource(R.drawable.icon_arrow1_4);
        harmSpinner.setEnabled(true);
        addHarmBtn.setVisibility(View.GONE);
        spinnerHarmAdapter = new CalendarFragmentHarmSpinnerAdapter(getContext(), R.layout.item_calendar_spiner, landHarmsDataList);
        spinnerHarmAdapter.setListener(listener);
        harmSpinner.setAdapter(spinnerHarmAdapter);
    }

    /**
     * Forwards uri to the host only while attached; after onDetach, mListener is null and the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails with a RuntimeException when the host does not implement
        // OnFragmentInteractionListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Drops the host reference once the fragment leaves it.
        super.onDetach();
        mListener = null;
    }

    /**
     * Fills the form with the saved spraying whose id equals sprayingID. Dates and remark are
     * copied directly; land, plant and harms are found by searching the spinners' adapters. Later
     * steps read sprayingWSNeeded, so list must contain that id. The land spinner is locked
     * afterwards, so an edit can change plant, harms, dates and remark, but not the land.
     */
    private void setDataWS(List<SprayingWS> list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id == sprayingID) {
                    sprayingWSNeeded = list.get(i);
                    startDateStringFinal = sprayingWSNeeded.start_date;
                    endDateStringFinal = sprayingWSNeeded.end_date;
                    landHarmsDataSelected = new ArrayList<>();
                    break;
                }
            }

        }

        // Plants and harms are filled here directly rather than through the listeners, so the
        // nested searches can run straight away. The flags cleared after the loop make the
        // listeners' next calls keep these choices.
        for (int j = 0; j < landSpinner.getAdapter().getCount(); j++) {
            if (((LandData) landSpinner.getAdapter().getItem(j)).Landid == sprayingWSNeeded.land_id) {
                landSpinner.setSelection(j);
                setPlants((LandData) landSpinner.getAdapter().getItem(j));
                for (int k = 0; k < plantSpinner.getAdapter().getCount(); k++) {
                    if (((PlantData) plantSpinner.getAdapter().getItem(k)).Plantid == sprayingWSNeeded.species_id) {
                        plantSpinner.setSelection(k);
                        landHarmsDataSelected = new ArrayList<>();
                        setHarms((PlantData) plantSpinner.getAdapter().getItem(k));
                        changeSpinner();
                        // Every harm row whose Harmid matches any of the saved harm ids is chosen,
                        // once for each matching id.
                        for (int l = 0; l < harmSpinner.getAdapter().getCount(); l++) {
                            for (int m = 0; m < sprayingWSNeeded.harms.size(); m++) {
                                if (((LandHarmsData) harmSpinner.getAdapter().getItem(l)).Harmid == sprayingWSNeeded.harms.get(m).id)
                                    landHarmsDataSelected.add(((LandHarmsData) harmSpinner.getAdapter().getItem(l)));
                            }
                        }
                        // The first saved harm goes into the locked main row, and the others
                        // appear as read-only rows built by addHarm. harms must not be empty,
                        // since get(0) is read.
                        for (int n = 0; n < harmSpinner.getAdapter().getCount(); n++) {
                            if (((LandHarmsData) harmSpinner.getAdapter().getItem(n)).Harmid == sprayingWSNeeded.harms.get(0).id) {
                                harmSpinner.setSelection(n);
                                addSprayingBtn.setEnabled(true);
                                harmImageView.setBackgroundResource(R.drawable.calendar_delete_harm_button_selector);
                                harmSpinner.setEnabled(false);
                                isDeleteButtonActive = true;
                                if (sprayingWSNeeded.harms.size() > 1) {
                                    for (int o = 1; o < sprayingWSNeeded.harms.size(); o++) {
                                        addHarm(sprayingWSNeeded.harms.get(o).name, sprayingWSNeeded.harms.get(o).id);
                                    }
                                }
                                break;
                            }
                        }
                        // Subtracting one leaves out the placeholder. With the placeholder and
                        // three harms against two saved ones, 3 > 2, so addHarmBtn is shown for
                        // the remaining harm.
                        if (harmSpinner.getAdapter().getCount() - 1 > sprayingWSNeeded.harms.size()) {
                            addHarmBtn.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                }
            }
        }

        isNewSpraying = false;
        isNewSprayingLand = false;
        landSpinner.setEnabled(false);

        // The raw service strings are shown first. A successful parse below replaces them with the
        // display format; if parsing fails, they stay as the labels.
        startDateTextView.setText(sprayingWSNeeded.start_date);
        endDateTextView.setText(sprayingWSNeeded.end_date);

        try {
            // Resets the shared static format before parsing with it.
            dateFormatfinal = new SimpleDateFormat("yyyy-MM-dd", new Locale("hu"));
            Date startDate = dateFormatfinal.parse(startDateStringFinal);
            Date endDate = dateFormatfinal.parse(endDateStringFinal);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMMM d. ", new Locale("hu"));
            startDateTextView.setText(dateFormat.format(startDate));
            endDateTextView.setText(dateFormat.format(endDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The remark fills the comment field, which a later save sends back.
        commentEditText.setText(sprayingWSNeeded.remark);

    }

    /**
     * Adds a read-only row showing a saved harm's name, used when an edited spraying has more than
     * one harm. Its layout must have the text view as child 0 and the delete image as child 1.
     * Insertion and the positionCount bookkeeping match addHarmSelector.
     */
    private void addHarm(String name, final int id) {
        positionCount++;
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.item_fragment_spraying_date, null, false);
        TextView textView = (TextView) relativeLayout.getChildAt(0);
        deleteHarmImageViewInAddHarm = (ImageView) relativeLayout.getChildAt(1);
        textView.setText(name);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
        final View marginView = new View(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // Deleting removes the row, its spacer and the first chosen harm with this id, then always
        // offers addHarmBtn again. The search walks a copy of the list and stops at the first
        // match, so a duplicated id loses only one entry.
        deleteHarmImageViewInAddHarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayout.removeView(relativeLayout);
                relativeLayouts.remove(relativeLayout);
                linearLayout.removeView(marginView);
                viewList.remove(marginView);
                List<LandHarmsData> temp = new ArrayList<>(landHarmsDataSelected);
                for (int i = 0; i < temp.size(); i++) {
                    if (temp.get(i).Harmid == id) {
                        landHarmsDataSelected.remove(temp.get(i));
                        break;
                    }
                }
                addHarmBtn.setVisibility(View.VISIBLE);
                addHarmBtn.setEnabled(true);
                positionCount -= 2;
            }
        });
        marginView.setLayoutParams(layoutParams);
        linearLayout.addView(relativeLayout, positionCount);
        relativeLayouts.add(relativeLayout);
        positionCount++;
        linearLayout.addView(marginView, positionCount);
        viewList.add(marginView);
    }

    /**
     * Reads the relation resource line by line, passing each line's three comma-separated integers
     * to HarmRelation. Returns, in file order, the harm ids of the relations whose species type
     * equals speciesTypeId; no match gives an empty array. Only IOException is caught, so a line
     * that is not three integers throws out of the method.
     */
    private int[] readHarmRelations(int speciesTypeId) {
        InputStream inputStream = getResources().openRawResource(R.raw.species_type_harm_relation);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
        String line = "";
        List<HarmRelation> relations = new ArrayList<>();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                String[] tokens = line.split(",");
                HarmRelation relation = new HarmRelation(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]));
                if (relation.getSpeciesTypeId() == speciesTypeId)
                    relations.add(relation);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        int[] harmIds = new int[relations.size()];
        for (int i = 0; i < relations.size(); i++) {
            harmIds[i] = relations.get(i).getHarmId();
        }
        return harmIds;
    }

    /**
     * Parses every line of the harms resource as id, name and type, fills the remaining fields
     * with fixed values and the passed ids, and keeps the harms whose Harmid appears in idArray.
     * The order follows the file, not idArray: for idArray {7, 3} with harm 3 listed before 7, the
     * result is [3, 7]. A harm matching two entries of idArray is added twice, and a name
     * containing a comma is cut at it.
     */
    private List<LandHarmsData> readHarmsData(int[] idArray, int speciesTypeID, int landId) {
        InputStream inputStream = getResources().openRawResource(R.raw.harms);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
        String line = "";
        List<LandHarmsData> tempList = new ArrayList<>();
        List<LandHarmsData> finalList = new ArrayList<>();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                String[] tokens = line.split(",");
                LandHarmsData tempHarmsData = new LandHarmsData();
                tempHarmsData.Harmid = Integer.parseInt(tokens[0]);
                tempHarmsData.HarmName = tokens[1];
                tempHarmsData.Harmtype = Integer.parseInt(tokens[2]);
                tempHarmsData.landId = landId;
                tempHarmsData.PlantId = speciesTypeID;
                tempHarmsData.IsOptional = 1;
                tempHarmsData.Start_date = "1900-12-12";
                tempHarmsData.End_date = "1900-12-12";
                tempList.add(tempHarmsData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < tempList.size(); i++) {
            for (int j = 0; j < idArray.length; j++) {
                if (tempList.get(i).Harmid == idArray[j])
                    finalList.add(tempList.get(i));
            }
        }
        return finalList;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Opens on today. Picking a day sets both start and end to it, then opens EndDatePickerDialog
     * with that day as its minimum.
     */
    public static class StartDatePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month, day);
            datePickerDialog.setTitle("Védettség kezdetének dátuma");
            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMMM d. ", new Locale("hu"));
            final Calendar calendar = Calendar.getInstance();
            // DatePicker months are zero-based like Calendar.MONTH, so they are stored unchanged.
            // The time of day stays the current one, which the day-only formats ignore.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Reads the static dateFormatfinal set by the fragment's initUI and writes the shared
            // static labels, so the fragment's view must already exist.
            dateString = dateFormatfinal.format(calendar.getTime());
            startDateStringFinal = dateFormatfinal.format(calendar.getTime());
            endDateStringFinal = dateFormatfinal.format(calendar.getTime());
            startDateTextView.setText(dateFormat.format(calendar.getTime()));
            endDateTextView.setText(dateFormat.format(calendar.getTime()));

            DialogFragment newFragment = new EndDatePickerDialog();
            Bundle bundle = new Bundle();
            bundle.putString("date", dateString);
            newFragment.setArguments(bundle);
            if (getFragmentManager() != null) {
                newFragment.show(getFragmentManager(), "Theme");
            }
        }
    }

    /**
     * Lets the user pick an end date no earlier than the "date" argument, or no earlier than today
     * when that argument is missing or cannot be parsed.
     */
    public static class EndDatePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private Date minDate;
        private Date currentDateInEndDatePicker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMMM d. ", new Locale("hu"));
            // getArguments() must be set; the end button and StartDatePickerDialog each pass a
            // bundle.
            String date = getArguments().getString("date", "");
            currentDateInEndDatePicker = new Date();
            if (!date.isEmpty()) {
                try {
                    // A failed parse leaves minDate null, and the check below then replaces it
                    // with today.
                    minDate = dateFormatfinal.parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else
                minDate = new Date();
            final Calendar calendar = Calendar.getInstance();
            if (minDate != null)
                calendar.setTime(minDate);
            else {
                minDate = new Date();
                calendar.setTime(minDate);
            }
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Only the label changes here; endDateStringFinal keeps its value until onDateSet
            // runs.
            endDateTextView.setText(dateFormat.format(minDate));
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month, day);
            // The picker does not offer any day before minDate.
            datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
            datePickerDialog.setTitle("Védettség lejáratának dátuma");
            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMMM d. ", new Locale("hu"));
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Stores the end date in both forms and shows it; the start date is left as it was.
            endDateSelected = calendar.getTime();
            endDateStringFinal = dateFormatfinal.format(calendar.getTime());
            endDateTextView.setText(dateFormat.format(calendar.getTime()));
        }
    }

    /**
     * Loads the lands for the form, shows them through setData and, when the fragment has
     * arguments, starts GetSprayingTask for edit mode. The constructor switches the progress bar
     * on, and every path of handleResult switches it off.
     */
    private class GetLandsTask extends AsyncTaskBase<List<LandData>> {
        public GetLandsTask(Activity activity) {
            super(activity);
            ((MainActivity) getActivity()).ProgressBar(true);
        }

        @Override
        public List<LandData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetLands();
        }

        @Override
        public void handleResult(List<LandData> lands) {
            // Errors reported through throwExceptions are handled before any data is used. A
            // failed login clears the login state and shows the login dialog; other service errors
            // show their message, and anything else is only printed. Each of these paths returns
            // before setData, so the form stays empty.
            try {
                throwExceptions();
            } catch (MacrofarmExceptions e) {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login) {
                    LoginManager.GetInstance(getActivity()).Log(getActivity(), false, false);
                    ((MainActivity) getActivity()).showLoginDialog();
                    ((MainActivity) getActivity()).ProgressBar(false);
                } else {
                    ((MainActivity) getActivity()).toastUp(getActivity().getString(e.GetExceptionTextId()));
                    ((MainActivity) getActivity()).ProgressBar(false);
                }
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                ((MainActivity) getActivity()).ProgressBar(false);
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
                return;
            }
            setData(lands);
            if (bundle != null) {
                // Checked only after the lands are shown, because setDataWS searches the land
                // spinner's adapter.
                sprayingID = bundle.getInt("spraying_id");
                new GetSprayingTask(getActivity()).execute();
            }
            ((MainActivity) getActivity()).ProgressBar(false);
        }
    }

    /**
     * Sends one new spraying with the values fixed when the task is constructed.
     */
    private class AddSprayingTask extends AsyncTaskBase<Boolean> {
        int land_id;
        int specoes_id;
        int[] harm_id;
        String start_date;
        String end_date;
        String remark;

        public AddSprayingTask(int land_id, int specoes_id, int[] harm_id, String start_date, String end_date, String remark) {
            super(getActivity());
            this.land_id = land_id;
            this.specoes_id = specoes_id;
            this.harm_id = harm_id;
            this.start_date = start_date;
            this.end_date = end_date;
            this.remark = remark;
            ((MainActivity) getActivity()).ProgressBar(true);
        }

        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().AddSpraying(land_id, specoes_id, harm_id, start_date, end_date, remark);
        }

        @Override
        public void handleResult(Boolean result) {
            try {
                throwExceptions();
            } catch (MacrofarmExceptions e) {
                ((MainActivity) getActivity()).toastUp(getActivity().getString(e.GetExceptionTextId()));
                ((MainActivity) getActivity()).ProgressBar(false);
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
                ((MainActivity) getActivity()).ProgressBar(false);
                return;
            }
            // On success the form is reset: the extra rows go, the main harm row is unlocked, the
            // land spinner returns to its placeholder at 0 (whose listener handles emptying plants
            // and harms), and the remark is cleared. A false result only hides the progress bar
            // and shows no message.
            if (result) {
                ((MainActivity) getActivity()).ProgressBar(false);
                if (relativeLayouts.size() != 0)
                    clearAdditionalViews();
                isDeleteButtonActive = false;
                harmSpinner.setEnabled(true);
                harmImageView.setBackgroundResource(R.drawable.icon_arrow1_4);
                landSpinner.setSelection(0);
                landSpinner.setSelection(0);
                commentEditText.setText("");
                ((MainActivity) getActivity()).toastUp("Permetezés hozzáadva");
            }
            ((MainActivity) getActivity()).ProgressBar(false);
        }
    }

    /**
     * Loads all saved sprayings for edit mode and hands them to setDataWS, which picks out the one
     * matching sprayingID.
     */
    private class GetSprayingTask extends AsyncTaskBase<List<SprayingWS>> {
        public GetSprayingTask(Activity activity) {
            super(activity);
            ((MainActivity) getActivity()).ProgressBar(true);
        }

        @Override
        public List<SprayingWS> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetSpraying();
        }

        @Override
        public void handleResult(List<SprayingWS> result) {
            try {
                throwExceptions();
            } catch (MacrofarmExceptions e) {
                ((MainActivity) getActivity()).toastUp(getActivity().getString(e.GetExceptionTextId()));
                ((MainActivity) getActivity()).ProgressBar(false);
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                ((MainActivity) getActivity()).ProgressBar(false);
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
                return;
            }
            sprayingWSList = result;
            setDataWS(result);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).ProgressBar(false);
            }
        }
    }

    /**
     * Deletes the spraying being edited and, once the server confirms, adds the form's values as a
     * new spraying. The values are captured when save is pressed, so later edits to the form do
     * not change what is added. The task's own date and id fields shadow the fragment's fields of
     * the same names.
     */
    private class DeleteSprayingTask extends AsyncTaskBase<Boolean> {
        int sprayingID;
        String startDateStringFinal;
        String endDateStringFinal;
        String comment;
        int[] landHarmsIdFinal;
        int landid;
        int plantId;
        private int id;

        public DeleteSprayingTask(int id, int landId, int plantId, int[] landHarmsIdFinal, String startDateStringFinal, String endDateStringFinal, String comment) {
            super(getActivity());
            this.id = id;
            this.landid = landId;
            this.plantId = plantId;
            this.landHarmsIdFinal = landHarmsIdFinal;
            this.startDateStringFinal = startDateStringFinal;
            this.endDateStringFinal = endDateStringFinal;
            this.comment = comment;
            ((MainActivity) getActivity()).ProgressBar(true);
        }

        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().DeleteSpraying(id);
        }

        @Override
        public void handleResult(Boolean result) {
            try {
                throwExceptions();
            } catch (MacrofarmExceptions e) {
                ((MainActivity) getActivity()).toastUp(getActivity().getString(e.GetExceptionTextId()));
                ((MainActivity) getActivity()).ProgressBar(false);
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
                ((MainActivity) getActivity()).ProgressBar(false);
                return;
            }
            if (result) {
                ((MainActivity) getActivity()).ProgressBar(false);
                // The qualifier reaches the fragment's sprayingID, which this task's own field of
                // that name would otherwise hide.
                SprayingDateSelectorFragment.this.sprayingID = -1;
                // A false result skips this step, so nothing is added and no message is shown.
                new AddSprayingTask(landid, plantId, landHarmsIdFinal, startDateStringFinal, endDateStringFinal, comment).execute();
            }
            ((MainActivity) getActivity()).ProgressBar(false);
        }
    }
}
