/*
 * Drives a form for recording a new plant pest or disease observation, or editing an existing one,
 * with a position set by GPS fields, address search or a map. onCreateView wires the views and
 * starts loading specs. setSpinners then takes the specs, fills the mode and development-state
 * spinners and calls setData. setData either fills defaults or copies a stored observation from
 * ExpertObservationsFragment.OBSERVATIONS_LIST into the fields. Choosing a spec cascades into
 * groups, then names, and starts GetPlantData, whose result fills the pathogen/pest type spinner
 * and, through it, the harm spinner. Saving asks for confirmation; the confirm handler checks the
 * fields in a fixed order and starts an add or update task, chosen by whether mId is 0.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import hu.zalroro.corelibrary.support.StringHelper;
import hu.zalroro.corelibrary.tasks.AsyncTaskBase;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.MacrofarmExceptions;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.Harms;
import hu.zalroro.macrofarm.model.data.ObservationsData;
import hu.zalroro.macrofarm.model.data.PhenologyData;
import hu.zalroro.macrofarm.model.data.PlantDetailData;
import hu.zalroro.macrofarm.model.data.SpecData;
import hu.zalroro.macrofarm.view.CustomMap;
import hu.zalroro.macrofarm.view.PopUpDialog;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AddObservationsFragment extends Fragment {

    /**
     * Set in onAttach from the host and cleared in onDetach; only onButtonPressed uses it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Read from the "id" argument. Zero means a new observation. Any other value edits the
     * observation with that id and makes save run UpdateObservationTask.
     */
    public int mId;
    /**
     * The three date fields hold yyyy-MM-dd text, default to today and are filled through
     * MainActivity's date picker.
     */
    private TextView mDate;
    private TextView mFenologyDate;
    private TextView mStartDate;
    /**
     * EOV inputs start at "0" and are only read by the GPS conversion button.
     */
    public EditText mEovX;
    public EditText mEovY;
    public Spinner mTypeSpinner;
    public Spinner mPlantTypeSpinner;
    public Spinner mHarmsSpinner;
    private TextView mWeightText;
    private TextView mHarmText;
    private SeekBar mWeightSeek;
    public EditText mWeightEdit;
    /**
     * mGpsX holds the longitude and mGpsY the latitude, so every LatLng here is built as (mGpsY,
     * mGpsX).
     */
    public EditText mGpsX;
    public EditText mGpsY;
    public EditText mSearch;
    private LinearLayout mMapContainer;
    private TextView mapInfo;
    public Spinner mSpecSpinner;
    public Spinner mNameSpinner;
    public Spinner mGroupSpinner;
    public Spinner mFenologySpinner;
    /**
     * Full spec list from the last setSpecSpinner call; save searches it to turn the chosen plant
     * name into a spec id.
     */
    public List<SpecData> specData;
    /**
     * Only read in this class, at save, to turn the chosen phenology name into its id.
     */
    public List<PhenologyData> phenologyDataList;
    /**
     * Harms of the plant most recently loaded by GetPlantData; the type spinner filters them by
     * harm_type_id.
     */
    public List<Harms> hData = new ArrayList<>();
    public Geocoder geocoder;
    private MainActivity m;
    int originalHarmId = 0;
    int originalGroupId;
    int originalNameId;
    int originalSpecId;
    int originalTypeId;
    /**
     * Observation being edited. It is null while adding, so every read of it sits behind an mId !=
     * 0 check.
     */
    ObservationsData observationsData;
    EditText trapCount;
    Spinner pestStateSpinner;
    /**
     * trapLayout is shown only for the pest type; trapCountLayout only while the first observation
     * type is the selected mode.
     */
    LinearLayout trapLayout, trapCountLayout;
    /**
     * TextViews found in findViews that get the medium font size.
     */
    ArrayList<TextView> mAllTextView = new ArrayList<>();
    /**
     * Type spinner position to restore when editing. GetPlantData sets it from the stored harm;
     * the group listener resets it to 0.
     */
    int harmType = 0;
    Spinner modSpinner;
    /**
     * Current contents of the spec, group and name spinners. Each rebuild assigns a new list, and
     * setData and GetPlantData search these lists to find positions to select.
     */
    ArrayList<String> specList;
    ArrayList<String> groupList;
    ArrayList<String> nameList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment needs a MainActivity host; any other activity makes this cast throw
        // ClassCastException.
        m = ((MainActivity) getActivity());
        View view = inflater.inflate(R.layout.fragment_add_observation, container, false);

        // findViews reads m.width and m.mMediumFont, so m must be set before this call, and the
        // listeners below rely on the fields it assigns.
        findViews(view);
        // Address search results come from a Geocoder set to the Hungarian locale.
        geocoder = new Geocoder(m, new Locale("hu"));
        // getArguments() is null when the fragment was created without arguments, which would
        // throw here. A bundle without "id" gives 0, which means a new observation.
        mId = getArguments().getInt("id");
        // On the keyboard's Done action, checks the longitude and, if both fields hold numbers,
        // moves the map there.
        mGpsX.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A field with no number, empty or only a "." or "-", skips the range check
                    // and drops through to the "both coordinates" message. A value outside
                    // 15.95..23 is cleared and gets focus back.
                    if (StringHelper.isNumber(mGpsX.getText()) && (Double.parseDouble(mGpsX.getText().toString()) < 15.95 || Double.parseDouble(mGpsX.getText().toString()) > 23)) {
                        mGpsX.setText("");
                        m.toastUp("A hosszúságnak 15,95 és 23 között kell lennie");
                        mGpsX.requestFocus();
                    } else if (!StringHelper.isNumber(mGpsY.getText()) || !StringHelper.isNumber(mGpsX.getText())) {
                        m.toastUp("Kérjük adja meg mindkét koordinátát");
                    } else {
                        // Zoom 13 centres on (latitude, longitude). After moveCamera the camera
                        // target equals the typed point, so the first marker is placed exactly on
                        // it.
                        m.hideKeyboard(getView());
                        CustomMap.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                .target(new LatLng(Double.parseDouble(mGpsY.getText().toString()), Double.parseDouble(mGpsX.getText().toString())))
                                .zoom(13).build()));
                        CustomMap.mMarker[0].setPosition(CustomMap.mMap.getCameraPosition().target);
                    }
                    // Done is consumed in every branch, so the default Done handling does not run.
                    // Only the success branch hides the keyboard.
                    return true;
                }
                return false;

            }
        });

        mGpsY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Mirrors the longitude listener for latitude, which must lie within 45.5..49.
                    if (StringHelper.isNumber(mGpsY.getText()) && (Double.parseDouble(mGpsY.getText().toString()) < 45.5 || Double.parseDouble(mGpsY.getText().toString()) > 49)) {
                        mGpsY.setText("");
                        m.toastUp("A szélességnek 45,5 és 49 között kell lennie");
                        mGpsY.requestFocus();
                    } else if (!StringHelper.isNumber(mGpsY.getText()) || !StringHelper.isNumber(mGpsX.getText())) {
                        m.toastUp("Kérjük adja meg mindkét koordinátát");
                    } else {
                        m.hideKeyboard(getView());
                        CustomMap.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                .target(new LatLng(Double.parseDouble(mGpsY.getText().toString()), Double.parseDouble(mGpsX.getText().toString())))
                                .zoom(13).build()));
                        CustomMap.mMarker[0].setPosition(CustomMap.mMap.getCameraPosition().target);
                    }
                    return true;
                }
                return false;
            }
        });

        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Geocodes the search text and asks for up to 5 matches. Only the first match
                // moves the map and the marker.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Empty text does nothing, but Done is still consumed.
                    if (!mSearch.getText().toString().equals("")) {
                        List<Address> addresses;
                        try {
                            addresses = geocoder.getFromLocationName(mSearch.getText().toString(), 5);
                            if (addresses.size() > 0) {
                                m.hideKeyboard(getView());
                                CustomMap.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                        .target(new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()))
                                        .zoom(13).build()));
                                CustomMap.mMarker[0].setPosition(CustomMap.mMap.getCameraPosition().target);
                                // Writing the match back into the GPS fields lets the save checks
                                // and the later edits use the found position.
                                mGpsX.setText(String.valueOf(addresses.get(0).getLongitude()));
                                mGpsY.setText(String.valueOf(addresses.get(0).getLatitude()));
                            } else {
                                m.toastUp("A keresett hely nem található");
                            }

                        } catch (IOException e) {
                            // A geocoder I/O failure is only logged; the user gets no message and
                            // the fields stay unchanged.
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                return false;

            }
        });

        // Starts loading the specs with this fragment as the target and returns the view at once.
        // Until specs arrive, the spinners hold no entries or only their placeholders.
        new MacroTasks.GetSpecsTask(m, this, m.getString(R.string.add_observation_fragment), null, null).execute();
        return view;
    }

    private void findViews(View view) {

        mDate = view.findViewById(R.id.fragment_add_observation_date);
        mFenologyDate = view.findViewById(R.id.fragment_add_observation_fenology_date);
        mStartDate = view.findViewById(R.id.fragment_add_observation_first_date);
        mEovX = view.findViewById(R.id.fragment_add_observation_EOVX);
        mEovY = view.findViewById(R.id.fragment_add_observation_EOVY);
        // Zero passes the non-negative check of the GPS conversion button.
        mEovX.setText("0");
        mEovY.setText("0");
        trapLayout = view.findViewById(R.id.fragment_add_observation_trap_layout);
        // Both trap sections start hidden; the type and mode spinner listeners show them.
        trapLayout.setVisibility(View.GONE);
        trapCount = view.findViewById(R.id.fragment_add_observation_trap_count);
        trapCount.setSingleLine();
        trapCountLayout = view.findViewById(R.id.fragment_add_observation_trap_count_layout);
        trapCountLayout.setVisibility(View.GONE);

        modSpinner = view.findViewById(R.id.fragment_add_observation_mod);
        pestStateSpinner = view.findViewById(R.id.fragment_add_observation_pest_state);
        mGpsX = view.findViewById(R.id.fragment_add_observation_gpsX);
        // IME_ACTION_DONE gives the editor listeners the Done action to react to. NO_EXTRACT_UI
        // keeps the field inline instead of using a full-screen editor in landscape.
        mGpsX.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mGpsY = view.findViewById(R.id.fragment_add_observation_gpsY);
        mGpsY.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mWeightEdit = view.findViewById(R.id.fragment_add_observation_weight_edit);
        // The severity field cannot be typed into. Only the seek bar listener and setData write
        // it, and save parses its text as an int.
        mWeightEdit.setEnabled(false);
        Button toGpsButton = view.findViewById(R.id.fragment_add_observation_toGps);
        mSearch = view.findViewById(R.id.fragment_add_observation_search);
        mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mMapContainer = view.findViewById(R.id.fragment_add_observation_map);
        mSpecSpinner = view.findViewById(R.id.fragment_add_observation_spec);
        mapInfo = view.findViewById(R.id.fragment_add_observation_mapinfo);
        // Dropdown lists are as wide as the width MainActivity reports.
        mSpecSpinner.setDropDownWidth(m.width);
        mGroupSpinner = view.findViewById(R.id.fragment_add_observation_group);
        mGroupSpinner.setDropDownWidth(m.width);
        mNameSpinner = view.findViewById(R.id.fragment_add_observation_name);
        mNameSpinner.setDropDownWidth(m.width);

        mFenologySpinner = view.findViewById(R.id.fragment_add_observation_fenology);
        // Single placeholder entry. The save check for phenology rejects only a null selection,
        // not position 0.
        ArrayList<String> fenologyList = new ArrayList<>();
        fenologyList.add("Kérem válasszon növényt");
        mFenologySpinner.setAdapter(new ArrayAdapter<>(m,
                R.layout.item_base_spinner, fenologyList));
        mFenologySpinner.setDropDownWidth(m.width);

        mTypeSpinner = view.findViewById(R.id.fragment_add_observation_type);
        mPlantTypeSpinner = view.findViewById(R.id.fragment_add_observation_plant_type);
        mTypeSpinner.setDropDownWidth(m.width);

        mHarmsSpinner = view.findViewById(R.id.fragment_add_observation_harm);
        mHarmsSpinner.setDropDownWidth(m.width);

        mWeightText = view.findViewById(R.id.fragment_add_observation_weight_text);
        mHarmText = view.findViewById(R.id.fragment_add_observation_harm_text);
        mWeightSeek = view.findViewById(R.id.fragment_add_observation_weight);
        // Progress 0..8 maps to severity 1..9 through the seek bar listener.
        mWeightSeek.setMax(8);
        Button saveButton = view.findViewById(R.id.fragment_add_observation_save);

        // Each date field opens MainActivity's picker for itself when tapped.
        mDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                m.setDatePicker(mDate);
            }
        });
        mStartDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                m.setDatePicker(mStartDate);
            }
        });
        mFenologyDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                m.setDatePicker(mFenologyDate);
            }
        });

        // Collect the TextViews of the scroll content (one level of nesting) to apply the font size
        for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) view).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
            // Assumes a root LinearLayout, then a ScrollView, then a LinearLayout. Each direct
            // child that is not a TextView is cast to LinearLayout, so any other kind of child
            // would throw ClassCastException. EditText and Button extend TextView, so they are
            // collected too.
            if (((LinearLayout) ((ScrollView) ((LinearLayout) view).getChildAt(0)).getChildAt(0)).getChildAt(i) instanceof TextView) {
                mAllTextView.add((TextView) ((LinearLayout) ((ScrollView) ((LinearLayout) view).getChildAt(0)).getChildAt(0)).getChildAt(i));
            } else {
                for (int j = 0; j < ((LinearLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) view).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildCount(); j++) {
                    if (((LinearLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) view).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(j) instanceof TextView) {
                        mAllTextView.add((TextView) ((LinearLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) view).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(j));
                    }
                }
            }
        }
        for (int i = 0; i < mAllTextView.size(); i++) {
            mAllTextView.get(i).setTextSize(m.mMediumFont);
        }

        // One dialog instance serves both the add and the edit confirmation; the yes and no
        // handlers below dismiss it.
        final PopUpDialog dialog = new PopUpDialog();
        // The same formatter is captured by the confirm handler to format today's date for the
        // date checks.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        mDate.setText(formatter.format(calendar.getTime()));
        mStartDate.setText(formatter.format(calendar.getTime()));
        mFenologyDate.setText(formatter.format(calendar.getTime()));

        // Runs the checks in order and stops at the first failure. Spinner and coordinate failures
        // dismiss the dialog and focus the field. Date failures leave the dialog up and reopen the
        // date picker.
        final OnClickListener yesOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 of every spinner here is the placeholder, so a selection at 0 counts
                // as missing.
                if (mNameSpinner.getSelectedItem() == null || mNameSpinner.getSelectedItemPosition() == 0) {
                    m.toastUp("A nincs megadva növény");
                    dialog.dismissDialog();
                    mNameSpinner.requestFocus();
                } else if (mSpecSpinner.getSelectedItem() == null || mSpecSpinner.getSelectedItemPosition() == 0) {
                    m.toastUp("A nincs megadva növény");
                    dialog.dismissDialog();
                    mSpecSpinner.requestFocus();
                } else if (mGroupSpinner.getSelectedItem() == null || mGroupSpinner.getSelectedItemPosition() == 0) {
                    m.toastUp("A nincs megadva növény");
                    dialog.dismissDialog();
                    mGroupSpinner.requestFocus();
                } else if (mFenologySpinner.getSelectedItem() == null) {
                    m.toastUp("Nincs kiválasztva fenológiai állapot");
                    dialog.dismissDialog();
                    mFenologySpinner.requestFocus();
                } else if (mHarmsSpinner.getSelectedItem() == null || mHarmsSpinner.getSelectedItemPosition() == 0) {
                    m.toastUp("Válasszon ki egy kártevőt vagy kórokozót");
                    dialog.dismissDialog();
                    mHarmsSpinner.requestFocus();
                } else if (trapLayout.getVisibility() == View.VISIBLE && (pestStateSpinner.getSelectedItem() == null || pestStateSpinner.getSelectedItemPosition() == 0)) {
                    m.toastUp("Válassza ki a fejlődés állapotát");
                    dialog.dismissDialog();
                    pestStateSpinner.requestFocus();
                } else if (trapLayout.getVisibility() == View.VISIBLE && trapCountLayout.getVisibility() == View.VISIBLE && (trapCount.getText() == null || trapCount.getText().toString().equals(""))) {
                    m.toastUp("A csapdák száma minimum 0 ");
                    dialog.dismissDialog();
                    trapCount.requestFocus();
                } else if (trapLayout.getVisibility() == View.VISIBLE && (modSpinner.getSelectedItem() == null || modSpinner.getSelectedItemPosition() == 0)) {
                    m.toastUp("Válassza ki a megfigyelés módját");
                    dialog.dismissDialog();
                    modSpinner.requestFocus();
                } else if (!(mDate.getText() == null || mDate.getText().toString().equals("")) && m.daybetween(mDate.getText().toString(), formatter.format(Calendar.getInstance().getTime())) == -1) {
                    m.toastUp("Nem lehet nagyobb a mai dátumnál");
                    m.setDatePicker(mDate);
                } else if (!(mFenologyDate.getText() == null || mFenologyDate.getText().toString().equals("")) && m.daybetween(mFenologyDate.getText().toString(), mDate.getText().toString()) == -1) {
                    m.toastUp("Nem lehet nagyobb a megfigyelés dátumánál");
                    m.setDatePicker(mFenologyDate);
                } else if (!(mStartDate.getText() == null || mStartDate.getText().toString().equals("")) && m.daybetween(mStartDate.getText().toString(), mDate.getText().toString()) == -1) {
                    m.toastUp("Nem lehet nagyobb a megfigyelés dátumánál");
                    m.setDatePicker(mStartDate);
                } else if (mDate.getText() == null || mDate.getText().toString().equals("")) {
                    m.toastUp("Adja meg a megfigyelés dátumát");
                    m.setDatePicker(mDate);
                } else if (mStartDate.getText() == null || mStartDate.getText().toString().equals("")) {
                    m.toastUp("Adja meg az első megjelenés becsült dátumát");
                    m.setDatePicker(mStartDate);
                } else if (mFenologyDate.getText() == null || mFenologyDate.getText().toString().equals("")) {
                    m.toastUp("Adja meg a fenológia becsült kezdetét");
                    m.setDatePicker(mFenologyDate);
                } else if (!StringHelper.isNumber(mGpsY.getText()) || Double.parseDouble(mGpsY.getText().toString()) < 45.5 || Double.parseDouble(mGpsY.getText().toString()) > 49) {
                    m.toastUp("A szélességnek 45,5 és 49 között kell lennie");
                    dialog.dismissDialog();
                    mGpsY.requestFocus();
                } else if (!StringHelper.isNumber(mGpsX.getText()) || Double.parseDouble(mGpsX.getText().toString()) < 15.95 || Double.parseDouble(mGpsX.getText().toString()) > 23) {
                    m.toastUp("A hosszúságnak 15,95 és 23 között kell lennie");
                    dialog.dismissDialog();
                    mGpsX.requestFocus();
                } else {
                    // Every id stays 0 when no list entry matches the selected text. plantType is
                    // not changed before it is sent.
                    int specId = 0;
                    int phenoId = 0;
                    int harmId = 0;
                    int type = 0;
                    int plantType = 0;
                    int pestDev = 0;
                    // Matches the selected plant name against SpecData.name and takes the first
                    // hit. The "Egyéb" entry matches only if some spec carries that name,
                    // otherwise specId stays 0.
                    for (int i = 0; i < specData.size(); i++) {
                        if (specData.get(i).name.equals(mNameSpinner.getSelectedItem())) {
                            specId = specData.get(i).id;
                            break;
                        }
                    }
                    for (int i = 0; i < phenologyDataList.size(); i++) {
                        if (mFenologySpinner.getSelectedItem().equals(phenologyDataList.get(i).name)) {
                            phenoId = phenologyDataList.get(i).id;
                            break;
                        }
                    }
                    // The harm id is looked up in ExpertObservationsFragment.HARMS_LIST, not in
                    // hData, by name.
                    for (int i = 0; i < ExpertObservationsFragment.HARMS_LIST.Harms.size(); i++) {
                        if (mHarmsSpinner.getSelectedItem().equals(ExpertObservationsFragment.HARMS_LIST.Harms.get(i).name)) {
                            harmId = ExpertObservationsFragment.HARMS_LIST.Harms.get(i).id;
                            break;
                        }
                    }
                    // With the trap section hidden, the mode and state spinners may still be on
                    // their placeholder. That matches no entry, so type and pestDev stay 0.
                    for (int i = 0; i < ExpertObservationsFragment.OBSERVATION_TYPES.size(); i++) {
                        if (modSpinner.getSelectedItem().equals(ExpertObservationsFragment.OBSERVATION_TYPES.get(i).name)) {
                            type = ExpertObservationsFragment.OBSERVATION_TYPES.get(i).id;
                            break;
                        }
                    }
                    for (int i = 0; i < ExpertObservationsFragment.PESTDEVSTATELIST.size(); i++) {
                        if (pestStateSpinner.getSelectedItem().equals(ExpertObservationsFragment.PESTDEVSTATELIST.get(i).name)) {
                            pestDev = ExpertObservationsFragment.PESTDEVSTATELIST.get(i).id;
                            break;
                        }
                    }

                    // mId picks the task. An update also sends the stored observation's id.
                    // Latitude (mGpsY) is passed before longitude (mGpsX).
                    if (mId != 0) {
                        new MacroTasks.UpdateObservationTask(m, AddObservationsFragment.this, observationsData.id, specId, phenoId, harmId, mDate.getText().toString(), mFenologyDate.getText().toString(), mStartDate.getText().toString(), Integer.parseInt(mWeightEdit.getText().toString()), type, Integer.parseInt(trapCount.getText().toString()), pestDev, mGpsY.getText().toString(), mGpsX.getText().toString(), plantType).execute();
                    } else {
                        new MacroTasks.AddObservationTask(m, AddObservationsFragment.this, specId, phenoId, harmId, mDate.getText().toString(), mFenologyDate.getText().toString(), mStartDate.getText().toString(), Integer.parseInt(mWeightEdit.getText().toString()), type, Integer.parseInt(trapCount.getText().toString()), pestDev, mGpsY.getText().toString(), mGpsX.getText().toString(), plantType).execute();
                    }
                    // The dialog is closed right after the task is started, without waiting for
                    // its result.
                    dialog.dismissDialog();
                }
            }

        };

        final OnClickListener noOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        };

        // Save only opens a confirmation; the wording depends on whether this is a new or an
        // edited observation, and yesOnClick does the work.
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mId == 0) {
                    dialog.showDialog(m, "Biztos szeretnéd hozzáadni a megfigyelésed?", "Nem", "Igen", 0, yesOnClick, noOnClick);
                } else {
                    dialog.showDialog(m, "Biztos szeretnéd módosítani a megfigyelésed?", "Nem", "Igen", 0, yesOnClick, noOnClick);
                }

            }
        });

        Button cancelButton = view.findViewById(R.id.fragment_add_observation_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel returns to the expert observations list on page 1 and discards the form.
                Bundle args = new Bundle();
                args.putInt("page", 1);
                m.changeFragment(new ExpertObservationsFragment(), args, m.getString(R.string.fragment_expert_observations));
            }
        });
        toGpsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both EOV values must be non-empty and non-negative. The task gets the map
                // container and info view so it can update them with the converted position.
                if (!mEovX.getText().toString().equals("") && Integer.parseInt(mEovX.getText().toString()) >= 0 && !mEovY.getText().toString().equals("") && Integer.parseInt(mEovY.getText().toString()) >= 0) {
                    new MacroTasks.GetGpsTask(m, AddObservationsFragment.this, m.getString(R.string.add_observation_fragment), Long.parseLong(mEovX.getText().toString()), Long.parseLong(mEovY.getText().toString()), mMapContainer, mapInfo).execute();
                } else {
                    m.toastUp("Hiányzó EOV koordináta");
                }
            }
        });

        mWeightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress i becomes severity i + 1, so progress 0 shows "1" and progress 8 shows
                // "9".
                mWeightEdit.setText(String.valueOf(i + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Forwards to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching throw.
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
        // Cleared so onButtonPressed stops calling the host after detach.
        mListener = null;
    }


    /**
     * Rebuilds the spec spinner from specs whose typeId equals the given value, resets the group
     * and name spinners, and installs the spec listener that drives the rest of the cascade.
     * setData calls it with 0; the plant type listener calls it with the selected position.
     */
    public void setSpecSpinner(final List<SpecData> specs, int typeId) {
        specList = new ArrayList<>();
        specData = specs;
        // Placeholder at position 0, which the save check rejects.
        specList.add("Kérem válasszon");
        for (int i = 0; i < specs.size(); i++) {
            // Each Specname is added once, however many group and name rows share it.
            if (!specList.contains(specs.get(i).Specname) && specs.get(i).typeId == typeId) {
                specList.add(specs.get(i).Specname);
            }
        }
        mSpecSpinner.setAdapter(new ArrayAdapter<>(m,
                R.layout.item_base_spinner, specList));
        groupList = new ArrayList<>();
        groupList.add("Kérem válasszon növény fajtát");
        // setGroupSpinner also replaces the name spinner with its own prompt.
        setGroupSpinner(groupList, specs);
        nameList = new ArrayList<>();
        nameList.add("Kérem válasszon növény fajtát");
        mNameSpinner.setAdapter(new ArrayAdapter<>(m,
                R.layout.item_base_spinner, nameList));

        mSpecSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the placeholder again resets the groups to a prompt-only list.
                if (mSpecSpinner.getSelectedItem().equals("Kérem válasszon")) {
                    groupList = new ArrayList<>();
                    groupList.add("Kérem válasszon növény fajtát");
                    setGroupSpinner(groupList, specs);
                } else {
                    groupList = new ArrayList<>();
                    groupList.add("Kérem válasszon");

                    for (int j = 0; j < specs.size(); j++) {
                        // Each spec row of the chosen Specname that brings a new group adds that
                        // group. It also starts GetPlantData and a phenology request for that
                        // row's specId. Several groups therefore start several requests, and each
                        // GetPlantData result replaces hData and the type spinner.
                        if (mSpecSpinner.getSelectedItem().equals(specs.get(j).Specname) && !groupList.contains(specs.get(j).groupname)) {
                            groupList.add(specs.get(j).groupname);
                            new GetPlantData(m, specs.get(j).specId).execute();
                            if (mId == 0) {
                                // Passes -1 when adding, otherwise the stored observation's
                                // phenology id.
                                new MacroTasks.GetPhenologyesTask(m, AddObservationsFragment.this, specs.get(j).specId, -1).execute();
                            } else {
                                new MacroTasks.GetPhenologyesTask(m, AddObservationsFragment.this, specs.get(j).specId, observationsData.species_phenology_id).execute();
                            }
                        }
                    }

                    // Applied after the loop so the group spinner gets the full list at once.
                    setGroupSpinner(groupList, specs);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Shows the given groups, resets the names to a prompt and installs the group listener that
     * builds the name list.
     */
    public void setGroupSpinner(ArrayList<String> groupList, final List<SpecData> specs) {
        mGroupSpinner.setAdapter(new ArrayAdapter<>(m,
                R.layout.item_base_spinner, groupList));
        nameList = new ArrayList<>();
        nameList.add("Kérem válasszon növény csoportot");
        mNameSpinner.setAdapter(new ArrayAdapter<>(m,
                R.layout.item_base_spinner, nameList));

        mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Compares with the exact text "Kérem válasszon". The prompts built elsewhere for
                // this spinner use other text and fall through to the else branch.
                if (mGroupSpinner.getSelectedItem().equals("Kérem válasszon")) {
                    nameList = new ArrayList<>();
                    nameList.add("Kérem válasszon növény csoportot");
                    mNameSpinner.setAdapter(new ArrayAdapter<>(m,
                            R.layout.item_base_spinner, nameList));

                } else {
                    nameList = new ArrayList<>();
                    nameList.add("Kérem válasszon");
                    // "Egyéb" always sits at position 1, after the placeholder and before the
                    // names of the group's specs.
                    nameList.add("Egyéb");
                    for (int j = 0; j < specs.size(); j++) {
                        // Adds each distinct name of the specs in the chosen group.
                        if (mGroupSpinner.getSelectedItem().equals(specs.get(j).groupname) && !nameList.contains(specs.get(j).name)) {
                            nameList.add(specs.get(j).name);
                        }
                    }
                    mNameSpinner.setAdapter(new ArrayAdapter<>(m,
                            R.layout.item_base_spinner, nameList));
                    // When editing, selects the stored species name. The list has no duplicates,
                    // so at most one position matches.
                    if (mId != 0) {
                        for (int j = 0; j < nameList.size(); j++) {
                            if (nameList.get(j).equals(observationsData.species_name)) {
                                originalNameId = j;
                                mNameSpinner.setSelection(j);
                            }
                        }
                        // Reset on every group selection during an edit. GetPlantData sets it
                        // again once the plant's harms are known.
                        harmType = 0;

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Builds the mode and development-state spinners from ExpertObservationsFragment's lists, with
     * a placeholder at position 0. It then links the plant type spinner to setSpecSpinner, fills
     * the form through setData and hides the progress bar.
     */
    public void setSpinners(final List<SpecData> specs) {
        final ArrayList<String> modList = new ArrayList<String>();
        modList.add("Kérem válasszon");
        for (int i = 0; i < ExpertObservationsFragment.OBSERVATION_TYPES.size(); i++) {
            modList.add(ExpertObservationsFragment.OBSERVATION_TYPES.get(i).name);
        }
        modSpinner.setAdapter(new ArrayAdapter<String>(m,
                R.layout.item_base_spinner, modList));
        modSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position p shows OBSERVATION_TYPES entry p - 1, so the trap count appears only
                // when the first type, at position 1, is chosen.
                if (modSpinner.getSelectedItem().equals(ExpertObservationsFragment.OBSERVATION_TYPES.get(0).name)) {
                    trapCountLayout.setVisibility(View.VISIBLE);
                } else {
                    trapCountLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final ArrayList<String> pestStateList = new ArrayList<>();

        // As with the modes, position p shows PESTDEVSTATELIST entry p - 1.
        pestStateList.add("Kérem válasszon");
        for (int i = 0; i < ExpertObservationsFragment.PESTDEVSTATELIST.size(); i++) {
            pestStateList.add(ExpertObservationsFragment.PESTDEVSTATELIST.get(i).name);
        }
        pestStateSpinner.setAdapter(new ArrayAdapter<String>(m,
                R.layout.item_base_spinner, pestStateList));

        mPlantTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected position is passed as the typeId that filters the spec list.
                setSpecSpinner(specs, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Runs after the listeners are installed, so the selections made in setData reach them.
        setData(mId, specs);
        m.ProgressBar(false);
    }

    /**
     * For id 0, sets severity 3 and a start position. Otherwise it copies the stored observation
     * into the fields and selects its spec, which starts the group, plant and harm restoration
     * chain.
     */
    public void setData(int id, List<SpecData> specs) {
        if (id == 0) {
            setSpecSpinner(specs, 0);
            mWeightEdit.setText("3");
            // With location enabled, uses MainActivity's last known position. Otherwise it uses a
            // fixed point: longitude 19.50 is inside 15.95..23 and latitude 47.18 is inside
            // 45.5..49, so save accepts it.
            if (m.mSharedPreferences.getBoolean("locationEnabled", false)) {
                mGpsX.setText(String.valueOf(m.mMyLongitude));
                mGpsY.setText(String.valueOf(m.mMyLatitude));
                CustomMap.setMap(new LatLng(m.mMyLatitude, m.mMyLongitude), this, m.getString(R.string.add_observation_fragment), m.width, m, mMapContainer, mapInfo);
            } else {
                mGpsX.setText(String.valueOf(19.5020613));
                mGpsY.setText(String.valueOf(47.179538));
                CustomMap.setMap(new LatLng(Double.parseDouble(mGpsY.getText().toString()), Double.parseDouble(mGpsX.getText().toString())), this, m.getString(R.string.add_observation_fragment), m.width, m, mMapContainer, mapInfo);
            }
        } else {

            observationsData = new ObservationsData();
            // Linear search without break, so the last entry with a matching id wins. With no
            // match, the fresh ObservationsData created above stays.
            for (int i = 0; i < ExpertObservationsFragment.OBSERVATIONS_LIST.size(); i++) {
                if (ExpertObservationsFragment.OBSERVATIONS_LIST.get(i).id == id) {
                    observationsData = ExpertObservationsFragment.OBSERVATIONS_LIST.get(i);
                }
            }
            trapCount.setText(String.valueOf(observationsData.trap_count));
            // The stored ids are used directly as spinner positions, where position 0 is the
            // placeholder.
            pestStateSpinner.setSelection(observationsData.pest_development_state_id);
            modSpinner.setSelection(observationsData.observation_type_id);
            mDate.setText(observationsData.observation_date);
            // The spec spinner is rebuilt before the stored spec name is searched in specList;
            // selecting it fires the spec listener.
            setSpecSpinner(specs, 0);
            for (int i = 0; i < specList.size(); i++) {
                if (specList.get(i).equals(observationsData.spectype_name)) {
                    originalSpecId = i;
                    mSpecSpinner.setSelection(i);
                }
            }
            mFenologyDate.setText(observationsData.phenology_start_date);
            mStartDate.setText(observationsData.first_appearance_date);
            // Reverses the seek bar mapping: severity 1..9 becomes progress 0..8. For example,
            // severity 4 becomes progress 3, and the listener writes "4" back into mWeightEdit.
            // Severity 1 leaves the progress at 0, where the listener does not fire, so the field
            // is written here too.
            mWeightEdit.setText(String.valueOf(observationsData.severity));
            mWeightSeek.setProgress(observationsData.severity - 1);
            mGpsY.setText(observationsData.gps_latitude);
            mGpsX.setText(observationsData.gps_longitude);
            // Centres the map on the stored coordinates, which must parse as doubles.
            CustomMap.setMap(new LatLng(Double.parseDouble(mGpsY.getText().toString()), Double.parseDouble(mGpsX.getText().toString())), this, m.getString(R.string.add_observation_fragment), m.width, m, mMapContainer, mapInfo);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map view is a static field of CustomMap, so each lifecycle call is forwarded only
        // when one exists.
        if (CustomMap.mMapView != null) {
            CustomMap.mMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (CustomMap.mMapView != null) {
            CustomMap.mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (CustomMap.mMapView != null) {
            CustomMap.mMapView.onLowMemory();
        }
    }

    @Override
    public void onResume() {
        // Unlike the other forwards, resume reaches the map view before super.
        if (CustomMap.mMapView != null) {
            CustomMap.mMapView.onResume();
        }
        super.onResume();

    }

    /**
     * Loads one plant's details in the background and turns its harms into the type and harm
     * spinners. It shows the progress bar on creation and hides it on every exit from
     * handleResult.
     */
    private class GetPlantData extends AsyncTaskBase<PlantDetailData> {

        /**
         * Replaced by the constructor argument before any use.
         */
        int plantId = 2;

        public GetPlantData(Activity activity, int id) {
            super(activity);
            plantId = id;
            ((MainActivity) AddObservationsFragment.this.getActivity()).ProgressBar(true);
        }

        @Override
        public PlantDetailData doInBackground() throws Throwable {
            // Runs off the UI thread and fetches the plant through the WebserviceManager
            // singleton.
            return WebserviceManager.GetInstance().getPlantData(plantId);
        }

        @Override
        public void handleResult(PlantDetailData plantDetailData) {
            // A MacrofarmExceptions shows its resource message. Any other throwable is only
            // logged. Both stop before the spinners change.
            try {
                throwExceptions();
            } catch (MacrofarmExceptions e) {
                ((MainActivity) AddObservationsFragment.this.getActivity()).toastUp(AddObservationsFragment.this.getActivity().getString(e.GetExceptionTextId()));
                ((MainActivity) AddObservationsFragment.this.getActivity()).ProgressBar(false);
                return;
            } catch (Throwable t) {
                t.printStackTrace();
                if (t.getCause() != null)
                    t.getCause().printStackTrace();
                ((MainActivity) AddObservationsFragment.this.getActivity()).ProgressBar(false);
                return;
            }
            hData = new ArrayList<>();
            // The new empty list is replaced at once by the plant's harms.
            hData = plantDetailData.harms;
            // Positions match harm_type_id: 1 is a pathogen and 2 is a pest, and the listener
            // filters hData by the selected position.
            ArrayList<String> types = new ArrayList<>();
            types.add("Kérem válasszon");
            types.add("Kórokozó");
            types.add("Kártevő");
            mTypeSpinner.setAdapter(new ArrayAdapter<>(m,
                    R.layout.item_base_spinner, types));
            // For an edit, this runs once the harms are loaded. The group selection is restored
            // first, because the group list is rebuilt when a spec is selected, and the group
            // listener sets harmType back to 0. Then the stored harm's type is looked up so the
            // type spinner can be restored. If no harm name matches, harmType stays 0, which is
            // the placeholder.
            if (mId != 0) {
                // Restores the stored group; selecting it fires the group listener, which restores
                // the name.
                for (int j = 0; j < groupList.size(); j++) {
                    if (groupList.get(j).equals(observationsData.speciesgroup_name)) {
                        originalGroupId = j;
                        mGroupSpinner.setSelection(j);
                    }
                }
                for (int j = 0; j < plantDetailData.harms.size(); j++) {
                    if (observationsData.harm_name.equals(plantDetailData.harms.get(j).name)) {
                        harmType = plantDetailData.harms.get(j).harm_type_id;
                        break;
                    }
                }

            }
            // Rebuilds the harm spinner for the chosen type and, while editing, reselects the
            // stored harm.
            mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    ArrayList<String> harmsName = new ArrayList<>();
                    // The heading above the harm spinner shows the chosen type's text.
                    mHarmText.setText(types.get(i));
                    harmsName.add("Kérem válasszon");
                    // The placeholder hides the harm spinner and trap section but keeps its old
                    // adapter.
                    if (i == 0) {
                        mHarmText.setVisibility(View.GONE);
                        trapLayout.setVisibility(View.GONE);
                        mHarmsSpinner.setVisibility(View.GONE);
                    } else if (i == 1) {
                        mHarmText.setVisibility(View.VISIBLE);
                        mHarmsSpinner.setVisibility(View.VISIBLE);
                        // The severity label reads as symptom severity for pathogens and as a
                        // quantity indicator for pests.
                        mWeightText.setText("Tünetek súlyossága");
                        for (int j = 0; j < hData.size(); j++) {
                            if (hData.get(j).harm_type_id == i && !harmsName.contains(hData.get(j).name)) {
                                harmsName.add(hData.get(j).name);
                            }
                        }
                        // Only type position 2 (pest) shows the trap section. The save checks for
                        // development state, trap count and mode apply only while it is visible.
                        trapLayout.setVisibility(View.GONE);
                        mHarmsSpinner.setAdapter(new ArrayAdapter<>(m,
                                R.layout.item_base_spinner, harmsName));
                    } else if (i == 2) {
                        mHarmText.setVisibility(View.VISIBLE);
                        mHarmsSpinner.setVisibility(View.VISIBLE);
                        mWeightText.setText("Mennyiségi mutató");
                        for (int j = 0; j < hData.size(); j++) {
                            if (hData.get(j).harm_type_id == i && !harmsName.contains(hData.get(j).name)) {
                                harmsName.add(hData.get(j).name);
                            }
                        }
                        trapLayout.setVisibility(View.VISIBLE);
                        mHarmsSpinner.setAdapter(new ArrayAdapter<>(m,
                                R.layout.item_base_spinner, harmsName));
                    }
                    // Runs after the harm adapter has been replaced, so positions refer to the new
                    // list.
                    if (mId != 0) {
                        for (int j = 0; j < harmsName.size(); j++) {
                            if (harmsName.get(j).equals(observationsData.harm_name)) {
                                mHarmsSpinner.setSelection(j);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // When editing, selects the restored type, which fires the listener above and restores
            // the harm. harmType 0 leaves the placeholder.
            if (mId != 0) {
                mTypeSpinner.setSelection(harmType);
            }
            ((MainActivity) AddObservationsFragment.this.getActivity()).ProgressBar(false);

        }
    }

    /**
     * Implemented by the host activity; onAttach requires it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
