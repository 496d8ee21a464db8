/*
 * Shows the details of one expert observation, found by the integer "id" in the fragment
 * arguments. The fragment looks the observation up in the shared static lists held by
 * ExpertObservationsFragment, which must already be filled. It also uses those lists to pick
 * labels and to show or hide rows. It then places a map at the observation's coordinates through
 * CustomMap. Its lifecycle callbacks pass pause, resume, destroy and low-memory events on to the
 * shared CustomMap.mMapView.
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
import hu.zalroro.macrofarm.model.data.ObservationsData;
import hu.zalroro.macrofarm.view.CustomMap;
import hu.zalroro.macrofarm.view.activity.MainActivity;

/**
 * Reads everything it shows from ExpertObservationsFragment's static lists and runs no loading of
 * its own, so the whole screen is filled in one pass inside onCreateView.
 */
public class ObservationDetailFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private MainActivity mainActivity = null;
    /**
     * Set from the arguments on every onCreateView, before findViews uses it to pick the
     * observation.
     */
    public int id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity; the progress bar shown here is hidden again as the last
        // step of findViews.
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_observation_detail, container, false);
        mainActivity.ProgressBar(true);
        // getArguments() must be non-null and should carry "id"; if the key is missing, getInt
        // gives 0.
        id = getArguments().getInt("id");
        findViews(view);
        return view;
    }

    public void findViews(View view) {
        TextView observationDate = view.findViewById(R.id.fragment_observation_detail_date);
        LinearLayout map = view.findViewById(R.id.fragment_observation_detail_map);
        TextView group = view.findViewById(R.id.fragment_observation_detail_group);
        TextView name = view.findViewById(R.id.fragment_observation_detail_name);
        TextView fenology = view.findViewById(R.id.fragment_observation_detail_fenology);
        TextView spec = view.findViewById(R.id.fragment_observation_detail_spec);
        TextView fenologyDate = view.findViewById(R.id.fragment_observation_detail_fenology_date);
        TextView startDate = view.findViewById(R.id.fragment_observation_detail_start_date);
        TextView weightDisplay = view.findViewById(R.id.fragment_observation_detail_weight);
        TextView hazardType = view.findViewById(R.id.fragment_observation_detail_type);
        TextView createDate = view.findViewById(R.id.fragment_observation_detail_created);
        TextView harmName = view.findViewById(R.id.fragment_observation_detail_harmname);
        TextView trapCount = view.findViewById(R.id.fragment_observation_detail_trap_count);
        LinearLayout trapCountLayout = view.findViewById(R.id.fragment_observation_detail_trap_countLayout);
        TextView observationTypeMod = view.findViewById(R.id.fragment_observation_detail_observation_mod);
        TextView pestDevStateText = view.findViewById(R.id.fragment_observation_detail_pest_dev_state);
        TextView gpsX = view.findViewById(R.id.fragment_observation_detail_gpsX);
        TextView gpsY = view.findViewById(R.id.fragment_observation_detail_gpsY);

        // The loop does not stop at a match, so if several entries share the id the last one is
        // shown; if none match, the newly constructed ObservationsData is used.
        ObservationsData observation = new ObservationsData();
        for (int i = 0; i < ExpertObservationsFragment.OBSERVATIONS_LIST.size(); i++) {
            if (id == ExpertObservationsFragment.OBSERVATIONS_LIST.get(i).id) {
                observation = ExpertObservationsFragment.OBSERVATIONS_LIST.get(i);
            }
        }
        trapCount.setText(String.valueOf(observation.trap_count));
        observationDate.setText(observation.observation_date);
        group.setText(observation.speciesgroup_name);
        name.setText(observation.spectype_name);
        LinearLayout pestLayout = view.findViewById(R.id.fragment_observation_detail_pestLayout);
        TextView weightText = view.findViewById(R.id.fragment_observation_detail_weight_text);
        // Looks up the observation's harm by name; harm_type_id 1 changes the weight label and
        // hides the pest row, while any other type shows it. With no break, the last harm with
        // that name decides.
        for (int i = 0; i < ExpertObservationsFragment.HARMS_LIST.Harms.size(); i++) {
            if (observation.harm_name.equals(ExpertObservationsFragment.HARMS_LIST.Harms.get(i).name)) {
                if (ExpertObservationsFragment.HARMS_LIST.Harms.get(i).harm_type_id == 1) {
                    weightText.setText(("Tünetek súlyossága"));
                    pestLayout.setVisibility(View.GONE);
                } else {
                    pestLayout.setVisibility(View.VISIBLE);
                    weightText.setText(("Mennyiségi mutató"));
                }
            }
        }

        // The observation-type row shows the matched type's name, and the trap-count row is
        // visible only when that name, lowercased, equals "csapda"; for example "Csapda" matches.
        for(int i =0;i<ExpertObservationsFragment.OBSERVATION_TYPES.size();i++){
            if(ExpertObservationsFragment.OBSERVATION_TYPES.get(i).id == observation.observation_type_id){
                observationTypeMod.setText(ExpertObservationsFragment.OBSERVATION_TYPES.get(i).name);
                if(ExpertObservationsFragment.OBSERVATION_TYPES.get(i).name.toLowerCase().equals("csapda")){
                    trapCountLayout.setVisibility(View.VISIBLE);
                }else{
                    trapCountLayout.setVisibility(View.GONE);
                }
            }
        }
        // If no development state has the observation's id, the text keeps whatever the layout
        // gives it.
        for(int i =0;i<ExpertObservationsFragment.PESTDEVSTATELIST.size();i++){
            if(ExpertObservationsFragment.PESTDEVSTATELIST.get(i).id == observation.pest_development_state_id){
                pestDevStateText.setText(ExpertObservationsFragment.PESTDEVSTATELIST.get(i).name);
            }
        }

        fenology.setText(observation.species_phenology_name);
        spec.setText(observation.species_name);
        fenologyDate.setText(observation.phenology_start_date);
        startDate.setText(observation.first_appearance_date);
        weightDisplay.setText(String.valueOf(observation.severity));
        // Uses the same harm_type_id test as the loop above, but stops at the first harm whose
        // name matches.
        for (int i = 0; i < ExpertObservationsFragment.HARMS_LIST.Harms.size(); i++) {
            if (ExpertObservationsFragment.HARMS_LIST.Harms.get(i).name.equals(observation.harm_name)) {
                if (ExpertObservationsFragment.HARMS_LIST.Harms.get(i).harm_type_id == 1) {
                    hazardType.setText("Kórokozó");
                } else {
                    hazardType.setText("Kártevő");
                }
                break;
            }
        }
        createDate.setText(observation.created);
        harmName.setText(observation.harm_name);
        // gpsX gets the longitude and gpsY the latitude, both shown as the raw strings.
        gpsX.setText(observation.gps_longitude);
        gpsY.setText(observation.gps_latitude);
        mainActivity.setTextSizeWhenOrientationChange(view);

        // LatLng takes latitude first, so the two coordinate strings are parsed in the reverse
        // order of the gpsX/gpsY fields above.
        CustomMap.setMap(new LatLng(Double.parseDouble(observation.gps_latitude), Double.parseDouble(observation.gps_longitude)), null,null,mainActivity.width,mainActivity,map,null);
        mainActivity.ProgressBar(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The MapView is static in CustomMap and may not exist yet, so every lifecycle forward
        // checks it for null.
        if(CustomMap.mMapView!=null) {
            CustomMap.mMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(CustomMap.mMapView!=null) {
            CustomMap.mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(CustomMap.mMapView!=null) {
            CustomMap.mMapView.onLowMemory();
        }
    }

    @Override
    public void onResume() {
       // The map is resumed before super.onResume, while the other callbacks call super first.
       if(CustomMap.mMapView!=null) {
           CustomMap.mMapView.onResume();
       }
        super.onResume();
    }



    /**
     * Passes the uri to the host only while attached; mListener is null after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks OnFragmentInteractionListener fails at once with a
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
