/*
 * Lets the user create or edit a land record (name, size, district, GPS position on a map and
 * attached plants) and hands it to a server task. onCreateView reads the "id" argument, wires
 * every view in findViews and starts GetSpecsTask. setDatas then fills the form from a LandData
 * when editing, reading the public mLand, mSpecData, mSubAreasData and mSubAreasList fields, which
 * must be filled before it runs. The coordinate fields and the address search move the shared
 * static CustomMap camera and marker and try to select the matching district in the spinner, while
 * the EOV button passes its values to GetGpsTask. Plants picked in addPlantDialog become rows
 * built by makePlantsList and entries in mPlantsData, which the save button sends through
 * AddLandTask or UpdateLandTask, chosen by the button's label.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import hu.zalroro.corelibrary.support.StringHelper;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.AreasData;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandPlantsData;
import hu.zalroro.macrofarm.model.data.SpecData;
import hu.zalroro.macrofarm.view.CustomMap;
import hu.zalroro.macrofarm.view.PopUpDialog;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Egy föld adatainak felvétele és szerkesztése térképpel
 */
public class MyLandEditFragment extends Fragment {
    
    /**
     * Keys are the distinct group names of the chosen spec. It is rebuilt on every spec selection,
     * and only its key set is read here, to fill the group spinner.
     */
    private HashMap<String, Integer> groupMap = new HashMap<String, Integer>();
    private MyLandFragment.OnFragmentInteractionListener mListener;
    /**
     * The land being edited. Besides setDatas, the save, delete and plant-delete handlers read its
     * Landid and weather fields, so it must be non-null before any of them runs, even when a new
     * land is being added.
     */
    public LandData mLand;
    public Spinner mLocality;
    /**
     * Keys are the distinct plant names of the chosen group. It is rebuilt on each group selection
     * and, like groupMap, only its keys are read.
     */
    private HashMap<String, Integer> specMap;
    /**
     * Holds the longitude (X), while mGps_Y holds the latitude. Both are written by setDatas and
     * the address search and read by the save handler.
     */
    public EditText mGps_X;
    public EditText mGps_Y;
    public Spinner mSubAreaSpinner;
    private EditText mName;
    private EditText mLandSize;
    /**
     * Value of the "id" argument. 0 marks a new land, which hides the delete button and takes the
     * first branch of the save button's check.
     */
    public int mId;
    /**
     * Spec rows, each with Specname, groupname, name and ids. setDatas matches plants against
     * them, and the plant dialog builds its three chained lists from them.
     */
    public List<SpecData> mSpecData = new ArrayList<SpecData>();
    /**
     * The save handler indexes this list with the district spinner's position, so its order must
     * line up with mSubAreasList, whose indexes are used as spinner positions.
     */
    public List<AreasData> mSubAreasData;
    /**
     * Plants added through the dialog on this screen. It is sent with the land on save and shrinks
     * when a tagged row is deleted.
     */
    private List<LandPlantsData> mPlantsData = new ArrayList<LandPlantsData>();
    private MainActivity m = null;
    private EditText mSearch;
    public Geocoder mGeocoder;
    private EditText mEov_X;
    private EditText mEov_Y;
    private Button mAddLandBtn;
    public LinearLayout mapContainer;
    public TextView mapInfo;
    /**
     * District names matched by text against geocoder results and against mLand.Regionname. A
     * match's index goes straight to mSubAreaSpinner.setSelection.
     */
    public ArrayList<String> mSubAreasList;
    public LinearLayout mPlantsContainer;
    public String[] counties;

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        super.onCreate(s);
        m = (MainActivity) getActivity();
        View v = i.inflate(R.layout.fragment_myland_edit, c, false);
        // A fixed list of 19 names, rebuilt each time the view is created.
        counties = new String[]{ "Baranya", "Bács-Kiskun", "Békés", "Borsod-Abaúj-Zemplén", "Csongrád", "Fejér", "Győr-Moson-Sopron",
                "Hajdú-Bihar", "Heves", "Jász-Nagykun-Szolnok", "Komárom-Esztergom", "Nógrád", "Pest", "Somogy", "Szabolcs-Szatmár-Bereg", "Tolna",
                "Vas", "Veszprém", "Zala" };
        // The Geocoder asks for Hungarian names, the form in which the district names below are
        // compared.
        mGeocoder = new Geocoder(m, new Locale("hu"));

        // The fragment must be created with an arguments bundle. A missing "id" key yields 0,
        // which is the new-land case.
        mId = getArguments().getInt("id");

        // Must run before anything touches the view fields, including setDatas and the task
        // started next.
        findViews(v);

