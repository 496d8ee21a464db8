/*
 * Shows the signed-in user's lands as a vertical list of views and lets them narrow it with two
 * dropdowns, one by plant and one by farm. onCreateView inflates the layout, wires the add button
 * for logged-in users and starts an asynchronous task that is handed this fragment. setData then
 * builds both dropdowns from the static LAND_LIST, so that list must be filled before it runs.
 * Every filter change builds a new LandExpandableAdapter over the chosen subset and rebuilds the
 * list from its group views. The plant filter is kept in mFilteredLand and SELECTED_PLANT, which
 * the farm filter reads.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.LandExpandableAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyLandFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    public LinearLayout mLandList;
    public LinearLayout mAddButton;
    public LandExpandableAdapter mLandAdapter;
    /**
     * Lands that grow the plant chosen in the plant dropdown, or, when no plant is chosen, lands
     * whose farm name matches the farm dropdown. While a plant is chosen, the farm listener uses
     * it as the list it narrows.
     */
    public List<LandData> mFilteredLand;
    private MainActivity m;
    private Spinner mLandSpinner;
    private Spinner mPlantSpinner;
    public static int DAY_SPINNER_ITEM = 1;
    /**
     * Static source list read by setData and by both dropdown listeners. Each entry's PlantsData
     * must be non-null, because every entry is iterated.
     */
    public static List<LandData> LAND_LIST;
    /**
     * Name of the plant filter now in effect as it appears in the dropdown, or empty when no plant
     * filter is set. Being static, it outlives any single fragment instance.
     */
    public static String SELECTED_PLANT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m = (MainActivity)getActivity();
        View v = inflater.inflate(R.layout.fragment_my_land, container, false);
        findViews(v);
        // Cleared on every view creation so that a plant chosen in an earlier instance of the
        // static field doesn't carry over into the fresh, unfiltered list.
        SELECTED_PLANT = "";
        // Only a logged-in user gets a visible add button with a click handler. Otherwise the
        // button is GONE and no listener is attached.
        if(LoginManager.GetInstance(m).IsLogged(m)) {
            mAddButton.setVisibility(View.VISIBLE);
            mAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putInt("id", 0);
                    m.changeFragment(new MyLandEditFragment(), args, m.getString(R.string.my_land_edit_fragment));
                }
            });
        } else { mAddButton.setVisibility(View.GONE);
        }
        // Lands load off the main flow, so the list and both dropdowns stay empty until setData
        // runs with LAND_LIST filled.
        new MacroTasks.GetLandsTask(m, this, m.getString(R.string.my_land_fragment)).execute();
        // INVISIBLE hides the host's back button but keeps its space in the layout, unlike GONE.
        m.backButton.setVisibility(View.INVISIBLE);

        return v;
    }

    /**
     * Forwards to the host only between onAttach and onDetach; at other times mListener is null
     * and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    public void findViews(View v) {
        mLandList = v.findViewById(R.id.fragment_my_land_landContainerr);
        mAddButton = v.findViewById(R.id.fragment_my_land_addland);
        mLandSpinner = v.findViewById(R.id.framgent_my_land_spinner);
        mPlantSpinner = v.findViewById(R.id.framgent_my_land_plant_spinner);
    }
    /**
     * Builds both dropdown lists, each with a fixed entry at index 0 that both listeners treat as
     * no filter. For example, farm A grows wheat and corn and farm B grows corn: the farm list
     * becomes [all, A, B] and the plant list [all, wheat, corn].
     */
    public void setData() {
        final List<String> spinnerList = new ArrayList<>();
        spinnerList.add("Minden föld");
        final List<String> plantSpinnerList = new ArrayList<>();
        plantSpinnerList.add("Minden növény");
        for (int i = 0; i < LAND_LIST.size(); i++) {
            spinnerList.add(LAND_LIST.get(i).Farmname);
            for (int x = 0; x < LAND_LIST.get(i).PlantsData.size(); x++) {
                // This contains check is case-sensitive, so two spellings of a plant that differ
                // only in case both get entries. The filter below matches ignoring case.
                if (!plantSpinnerList.contains(LAND_LIST.get(i).PlantsData.get(x).Plantname)) {
                    plantSpinnerList.add(LAND_LIST.get(i).PlantsData.get(x).Plantname);
                }
            }
        }
        // Both dropdowns open as wide as the activity's width field.
        mPlantSpinner.setDropDownWidth(m.width);
        mPlantSpinner.setAdapter(new ArrayAdapter(m, R.layout.item_landspinner, plantSpinnerList));
        mPlantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 shows every land and clears the stored plant name.
                if (position == 0) {
                    MyLandFragment.this.mLandAdapter = new LandExpandableAdapter(m, MyLandFragment.this, LAND_LIST);
                    mLandList.removeAllViews();
                    // The list is a plain LinearLayout filled by hand. Each group view is
                    // requested collapsed, with no convertView or parent, and old rows are removed
                    // first so filters don't stack.
                    for (int i = 0; i < mLandAdapter.getGroupCount(); i++) {
                        mLandList.addView(mLandAdapter.getGroupView(i, false, null, null));
                    }
                    SELECTED_PLANT = "";
                } else {
                    // Collects the lands with at least one plant whose name equals the chosen
                    // entry, ignoring case. With the example above, choosing corn gives [A, B].
                    mFilteredLand = new ArrayList<>();
                    for (int i = 0; i < LAND_LIST.size(); i++) {
                        for (int x = 0; x < LAND_LIST.get(i).PlantsData.size(); x++) {
                            if (plantSpinnerList.get(position).toLowerCase().equals(LAND_LIST.get(i).PlantsData.get(x).Plantname.toLowerCase())) {
                                // A land with the plant in several PlantsData entries is added
                                // only once.
                                if (!mFilteredLand.contains(LAND_LIST.get(i))) {
                                    mFilteredLand.add(LAND_LIST.get(i));
                                }
                            }
                        }
                    }
                    SELECTED_PLANT = plantSpinnerList.get(position);
                    MyLandFragment.this.mLandAdapter = new LandExpandableAdapter(m, MyLandFragment.this, mFilteredLand);
                    mLandList.removeAllViews();
                    for (int i = 0; i < mLandAdapter.getGroupCount(); i++) {
                        mLandList.addView(mLandAdapter.getGroupView(i, false, null, null));
                    }
                }
                // Resets the farm dropdown to its first entry so a farm filter from before isn't
                // kept alongside the new plant filter. Any farm listener run then shows the whole
                // plant-filtered list.
                mLandSpinner.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mLandSpinner.setDropDownWidth(m.width);
        mLandSpinner.setAdapter(new ArrayAdapter(m, R.layout.item_landspinner, spinnerList));
        mLandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With a plant chosen, the farm filter narrows mFilteredLand. Without one, it
                // filters the full LAND_LIST and replaces mFilteredLand.
                if ((mPlantSpinner.getSelectedItemPosition() != 0)) {
                    if (position == 0) {
                        mLandAdapter = new LandExpandableAdapter(m, MyLandFragment.this, mFilteredLand);
                        mLandList.removeAllViews();
                        for (int i = 0; i < mLandAdapter.getGroupCount(); i++) {
                            mLandList.addView(mLandAdapter.getGroupView(i, false, null, null));
                        }
                    } else {
                        // Keeps the plant-filtered lands whose farm name exactly equals the chosen
                        // entry (case-sensitive). Continuing the example, plant corn and then farm
                        // B gives [B]. The result goes only into temp, so mFilteredLand keeps the
                        // full plant result for a later return to index 0.
                        List<LandData> temp = new ArrayList<>();
                        for (int i = 0; i < mFilteredLand.size(); i++){
                            if (mFilteredLand.get(i).Farmname.equals(spinnerList.get(position))) {
                                temp.add(mFilteredLand.get(i));
                            }
                        }
                        mLandAdapter = new LandExpandableAdapter(m, MyLandFragment.this, temp);
                        mLandList.removeAllViews();
                        for (int i = 0; i < mLandAdapter.getGroupCount(); i++) {
                            mLandList.addView(mLandAdapter.getGroupView(i, false, null, null));
                        }
                    }
                } else {
                    if (position == 0) {
                        MyLandFragment.this.mLandAdapter = new LandExpandableAdapter(m, MyLandFragment.this, LAND_LIST);
                        mLandList.removeAllViews();
                        for (int i = 0; i < mLandAdapter.getGroupCount(); i++) {
                            mLandList.addView(mLandAdapter.getGroupView(i, false, null, null));
                        }
                    } else {
                        // Matches farm names ignoring case, so several lands with the same name
                        // all appear.
                        mFilteredLand = new ArrayList<>();
                        for (int i = 0; i < LAND_LIST.size(); i++) {
                            if (LAND_LIST.get(i).Farmname.toLowerCase().equals(spinnerList.get(position).toLowerCase())) {
                                mFilteredLand.add(LAND_LIST.get(i));
                            }
                        }
                        MyLandFragment.this.mLandAdapter = new LandExpandableAdapter(m, MyLandFragment.this, mFilteredLand);
                        mLandList.removeAllViews();
                        for (int i = 0; i < mLandAdapter.getGroupCount(); i++) {
                            mLandList.addView(mLandAdapter.getGroupView(i, false, null, null));
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // First render shows every land, matching the index 0 state of both dropdowns.
        mLandAdapter = new LandExpandableAdapter(m, this, LAND_LIST);
        mLandList.removeAllViews();
        for (int i = 0; i < mLandAdapter.getGroupCount(); i++) {
            mLandList.addView(mLandAdapter.getGroupView(i, false, null, null));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        FragmentManager fm = m.getSupportFragmentManager();
        // popBackStack only enqueues a pop, so the count stays the same during the loop. One pop
        // per entry is requested, which empties the back stack whenever this fragment resumes.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so that onButtonPressed can't reach a host that is no longer attached.
        mListener = null;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
