/*
 * Shows the details of one feedback entry, chosen by the int "id" fragment argument. onCreateView
 * reads that id, and findViews looks the entry up in ExpertObservationsFragment.FEEDBACKS_LIST,
 * finds its harm category in HARMS_LIST, fills the text fields and hands the coordinates to
 * CustomMap. The MainActivity progress bar is on while the views are filled. The lifecycle
 * callbacks forward to the static CustomMap.mMapView whenever it is set.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.FeedbackData;
import hu.zalroro.macrofarm.view.CustomMap;
import hu.zalroro.macrofarm.view.activity.MainActivity;

public class FeedbackDetailFragment extends Fragment {

    /**
     * Feedback id from the arguments; findViews matches list entries against it, so it must be
     * read before findViews runs.
     */
    public int id;
    private OnFragmentInteractionListener mListener;
    private MainActivity m = null;

    public FeedbackDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m = (MainActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_feedback_detail, container, false);
        // Turned off again at the end of findViews, so it stays visible while the views are
        // filled.
        m.ProgressBar(true);
        // The arguments must exist; if the "id" key is absent, getInt returns 0.
        id = getArguments().getInt("id");
        findViews(v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map view is a static field shared through CustomMap and can be null, so each
        // lifecycle forward below checks it first.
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
        if (CustomMap.mMapView != null) {
            CustomMap.mMapView.onResume();
        }
        super.onResume();
    }

    private void findViews(View v) {
        TextView mDate = v.findViewById(R.id.fragment_feedback_detail_date);
        TextView mType = v.findViewById(R.id.fragment_feedback_detail_type);
        TextView mRank = v.findViewById(R.id.fragment_feedback_detail_rank);
        LinearLayout mMap = v.findViewById(R.id.fragment_feedback_detail_map);
        LinearLayout fad = v.findViewById(R.id.first_appreriance_date);
        TextView mFad = v.findViewById(R.id.fragment_feedback_detail_first_date);
        TextView mCreated = v.findViewById(R.id.fragment_feedback_detail_created);
        TextView mHarmName = v.findViewById(R.id.fragment_feedback_detail_harm_name);
        TextView mGPSX = v.findViewById(R.id.fragment_feedback_detail_gpsX);
        TextView mGPSY = v.findViewById(R.id.fragment_feedback_detail_gpsY);

        // If no entry has the id, this newly constructed instance is the one displayed. The loop
        // does not stop at a match, so with duplicate ids the last match wins.
        FeedbackData feedbackData = new FeedbackData();
        for (int i = 0; i < ExpertObservationsFragment.FEEDBACKS_LIST.size(); i++) {
            if (ExpertObservationsFragment.FEEDBACKS_LIST.get(i).id == id) {
                feedbackData = ExpertObservationsFragment.FEEDBACKS_LIST.get(i);
            }
        }

        mDate.setText(feedbackData.feedback_date);
        mType.setText(feedbackData.feedback_type);
        // Finds the harm whose id equals the feedback's harm_id. Type 1 gets the first label and
        // any other type the second. If no harm matches, mRank keeps the text from the layout.
        for (int i = 0; i < ExpertObservationsFragment.HARMS_LIST.Harms.size(); i++) {
            if (ExpertObservationsFragment.HARMS_LIST.Harms.get(i).id == feedbackData.harm_id) {
                if (ExpertObservationsFragment.HARMS_LIST.Harms.get(i).harm_type_id == 1) {
                    mRank.setText("Kórokozó");
                } else {
                    mRank.setText("Kártevő");
                }
            }
        }

        // The first-appearance block is hidden for a null, empty or all-zero date and shown
        // otherwise.
        if (feedbackData.first_appearance_date == null || feedbackData.first_appearance_date.equals("") || feedbackData.first_appearance_date.equals("0000-00-00")) {
            fad.setVisibility(View.GONE);
        } else {
            fad.setVisibility(View.VISIBLE);
            mFad.setText(feedbackData.first_appearance_date);
        }
        mCreated.setText(feedbackData.created);
        mHarmName.setText(feedbackData.harm_name);
        // X shows the longitude and Y the latitude.
        mGPSX.setText(feedbackData.gps_longitude);
        mGPSY.setText(feedbackData.gps_latitude);

        // LatLng takes latitude first. Both coordinate strings must be numeric, because
        // Double.parseDouble throws on any other text.
        CustomMap.setMap(new LatLng(Double.parseDouble(feedbackData.gps_latitude), Double.parseDouble(feedbackData.gps_longitude)), null, null, m.width, m, mMap, null);
        m.setTextSizeWhenOrientationChange(v);
        m.ProgressBar(false);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host makes attach fail with a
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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