        new MacroTasks.GetSpecsTask(m, this, m.getString(R.string.my_land_edit_fragment),
                v, s).execute();
        return v;
    }

    /**
     * Beállítja a földadatokat a képernyőre.
     *
     * @param land Föld objektuma
     */
    public void setDatas(LandData land) throws IOException {
        // This label is what later sends the save handler to UpdateLandTask instead of
        // AddLandTask, so calling setDatas is what puts the screen into edit mode.
        mAddLandBtn.setText("Módosítások mentése");
        // Both EOV fields get "0", which passes the non-negative check of the EOV button.
        mEov_X.setText("0");
        mEov_Y.setText("0");
        // X takes the longitude and Y the latitude, as stored strings.
        mGps_X.setText(land.Lon);
        mGps_Y.setText(land.Lat);
        // Sorts the districts by name in place. Because the save handler reads mSubAreasData at
        // the spinner position, this order must match mSubAreasList.
        Collections.sort(mSubAreasData, new Comparator<AreasData>() {
            public int compare(AreasData v1, AreasData v2) {
                return (v1.name.compareTo(v2.name));
            }
        });
        // Selects the entry equal to mLand.Regionname (the field, not the land parameter). If none
        // matches, the spinner keeps its current selection.
        for (int i = 0; i < mSubAreasList.size(); i++) {
            if (mLand.Regionname.equals(mSubAreasList.get(i))){
                mSubAreaSpinner.setSelection(i);
                break;
            }
        }
        mName.setText(land.Farmname);
        mLandSize.setText(land.Size);
        // For each spec, one row is added per plant of the land whose Plantid equals the spec id.
        // These rows get no tag and are not put into mPlantsData.
        for (int i = 0; i < mSpecData.size(); i++) {
            for (int j = 0; j < land.PlantsData.size(); j++) {
                if (land.PlantsData.get(j).Plantid == mSpecData.get(i).id)
                    makePlantsList(mSpecData.get(i));
            }
        }
       // Centres the map on the stored position, with first=true so no progress bar is shown.
       // parseDouble throws NumberFormatException if Lat or Lon is not numeric.
       setUp(new LatLng(Double.parseDouble(land.Lat), Double.parseDouble(land.Lon)), true);
    }

    /**
     * A képernyőről gombok, nézetek beazonosítása
     *
     * @param v     View
     */
    public void findViews(View v) {

        mapContainer = v.findViewById(R.id.fragment_myland_edit_map);
        mapInfo = v.findViewById(R.id.fragment_myland_edit_map_info);
        mEov_X = v.findViewById(R.id.fragment_myland_edit_EOVX);
        mEov_Y = v.findViewById(R.id.fragment_myland_edit_EOVY);
        mGps_X = v.findViewById(R.id.fragment_myland_edit_gpsX);
        // The DONE action without an extract UI makes the keyboard's DONE key reach the
        // editor-action listeners below instead of a full-screen editor.
        mGps_X.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        mGps_Y = v.findViewById(R.id.fragment_myland_edit_gpsY);
        mGps_Y.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        mSubAreaSpinner = v.findViewById(R.id.fragment_myland_edit_sub_area_spinner);
        mSubAreaSpinner.setDropDownWidth(m.width);
        mLandSize = v.findViewById(R.id.fragment_myland_edit_land_size);
        // a terület legfeljebb 9 számjegyű lehet
        mLandSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cuts the text to 9 characters, so pasting "1234567890" leaves "123456789". Nine
                // digits cap the value at 999999999, below Integer.MAX_VALUE (2147483647), which
                // the Integer.parseInt in the save handler relies on. The setText call re-enters
                // this watcher once, when the length is already 9, so it stops there.
                if(mLandSize.getText().toString().length() > 9){
                    mLandSize.setText(mLandSize.getText().toString().substring(0, 9));
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void afterTextChanged(Editable s){}
        });
        mName = v.findViewById(R.id.fragment_myland_edit_name);
        mName.setSingleLine();
        mSearch = v.findViewById(R.id.fragment_myland_edit_search);
        mSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        Button GpsButton = v.findViewById(R.id.fragment_myland_edit_toGps);
        Button deleteLandButton = v.findViewById(R.id.fragment_myland_edit_deleteland);
        // A new land (mId 0) has nothing to delete. INVISIBLE keeps the button's space in the
        // layout.
        if(this.mId == 0) deleteLandButton.setVisibility(View.INVISIBLE);
        mAddLandBtn = v.findViewById(R.id.fragment_myland_edit_addland);
        Button addPlantButton = v.findViewById(R.id.fragment_myland_edit_addplant);

        mPlantsContainer = v.findViewById(R.id.fragment_myland_edit_plants_list);
        addPlantButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addPlantDialog();
            }
        });

        deleteLandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopUpDialog alert = new PopUpDialog();
                View.OnClickListener yes = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends mLand.Landid, so mLand must be set whenever this button is
                        // visible.
                        new MacroTasks.DeleteLandTask(m, mLand.Landid).execute();
                        alert.dismissDialog();
                    }
                };
                View.OnClickListener no = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismissDialog();
                    }
                };
                alert.showDialog(m, "Biztos szeretnéd törölni ezt a földet: " + mLand.Farmname + "?", "Nem", "Igen", 0, yes, no);
            }
        });

        mAddLandBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation only opens for a non-blank name. The checks in yes run after
                // the user confirms, and each failure shows a toast, closes the dialog and returns
                // without starting a task.
                final PopUpDialog alert = new PopUpDialog();
                View.OnClickListener yes = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LandData toServerLand = new LandData();
                        // The region comes from mSubAreasData at the spinner position, and an
                        // entry with an empty name blocks saving.
                        toServerLand.Regionname = mSubAreasData.get(mSubAreaSpinner.getSelectedItemPosition()).name;
                        if (toServerLand.Regionname.equals("")) {
                            m.toastUp("A nincs megadva járás");
                            alert.dismissDialog();
                            return;
                        }

                        toServerLand.Size = mLandSize.getText().toString();
                        // Only the exact texts "0" and "" are rejected here, so "00" passes this
                        // check.
                        if (toServerLand.Size.equals("0") || toServerLand.Size.equals("")) {
                            if(toServerLand.Size.length()<10)
                                m.toastUp("A terület nem lehet 0");
                            if(toServerLand.Size.length()>=10)
                                m.toastUp("Túl nagy területet adott meg");
                            alert.dismissDialog();
                            return;
                        }

                        toServerLand.Farmname = mName.getText().toString();
                        //ellenőrzés, van-e ugyanilyen nevű föld
                        if (toServerLand.Farmname.equals("")) {
                            m.toastUp("A földnek nincs neve");
                            alert.dismissDialog();
                            return;
                        } else if(mAddLandBtn.getText().toString().equals("Föld létrehozása")){
                            for (int i = 0; i < MyLandFragment.LAND_LIST.size(); i++) {
                                if (toServerLand.Farmname.equals(MyLandFragment.LAND_LIST.get(i).Farmname)) {
                                    m.toastUp("Már van ilyen nevű földed!");
                                    alert.dismissDialog();
                                    return;
                                }
                            }
                        }

                        // The X field becomes Lon and the Y field Lat, the same pairing setDatas
                        // uses.
                        toServerLand.Lon = mGps_X.getText().toString();
                        toServerLand.Lat = mGps_Y.getText().toString();

                        toServerLand.WeekWeatherRecords = mLand.WeekWeatherRecords;
                        toServerLand.TudayWeather = mLand.TudayWeather;
                        // Latitude must be within 45.5 to 49 and longitude within 15.95 to 23. The
                        // number test comes first so that parseDouble is never called on "" or on
                        // text such as "47,5".
                        if (!StringHelper.isNumber(mGps_Y.getText()) || Double.parseDouble(mGps_Y.getText().toString())<45.5 || Double.parseDouble(mGps_Y.getText().toString())>49) {
                            m.toastUp("A szélességnek 45,5 és 49 között kell lennie");
                            alert.dismissDialog();
                            return;
                        } else if (!StringHelper.isNumber(mGps_X.getText()) || Double.parseDouble(mGps_X.getText().toString())<15.95 || Double.parseDouble(mGps_X.getText().toString())>23) {
                            m.toastUp("A hosszúságnak 15,95 és 23 között kell lennie");
                            alert.dismissDialog();
                            return;
                        }

                        // The label set by setDatas selects update, and any other label adds. Both
                        // tasks get the latitude before the longitude, the size as an int, the
                        // district id at the spinner position and mPlantsData.
                        if (mAddLandBtn.getText().equals("Módosítások mentése")) {
                            new MacroTasks.UpdateLandTask(m, MyLandEditFragment.this, Double.parseDouble(toServerLand.Lat), Double.parseDouble(toServerLand.Lon), toServerLand.Farmname, Integer.parseInt(toServerLand.Size),
                                    mSubAreasData.get(mSubAreaSpinner.getSelectedItemPosition()).id, mPlantsData, mLand.Landid).execute();
                        } else {
                            new MacroTasks.AddLandTask(m, MyLandEditFragment.this, Double.parseDouble(toServerLand.Lat), Double.parseDouble(toServerLand.Lon), toServerLand.Farmname, Integer.parseInt(toServerLand.Size),
                                    mSubAreasData.get(mSubAreaSpinner.getSelectedItemPosition()).id, mPlantsData).execute();
                        }
                        alert.dismissDialog();
                    }
                };

                View.OnClickListener no = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismissDialog();
                    }
                };

                // Both branches behave the same. A blank or whitespace-only name shows a toast
                // instead of the dialog, and since yes rejects only the empty string, this trim
                // check is what stops names made of spaces.
                if (mId == 0) {
                    if (null != mName.getText() && !mName.getText().toString().trim().equals("")) {
                        alert.showDialog(m, "Biztos szeretnéd hozzáadni ezt a földet: " + mName.getText().toString() + "?", "Nem", "Igen", 0, yes, no);
                    } else {
                        m.toastUp("A föld neve nem lehet üres!");
                    }
                } else {
                    if (null != mName.getText() && !mName.getText().toString().trim().equals("")) {
                        alert.showDialog(m, "Biztos szeretnéd hozzáadni ezt a földet: " + mName.getText().toString() + "?", "Nem", "Igen", 0, yes, no);
                    } else {
                        m.toastUp("A föld neve nem lehet üres!");
                    }
                }
            }
        });

        //koordináták keresése a koordináta megadásakor
        mGps_X.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Longitude is checked first: a non-number or a value outside 15.95 to 23 clears
                // the field and refocuses it. The map moves only when both values are in range, so
                // a bad latitude here only prompts for both coordinates.
                if (actionId == EditorInfo.IME_ACTION_DONE) { // Listen for DONE action
                    if (!StringHelper.isNumber(mGps_X.getText()) || Double.parseDouble(mGps_X.getText().toString())<15.95 || Double.parseDouble(mGps_X.getText().toString())>23) {
                        mGps_X.setText("");
                        m.toastUp("A hosszúságnak 15,95 és 23 között kell lennie");
                        mGps_X.requestFocus();
                    } else if (!StringHelper.isNumber(mGps_Y.getText()) || mGps_X.getText().toString().equals("") ||
                            Double.parseDouble(mGps_Y.getText().toString())<45.5 || Double.parseDouble(mGps_Y.getText().toString())>49) {
                        m.toastUp("Kérjük adja meg mindkét koordinátát");
                    } else {
                        m.hideKeyboard(getView());
                        CustomMap.mMap.moveCamera(CameraUpdateFactory
                                .newCameraPosition(new CameraPosition.Builder()
                                        .target(new LatLng(Double.parseDouble(mGps_Y.getText().toString()), Double.parseDouble(mGps_X.getText().toString())))
                                        .zoom(13).build()));
                        // Marker 0 is placed at the camera target just set, which is the typed
                        // point.
                        CustomMap.mMarker[0].setPosition(CustomMap.mMap.getCameraPosition().target);

                        boolean notFind = true;
                        List<Address> res;
                        try {
                            // Reverse geocodes up to 5 addresses. city is the first result's
                            // locality, or null when there are no results.
                            res = mGeocoder.getFromLocation(Double.parseDouble(mGps_Y.getText().toString()), Double.parseDouble(mGps_X.getText().toString()),5);
                            String city = res.isEmpty() ? null : res.get(0).getLocality();
                            for (int i = 0; i < res.size(); i++) {
                                // Results without a sub-admin area are skipped. The chain renames
                                // geocoder districts whose names differ from the list, so "Sásdi"
                                // becomes "Hegyháti" and is then matched exactly. An entry also
                                // matches when it starts with the locality, so a list name "Xi"
                                // matches the locality "X".
                                if (res.get(i).getSubAdminArea() != null) {
                                    String str = res.get(i).getSubAdminArea();
                                    if (res.get(i).getSubAdminArea().equals("Őriszentpéteri")) str = "Körmendi";
                                    else if (res.get(i).getSubAdminArea().equals("Abaúj–Hegyközi")) str = "Gönci";
                                    else if (res.get(i).getSubAdminArea().equals("Kiskunfélegyházai"))
                                        str = "Kiskunfélegyházi";
                                    else if (res.get(i).getSubAdminArea().equals("Orosházai"))
                                        str = "Orosházi";
                                    else if (res.get(i).getSubAdminArea().equals("Budaörsi"))
                                        str = "Budakeszi";
                                    else if (res.get(i).getSubAdminArea().equals("Zalakarosi"))
                                        str = "Nagykanizsai";
                                    else if (res.get(i).getSubAdminArea().equals("Kadarkúti"))
                                        str = "Kaposvári";
                                    else if (res.get(i).getSubAdminArea().equals("Sásdi"))
                                        str = "Hegyháti";
                                    // The inner loop stops at the first match, but the outer loop
                                    // goes on, so a later result with a match replaces the
                                    // selection. notFind stays false once any result has matched.
                                    for (int j = 0; j < mSubAreasList.size(); j++) {
                                        if (mSubAreasList.get(j).equals(str) ||
                                                (city != null && mSubAreasList.get(j).startsWith(city))) {
                                            mSubAreaSpinner.setSelection(j);
                                            notFind = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // The exception is only printed. notFind stays true, so the toast
                            // below still asks the user to pick the district.
                            e.printStackTrace();
                        }
                        if(notFind) m.toastUp("A járás nem meghatározható, kérjük válassza ki a listából");
                    }
                    // The shared map view is resumed after every DONE, whatever the outcome, and
                    // returning true consumes the action.
                    CustomMap.mMapView.onResume();
                    return true;
                }
                return false;
            }
        });

        mGps_Y.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) { // Listen for DONE action
                    // Mirrors the longitude handler with the roles swapped. A latitude that is not
                    // a number or lies outside 45.5 to 49 clears and refocuses this field, and a
                    // bad longitude only prompts for both coordinates.
                    if (!StringHelper.isNumber(mGps_Y.getText()) || Double.parseDouble(mGps_Y.getText().toString())<45.5 || Double.parseDouble(mGps_Y.getText().toString())>49) {
                        mGps_Y.setText("");
                        m.toastUp("A szélességnek 45,5 és 49 között kell lennie");
                        mGps_Y.requestFocus();
                    } else if (mGps_Y.getText().toString().equals("") || !StringHelper.isNumber(mGps_X.getText()) ||
                            Double.parseDouble(mGps_X.getText().toString())<15.95 || Double.parseDouble(mGps_X.getText().toString())>23) {
                        m.toastUp("Kérjük adja meg mindkét koordinátát");
                    } else {
                        m.hideKeyboard(getView());
                        CustomMap.mMap.moveCamera(CameraUpdateFactory
                                .newCameraPosition(new CameraPosition.Builder()
                                        .target(new LatLng(Double.parseDouble(mGps_Y.getText().toString()), Double.parseDouble(mGps_X.getText().toString())))
                                        .zoom(13).build()));
                        CustomMap.mMarker[0].setPosition(CustomMap.mMap.getCameraPosition().target);

                        boolean notFind = true;
                        List<Address> res;
                        try {
                            res = mGeocoder.getFromLocation(Double.parseDouble(mGps_Y.getText().toString()), Double.parseDouble(mGps_X.getText().toString()),5);
                            String city = res.isEmpty() ? null : res.get(0).getLocality();
                            for (int i = 0; i < res.size(); i++) {
                                if (res.get(i).getSubAdminArea() != null) {
                                    String str = res.get(i).getSubAdminArea();
                                    if (res.get(i).getSubAdminArea().equals("Őriszentpéteri")) str = "Körmendi";
                                    else if (res.get(i).getSubAdminArea().equals("Abaúj–Hegyközi")) str = "Gönci";
                                    else if (res.get(i).getSubAdminArea().equals("Kiskunfélegyházai"))
                                        str = "Kiskunfélegyházi";
                                    else if (res.get(i).getSubAdminArea().equals("Orosházai"))
                                        str = "Orosházi";
                                    else if (res.get(i).getSubAdminArea().equals("Budaörsi"))
                                        str = "Budakeszi";
                                    else if (res.get(i).getSubAdminArea().equals("Zalakarosi"))
                                        str = "Nagykanizsai";
                                    else if (res.get(i).getSubAdminArea().equals("Kadarkúti"))
                                        str = "Kaposvári";
                                    else if (res.get(i).getSubAdminArea().equals("Sásdi"))
                                        str = "Hegyháti";
                                    // As in the longitude handler, the first matching entry is
                                    // selected.
                                    for (int j = 0; j < mSubAreasList.size(); j++) {
                                        if (mSubAreasList.get(j).equals(str) ||
                                                (city != null && mSubAreasList.get(j).startsWith(city))) {
                                            mSubAreaSpinner.setSelection(j);
                                            notFind = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Unlike in the longitude handler, this toast sits inside the try, so
                            // no toast appears after an IOException.
                            if(notFind) m.toastUp("A járás nem meghatározható, kérjük válassza ki a listából");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    CustomMap.mMapView.onResume();
                    return true;
                }
                return false;
            }
        });

        //térkép keresése, mozgatása a keresőkulcs megadásakor
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) { // Listen for DONE action
                    // An empty search box only resumes the map. Otherwise the progress bar stays
                    // on until after the try, so it is hidden both on success and after an
                    // IOException.
                    if (!mSearch.getText().toString().equals("")) {
                        m.ProgressBar(true);
                        List<Address> res;
                        try {
                            // Forward geocodes the typed text, up to 5 matches. Only the first
                            // match is used for the camera, the marker and the coordinate fields.
                            res = mGeocoder.getFromLocationName(mSearch.getText().toString(),5);
                            if(res.size()>0) {
                                m.hideKeyboard(getView());

                                res = mGeocoder.getFromLocationName((mSearch.getText().toString()),5);
                                String city = res.get(0).getLocality();
                                Log.v("res", res.toString());

                                CustomMap.mMap.moveCamera(CameraUpdateFactory
                                        .newCameraPosition(new CameraPosition.Builder()
                                                .target(new LatLng(res.get(0).getLatitude(), res.get(0).getLongitude()))
                                                .zoom(13).build()));
                                CustomMap.mMarker[0].setPosition(new LatLng(res.get(0).getLatitude(), res.get(0).getLongitude()));
                                // Writes the found point back, longitude into X and latitude into
                                // Y, so a later save sends the searched position.
                                mGps_X.setText(String.valueOf(res.get(0).getLongitude()));
                                mGps_Y.setText(String.valueOf(res.get(0).getLatitude()));

                                String county = "";
                                // Reverse geocodes the found point and keeps the first sub-admin
                                // area that is non-null and non-empty. county stays "" when no
                                // result has one. getFromLocation is called again for the size,
                                // the test and the value.
                                for (int i = 0; i < mGeocoder.getFromLocation(res.get(0).getLatitude(), res.get(0).getLongitude(),5).size(); i++) {
                                    if (mGeocoder.getFromLocation(res.get(0).getLatitude(), res.get(0).getLongitude(),5).get(i).getSubAdminArea() != null &&
                                            !mGeocoder.getFromLocation(res.get(0).getLatitude(), res.get(0).getLongitude(),5).get(i).getSubAdminArea().equals("")) {
                                        county = mGeocoder.getFromLocation(res.get(0).getLatitude(), res.get(0).getLongitude(),5).get(i).getSubAdminArea();
                                        break;
                                    }
                                }

                                boolean notFind = true;
                                // The same renaming table as in the coordinate handlers, applied
                                // to the single chosen name.
                                if (county.equals("Őriszentpéteri")) county = "Körmendi";
                                else if (county.equals("Abaúj–Hegyközi")) county = "Gönci";
                                else if (county.equals("Kiskunfélegyházai")) county = "Kiskunfélegyházi";
                                else if (county.equals("Orosházai")) county = "Orosházi";
                                else if (county.equals("Budaörsi")) county = "Budakeszi";
                                else if (county.equals("Zalakarosi")) county = "Nagykanizsai";
                                else if (county.equals("Kadarkúti")) county = "Kaposvári";
                                else if (county.equals("Sásdi")) county = "Hegyháti";

                                // The first matching district is selected.
                                for (int i = 0; i < mSubAreasList.size(); i++) {
                                    if (mSubAreasList.get(i).equals(county) ||
                                            (city != null && mSubAreasList.get(i).startsWith(city))) {
                                        mSubAreaSpinner.setSelection(i);
                                        notFind = false;
                                        break;
                                    }
                                }
                                if(notFind) m.toastUp("A járás nem meghatározható, kérjük válassza ki a listából");
                            }
                            else m.toastUp("A keresett hely nem található");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        m.ProgressBar(false);
                    }
                    CustomMap.mMapView.onResume();
                    return true;
                }
                return false;
            }
        });

        GpsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both EOV fields must be non-empty and parse as non-negative ints, and
                // non-integer text throws NumberFormatException from parseInt here. The values are
                // then read again as long and passed to GetGpsTask with the map container and the
                // info view.
                if (mEov_X.getText().toString().equals("") || Integer.parseInt(mEov_X.getText().toString())<0 || mEov_Y.getText().toString().equals("") ||
                        Integer.parseInt(mEov_Y.getText().toString())<0) {
                    m.toastUp("Hiányzó EOV koordináta");
                } else {
                    String screen = m.getString(R.string.my_land_edit_fragment);
                    long x = Long.parseLong(mEov_X.getText().toString());
                    long y = Long.parseLong(mEov_Y.getText().toString());
                    new MacroTasks.GetGpsTask(m, MyLandEditFragment.this, screen, x, y, mapContainer, mapInfo).execute();
                }
            }
        });
    }

    /**
     * Ez az ablak jelenik meg, amikor a felhasználó növényeket akar a földjéhez hozzáadni
     */
    public void addPlantDialog() {
        // Builds a title-less dialog from dialog_plant that shows the plant layout, hides its map
        // view and chains three spinners: spec, then group, then plant name.
        final Dialog dialog = new Dialog(m);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflater = (LayoutInflater) m.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_plant, null, false);
        TextView yes = dialogLayout.findViewById(R.id.dialog_plant_yes);
        TextView no = dialogLayout.findViewById(R.id.dialog_plant_no);
        LinearLayout layout = dialogLayout.findViewById(R.id.dialog_plant_plants_layout);
        layout.setVisibility(View.VISIBLE);
        MapView mapView = dialogLayout.findViewById(R.id.dialog_plant_map);
        mapView.setVisibility(View.INVISIBLE);
        final Spinner plantSpec = dialogLayout.findViewById(R.id.dialog_plant_spec);
        plantSpec.setDropDownWidth(m.width);
        final Spinner plantName = dialogLayout.findViewById(R.id.dialog_plant_name);
        plantName.setDropDownWidth(m.width);
        final Spinner plantGroup = dialogLayout.findViewById(R.id.dialog_plant_group);
        plantGroup.setDropDownWidth(m.width);

        // Collects the distinct Specname values in mSpecData order, with contains keeping
        // duplicates out. Selecting item 0 starts the chain.
        ArrayList<String> specList = new ArrayList<String>();
        for (int j = 0; j < mSpecData.size(); j++) {
            if (!specList.contains(mSpecData.get(j).Specname)) {
                specList.add(mSpecData.get(j).Specname);
            }
        }
        final ArrayAdapter<String> spec = new ArrayAdapter<String>(m, R.layout.item_land_addplants_spinner, specList);
        plantSpec.setAdapter(spec);
        plantSpec.setSelection(0);
        plantSpec.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Rebuilds groupMap from the specs whose Specname equals the chosen one. The group
                // list follows HashMap key order, so it is not sorted. plantGroup's own listener
                // fills plantName when it reports a selection.
                groupMap = new HashMap<String, Integer>();
                for (int i = 0; i < mSpecData.size(); i++) {
                    if (plantSpec.getSelectedItem().equals(mSpecData.get(i).Specname)) {
                        if (!groupMap.containsKey(mSpecData.get(i).groupname)) {
                            groupMap.put(mSpecData.get(i).groupname, mSpecData.get(arg2).groupID);
                        }
                    }
                }
                ArrayList<String> groupList = new ArrayList<String>();
                for (Object aGroupMap : groupMap.keySet()) {
                    groupList.add(aGroupMap.toString());
                }

                ArrayAdapter<String> adapt = new ArrayAdapter<String>(m, R.layout.item_land_addplants_spinner, groupList);
                plantGroup.setAdapter(adapt);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        plantGroup.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Rebuilds specMap from the specs of the chosen group, so plant names also come in
                // HashMap key order.
                specMap = new HashMap<String, Integer>();
                for (int i = 0; i < mSpecData.size(); i++) {
                    if (plantGroup.getSelectedItem().equals(mSpecData.get(i).groupname)) {
                        if (!specMap.containsKey(mSpecData.get(i).name)) {
                            specMap.put(mSpecData.get(i).name, mSpecData.get(arg2).specId);
                        }
                    }
                }
                ArrayList<String> nameList = new ArrayList<String>();
                for (Object aSpecMap : specMap.keySet()) {
                    nameList.add(aSpecMap.toString());
                }
                // az "Egyéb" elem kerüljön a lista elejére
                for(int i = 0; i < nameList.size(); i++){
                    if(nameList.get(i).equals("Egyéb")){
                        nameList.set(i, nameList.get(0));
                        nameList.set(0, "Egyéb");
                        break;
                    }
                }
                ArrayAdapter<String> adapt = new ArrayAdapter<String>(m, R.layout.item_land_addplants_spinner, nameList);
                plantName.setAdapter(adapt);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the first spec whose group and name equal the two spinner selections. If
                // none matches, the dialog closes without adding anything.
                LandPlantsData data = new LandPlantsData();
                for (int i = 0; i < mSpecData.size(); i++) {
                    if (mSpecData.get(i).groupname.equals(plantGroup.getSelectedItem().toString()) &&
                        mSpecData.get(i).name.equals(plantName.getSelectedItem().toString())) {
                        data.speciesid = mSpecData.get(i).id;
                        data.speciesGroopid =  mSpecData.get(i).groupID;
                        data.index = 0;

                        makePlantsList(mSpecData.get(i));
                        // makePlantsList appends the row as the container's last child, so that
                        // child is the new row. The tag lets the row's delete handler remove this
                        // same object from mPlantsData.
                        mPlantsContainer.getChildAt(mPlantsContainer.getChildCount() - 1).setTag(data);
                        mPlantsData.add(data);
                        break;
                    }
                }
                dialog.cancel();
            }
        });
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setContentView(dialogLayout);
        Window window = dialog.getWindow();
        // Full width, wrapped height, centred on screen.
        window.setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Elkészíti a térképet és megjeleníti
     *
     * @param latLng GPS koordináta
     */
    public void setUp(LatLng latLng, Boolean first) throws IOException {
        // Checks Play services before touching the map. The progress bar is shown only when first
        // is false, as it is for every call except the one from setDatas.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m);
        if(!first) {
            m.ProgressBar(true);
        }
        if (status != ConnectionResult.SUCCESS) {
            // Only a required update is acted on, by opening the store page. Other failure codes
            // leave the map unbuilt and show no message.
            if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                Log.d("GooglePlayService", "Not correct version");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
            }
        }
        else {
        // The map is built centred on latLng inside mapContainer, with mapInfo, the screen-name
        // string and m.width passed along.
        CustomMap.setMap(latLng, MyLandEditFragment.this, m.getString(R.string.my_land_edit_fragment),
                m.width, m, mapContainer, mapInfo);
        }
    }

    public void handleGooglePlayServices() {
        // Runs the same check as setUp but never builds a map. Every failure is logged, and only
        // the update case opens the store page.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m);
        if (status != ConnectionResult.SUCCESS) {
            Log.d("GooglePlayService", "Not correct version - Routing failed");
            if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
            }
        }
    }

    /**
     * Ezzel készíti el a list view-kat a felvett növény csoportokra és az egyes növényekre
     *
     * @param data SpecData objektuma
     */
    public void makePlantsList(final SpecData data) {
        // Builds a row whose height is m.mActionBarHeightAsPixel. Three text cells of weight 0.3
        // and a delete icon of weight 0.1 fill the weight sum of 1.0.
        final LinearLayout layout = new LinearLayout(m);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setWeightSum(1.0f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, m.mActionBarHeightAsPixel);
        layoutParams.setMargins(5,5,5,5);
        layout.setLayoutParams(layoutParams);

        layout.addView(makeTextView(data.Specname));
        layout.addView(makeTextView(data.groupname));
        layout.addView(makeTextView(data.name));

        ImageView image = new ImageView(m);
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setLayoutParams(new LinearLayout.LayoutParams(0, m.mActionBarHeightAsPixel, .1f));
        image.setPadding(3,3,3,3);
        image.setImageResource(R.drawable.myland_delete_selector);
        // The icon asks for confirmation and then deletes through DeletePlantTask with
        // mLand.Landid and the spec's id, so mLand must be set.
        image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopUpDialog alert = new PopUpDialog();
                    View.OnClickListener yes = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row, and its entry queued for saving if any, is removed right
                            // after the delete task is started, without waiting for its result.
                            new MacroTasks.DeletePlantTask(m, mLand.Landid, data.id).execute();
                            mPlantsContainer.removeView(layout);
                            // For rows built by setDatas the tag is null, so mPlantsData is left
                            // as it is.
                            mPlantsData.remove(layout.getTag());
                            alert.dismissDialog();
                        }
                    };
                    View.OnClickListener no = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismissDialog();
                        }
                    };
                    alert.showDialog(m, "Biztos szeretnéd törölni ezt a növényt: "+data.name+"?", "Nem", "Igen", 0, yes, no);
                }
            });

        layout.addView(image);

        // The row is appended as the last child, which addPlantDialog relies on when it tags the
        // row.
        mPlantsContainer.addView(layout);

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Lifecycle calls are forwarded to the static CustomMap.mMapView, as MapView needs. The
        // null check covers the time before any map is built.
        if (CustomMap.mMapView != null)
            CustomMap.mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (CustomMap.mMapView != null)
            CustomMap.mMapView.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (CustomMap.mMapView != null)
            CustomMap.mMapView.onLowMemory();
    }

    @Override
    public void onResume(){
        // Forwarded before super.onResume, while the other callbacks call super first.
        if (CustomMap.mMapView != null)
            CustomMap.mMapView.onResume();
        super.onResume();
    }
    /**
     * Builds one column cell of zero width, weight 0.3 and full height, so three cells take 90% of
     * a makePlantsList row. The text is centred, upper-cased, black and sized at m.mSmallFont.
     */
    public TextView makeTextView(String str){
        TextView views = new TextView(m);

        views.setTextSize(m.mSmallFont);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, .3f);
        params.setMargins(2, 2, 2, 2);
        views.setLayoutParams(params);
        views.setGravity(Gravity.CENTER);
        views.setText(str);
        views.setAllCaps(true);
        views.setTextColor(m.getResources().getColor(R.color.black));
        return views;
    }

}
