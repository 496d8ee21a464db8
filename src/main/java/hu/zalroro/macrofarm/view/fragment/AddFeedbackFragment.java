/*
 * Shows a form for adding a new feedback entry or editing an existing one, with a type, a harm,
 * two dates, GPS coordinates and a map marker. onCreateView inflates the layout and calls
 * findViews to wire the fields and buttons. It then calls setSpinners, which fills both spinners
 * and either loads the edited entry from ExpertObservationsFragment's static lists or picks a
 * start position, then places the map into mMapContainer through CustomMap. The map, its marker
 * and its view live in static fields of CustomMap, shared by the coordinate listeners, the search
 * box and the lifecycle methods. Saving goes through a confirmation dialog whose positive button
 * validates the form, then runs an update task when mId is non-zero or an add task when it is
 * zero.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import hu.zalroro.corelibrary.support.StringHelper;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.FeedbackData;
import hu.zalroro.macrofarm.view.CustomMap;
import hu.zalroro.macrofarm.view.PopUpDialog;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AddFeedbackFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private MainActivity mActivity = null;
    /**
     * Id of the feedback being edited, read from the "id" argument; 0 selects add mode, which
     * decides the dialog text, the task that is run and how setSpinners picks the first map
     * position.
     */
    public int mId;
    private Spinner mTypeSpinner;
    private Spinner mHarmsSpinner;
    private TextView mFeedbackDate;
    private TextView mStartDate;
    private LinearLayout mStartDateLayout;
    /**
     * Id of the harm last chosen in mHarmsSpinner; it is set only for positions above the
     * placeholder and stays 0 until such a choice is made.
     */
    private int mHarmId = 0;
    private EditText mSearch;
    /**
     * mGpsX holds the longitude and mGpsY the latitude: every LatLng built here takes Y first and
     * X second.
     */
    public EditText mGpsX;
    public EditText mGpsY;
    /**
     * Integer inputs for the conversion started by the to-GPS button; findViews fills both with
     * "0".
     */
    private EditText mEovX;
    private EditText mEovY;
    private LinearLayout mMapContainer;
    public Geocoder mGeocoder;
    private TextView mapInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_add_feedback, container, false);

        findViews(view);
        mGeocoder = new Geocoder(getActivity(), new Locale("hu"));
        // Bundle.getInt returns 0 when the key is absent, so a missing "id" opens the form in add
        // mode; getArguments() itself must not be null.
        mId = getArguments().getInt("id");
        mGpsX.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled and consumed; any other action returns false so
                // the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    // X is longitude and must lie in 15.95–23, Y latitude in 45.5–49. An
                    // out-of-range value is cleared and focused again. A field with no number, empty
                    // or only a "." or "-", passes this check, so the next branch then asks for
                    // both values.
                    if (StringHelper.isNumber(mGpsX.getText()) && (Double.parseDouble(mGpsX.getText().toString()) < 15.95 || Double.parseDouble(mGpsX.getText().toString()) > 23.0)){
                        mGpsX.setText("");
                        mActivity.toastUp("A hosszúságnak 15,95 és 23 között kell lennie");
                        mGpsX.requestFocus();
                    }
                    else if (!StringHelper.isNumber(mGpsY.getText()) || !StringHelper.isNumber(mGpsX.getText())){
                        mActivity.toastUp("Kérjük adja meg mindkét koordinátát");
                    }
                    else {
                        mActivity.hideKeyboard(getView());
                        // Moves the camera to (latitude from Y, longitude from X) at zoom 13, then
                        // puts marker 0 on the camera target, so the marker and the camera centre
                        // always agree after a valid entry.
                        CustomMap.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(Double.parseDouble(mGpsY.getText().toString()), Double.parseDouble(mGpsX.getText().toString()))).zoom(13).build()));
                        CustomMap.mMarker[0].setPosition(CustomMap.mMap.getCameraPosition().target);
                    }
                    return true;
                }
                return false;
            }
        });
        mGpsY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    // Same flow as the longitude field, with latitude bounds 45.5–49. For example,
                    // 50.2 is cleared and refocused, while 47.1 with a valid X moves the map and
                    // marker.
                    if (StringHelper.isNumber(mGpsY.getText()) && (Double.parseDouble(mGpsY.getText().toString()) < 45.5 || Double.parseDouble(mGpsY.getText().toString()) > 49.0)){
                        mGpsY.setText("");
                        mActivity.toastUp("A szélességnek 45,5 és 49 között kell lennie");
                        mGpsY.requestFocus();
                    }
                    else if (!StringHelper.isNumber(mGpsY.getText()) || !StringHelper.isNumber(mGpsX.getText())){
                        mActivity.toastUp("Kérjük adja meg mindkét koordinátát");
                    }
                    else {
                        mActivity.hideKeyboard(getView());
                        CustomMap.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(Double.parseDouble(mGpsY.getText().toString()), Double.parseDouble(mGpsX.getText().toString()))).zoom(13).build()));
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
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    // An empty search does nothing, but the Done action is still consumed.
                    if (!mSearch.getText().toString().equals("")) {
                        try {
                            // Asks the geocoder for at most five matches and uses only the first.
                            // Its longitude is written into X and its latitude into Y, so the
                            // fields match the moved marker.
                            List<Address> addresses = mGeocoder.getFromLocationName(mSearch.getText().toString(), 5);
                            if (addresses.size() > 0) {
                                mActivity.hideKeyboard(getView());
                                CustomMap.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude())).zoom(13).build()));
                                CustomMap.mMarker[0].setPosition(CustomMap.mMap.getCameraPosition().target);
                                mGpsX.setText(String.valueOf(addresses.get(0).getLongitude()));
                                mGpsY.setText(String.valueOf(addresses.get(0).getLatitude()));
                            }
                            else {
                                mActivity.toastUp("A keresett hely nem található");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        setSpinners();
        return view;
    }

    private void findViews(View view) {
        mMapContainer = view.findViewById(R.id.fragment_add_feedback_mapContainer);
        mapInfo = view.findViewById(R.id.fragment_add_feedback_mapinfo);
        mFeedbackDate = view.findViewById(R.id.fragment_add_feedback_date);
        mStartDateLayout = view.findViewById(R.id.fragment_add_feedback_first_date_layout);
        mStartDate = view.findViewById(R.id.fragment_add_feedback_first_date);
        mEovX = view.findViewById(R.id.fragment_add_feedback_EOVX);
        mEovY = view.findViewById(R.id.fragment_add_feedback_EOVY);
        mGpsX = view.findViewById(R.id.fragment_add_feedback_gpsX);
        // Done as the editor action, without the full-screen extract editor, so the listeners set
        // in onCreateView receive IME_ACTION_DONE from these fields.
        mGpsX.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mGpsY = view.findViewById(R.id.fragment_add_feedback_gpsY);
        mGpsY.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // "0" passes the to-GPS check below (not empty, not negative), so pressing the button
        // without edits sends 0 and 0.
        mEovX.setText("0");
        mEovY.setText("0");
        Button mToGpsButton = view.findViewById(R.id.fragment_add_feedback_toGps);
        mSearch = view.findViewById(R.id.fragment_add_feedback_search);
        mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mTypeSpinner = view.findViewById(R.id.fragment_add_feedback_type);
        // Dropdowns are as wide as the activity's width value.
        mTypeSpinner.setDropDownWidth(mActivity.width);
        mHarmsSpinner = view.findViewById(R.id.fragment_add_feedback_harms);
        mHarmsSpinner.setDropDownWidth(mActivity.width);
        Button mSaveButton = view.findViewById(R.id.fragment_add_feedback_save);

        // The same pattern formats both default dates and today's date in the save check, so the
        // strings passed to daybetween share one format.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        // Both the feedback date and the first-appearance date start at today; tapping either
        // opens the activity's date picker for that field.
        mFeedbackDate.setText(sdf.format(c.getTime()));
        mFeedbackDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.setDatePicker(mFeedbackDate);
            }
        });

        mStartDate.setText(sdf.format(c.getTime()));
        mStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.setDatePicker(mStartDate);
            }
        });

        // The confirmation has its own pop-up object: the messages below replace the one of
        // mActivity.popUpDialog, which would then no longer reach this dialog.
        final PopUpDialog dialog = new PopUpDialog();
        // Checks in order: harm chosen, feedback date present, feedback date against today,
        // latitude, longitude, then the start date if its layout is shown. Only the first failing
        // check is reported, and saving happens only when all pass.
        final View.OnClickListener positive = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the placeholder added in setSpinners, so it counts as no harm
                // chosen.
                if (mHarmsSpinner.getSelectedItem() == null || mHarmsSpinner.getSelectedItemPosition() == 0) {
                    mActivity.toastUp("Válasszon ki egy kártevőt vagy kórokozót");
                    dialog.dismissDialog();
                    mHarmsSpinner.requestFocus();
                }
                else if (mFeedbackDate.getText() == null || mFeedbackDate.getText().toString().equals("")){
                    mActivity.toastUp("Adja meg a visszajelzés dátumát");
                    mActivity.setDatePicker(mFeedbackDate);
                }
                else if (mFeedbackDate.getText() != null && !mFeedbackDate.getText().toString().equals("") &&
                        mActivity.daybetween(mFeedbackDate.getText().toString(), sdf.format(Calendar.getInstance().getTime()))==-1){
                    mActivity.toastUp("Nem lehet nagyobb a mai dátumnál");
                    mActivity.setDatePicker(mFeedbackDate);
                }
                else if (!StringHelper.isNumber(mGpsY.getText()) || Double.parseDouble(mGpsY.getText().toString()) < 45.5 || Double.parseDouble(mGpsY.getText().toString()) > 49.0){
                    mActivity.toastUp("A szélességnek 45,5 és 49 között kell lennie");
                    dialog.dismissDialog();
                    mGpsY.requestFocus();
                }
                else if (!StringHelper.isNumber(mGpsX.getText()) || Double.parseDouble(mGpsX.getText().toString()) < 15.95 || Double.parseDouble(mGpsX.getText().toString()) > 23.0){
                    mActivity.toastUp("A hosszúságnak 15,95 és 23 között kell lennie");
                    dialog.dismissDialog();
                    mGpsX.requestFocus();
                }
                else {
                    // The start date is checked only when its layout is visible; when hidden, its
                    // current text is still sent to the task.
                    if (mStartDateLayout.getVisibility() == View.VISIBLE) {
                        if (mStartDate.getText() == null || mStartDate.getText().toString().equals("")) {
                            mActivity.toastUp("Adja meg az első megjelenés becsült dátumát");
                            mActivity.setDatePicker(mStartDate);
                            return;
                        } else if (mStartDate.getText() != null && !mStartDate.getText().toString().equals("") &&
                                mActivity.daybetween(mStartDate.getText().toString(), mFeedbackDate.getText().toString()) == -1) {
                            mActivity.toastUp("Nem lehet nagyobb a megfigyelés dátumánál");
                            mActivity.setDatePicker(mStartDate);
                            return;
                        }
                    }
                    if (mId != 0) {
                        // The type id is the spinner position plus one (position 0 gives id 1),
                        // matching setSelection(feedback_type_id - 1) in setSpinners. The two task
                        // constructors take their arguments in different orders, so keep each
                        // call's order when editing it.
                        new MacroTasks.UpdateFeedbackTask(mActivity, mId, mTypeSpinner.getSelectedItemPosition() + 1, mHarmId, mFeedbackDate.getText().toString(), mStartDate.getText().toString(), mGpsY.getText().toString(), mGpsX.getText().toString()).execute();
                    } else {
                        new MacroTasks.AddFeedbackTask(mActivity, mHarmId, mTypeSpinner.getSelectedItemPosition() + 1, mFeedbackDate.getText().toString(), mGpsY.getText().toString(), mGpsX.getText().toString(), mStartDate.getText().toString()).execute();
                    }
                    // Dismissed only after the task has been created and started.
                    dialog.dismissDialog();
                }
            }
        };

        final View.OnClickListener negative = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismissDialog();
            }
        };

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both modes use the same buttons and handlers; only the question text differs.
                if (mId == 0) {
                    dialog.showDialog(getActivity(), "Biztos szeretnéd hozzáadni a visszajelzést?", "Nem", "Igen", 0, positive, negative);
                }
                else {
                    dialog.showDialog(getActivity(), "Biztos szeretnéd módosítani a visszajelzést?", "Nem", "Igen", 0, positive, negative);
                }
            }
        });
        Button mCancel = view.findViewById(R.id.fragment_add_feedback_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // Returns to ExpertObservationsFragment with page 2, dropping any unsaved input.
                args.putInt("page", 2);
                mActivity.changeFragment(new ExpertObservationsFragment(), args, getActivity().getString(R.string.fragment_expert_observations));
            }
        });

        mToGpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejects empty or negative EOV values. Text that Integer.parseInt cannot read is
                // not guarded here.
                if (mEovX.getText().toString().equals("") || Integer.parseInt(mEovX.getText().toString()) < 0 || mEovY.getText().toString().equals("") || Integer.parseInt(mEovY.getText().toString()) < 0){
                    mActivity.toastUp("Hiányzó EOV koordináta");
                }
                else {
                    // Passes the EOV values as longs, together with this fragment, the map
                    // container and the info view, to GetGpsTask.
                    new MacroTasks.GetGpsTask(mActivity, AddFeedbackFragment.this, getActivity().getString(R.string.add_feedback_fragment), Long.parseLong(mEovX.getText().toString()), Long.parseLong(mEovY.getText().toString()), mMapContainer, mapInfo).execute();
                }
            }
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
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
        // Cleared so onButtonPressed does nothing after detach.
        mListener = null;
    }

    private void setSpinners() {
        List<String> feedback_types = new ArrayList<>();
        // Spinner order follows FEEDBACK_TYPES_LIST, which the plus-one and minus-one id mapping
        // relies on.
        for (int i = 0; i < ExpertObservationsFragment.FEEDBACK_TYPES_LIST.size(); i++) {
            feedback_types.add(ExpertObservationsFragment.FEEDBACK_TYPES_LIST.get(i).name);
        }
        mTypeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_base_spinner, feedback_types));
        List<String> HarmList = new ArrayList<>();
        // The placeholder shifts every harm by one: spinner position p shows Harms.get(p - 1).
        HarmList.add("Kérem válasszon");
        for (int i = 0; i < ExpertObservationsFragment.HARMS_LIST.Harms.size(); i++) {
            HarmList.add(ExpertObservationsFragment.HARMS_LIST.Harms.get(i).name);
        }
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Hides the first-appearance date when the selected type name contains "nem
                // releváns", which also turns off its checks on save.
                if (mTypeSpinner.getSelectedItem().toString().contains("nem releváns")) {
                    mStartDateLayout.setVisibility(View.GONE);
                }
                else {
                    mStartDateLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mHarmsSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_base_spinner, HarmList));
        mHarmsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, position 3 sets mHarmId to Harms.get(2).id. Choosing the
                // placeholder again leaves the previous id in place.
                if (position != 0)
                    mHarmId = ExpertObservationsFragment.HARMS_LIST.Harms.get(position - 1).id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if (mId != 0) {
            FeedbackData feedbackData = new FeedbackData();
            // When no feedback has this id, feedbackData stays a freshly constructed FeedbackData.
            for (int i = 0; i < ExpertObservationsFragment.FEEDBACKS_LIST.size(); i++) {
                if (ExpertObservationsFragment.FEEDBACKS_LIST.get(i).id == mId) {
                    feedbackData = ExpertObservationsFragment.FEEDBACKS_LIST.get(i);
                    break;
                }
            }
            // Reverses the save mapping: type id 1 selects position 0.
            mTypeSpinner.setSelection(feedbackData.feedback_type_id - 1);
            for (int i = 0; i < ExpertObservationsFragment.HARMS_LIST.Harms.size(); i++) {
                // The harm is matched by name, not id; i+1 skips the placeholder. With no match,
                // the spinner keeps its default selection.
                if (feedbackData.harm_name.equals(ExpertObservationsFragment.HARMS_LIST.Harms.get(i).name)) {
                    mHarmsSpinner.setSelection(i+1);
                    break;
                }
            }
            mGpsX.setText(feedbackData.gps_longitude);
            mGpsY.setText(feedbackData.gps_latitude);
            // Centres the map on the stored coordinates, which are parsed from strings and must be
            // valid numbers.
            CustomMap.setMap(new LatLng(Double.parseDouble(feedbackData.gps_latitude), Double.parseDouble(feedbackData.gps_longitude)), this, getActivity().getString(R.string.add_feedback_fragment), mActivity.width, getActivity(), mMapContainer, mapInfo);
            mFeedbackDate.setText(feedbackData.feedback_date);
            mStartDate.setText(feedbackData.first_appearance_date);
        }
        else {
            // In add mode, the activity's stored position is used only when the "locationEnabled"
            // preference is true.
            if (mActivity.mSharedPreferences.getBoolean("locationEnabled", false)) {
                mGpsX.setText(String.valueOf(mActivity.mMyLongitude));
                mGpsY.setText(String.valueOf(mActivity.mMyLatitude));
                CustomMap.setMap(new LatLng(mActivity.mMyLatitude, mActivity.mMyLongitude), this, getActivity().getString(R.string.add_feedback_fragment), mActivity.width, getActivity(), mMapContainer, mapInfo);
            }
            else {
                // Otherwise the fields and the map start at fixed coordinates, written as the same
                // values into both.
                mGpsX.setText(String.valueOf(19.5020613));
                mGpsY.setText(String.valueOf(47.179538));
                CustomMap.setMap(new LatLng(47.179538, 19.5020613), this, getActivity().getString(R.string.add_feedback_fragment), mActivity.width, getActivity(), mMapContainer, mapInfo);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map view is a static in CustomMap and stays null until a map is created, so each
        // lifecycle call is forwarded only when it exists.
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
    public void onLowMemory() {
        super.onLowMemory();
        if (CustomMap.mMapView != null)
            CustomMap.mMapView.onLowMemory();
    }

    @Override
    public void onResume() {
        // Here the map view is resumed before super.onResume(), while the other callbacks forward
        // after their super call.
        if (CustomMap.mMapView != null)
            CustomMap.mMapView.onResume();
        super.onResume();
    }

    /**
     * Must be implemented by the host context, as onAttach enforces; onButtonPressed forwards a
     * Uri to it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
