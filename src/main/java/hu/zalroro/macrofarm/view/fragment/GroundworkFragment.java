/*
 * Lists the names of the lands whose first daily weather entry rates groundwork as suitable. It
 * reads MyLandFragment.LAND_LIST, the land list shared through that static field. Without any
 * lands it shows a toast and gives no view, so nothing is drawn. Each run of onCreateView builds
 * the list again from the current data.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.AlertAndGroundworkAdapter;

import java.util.ArrayList;

/**
 * Groundwork: the lands where groundwork is suitable today. A tap on a name opens that land's
 * details.
 */
public class GroundworkFragment extends Fragment {

    public GroundworkFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity m = (MainActivity) getActivity();
        if (MyLandFragment.LAND_LIST == null || MyLandFragment.LAND_LIST.size() <= 0) {
            m.toastUp("Először vegyen fel egy földet!");
            // A null view from onCreateView leaves the fragment with no content on screen.
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_groundwork, container, false);
        // Rebuilt on every view creation, so it reflects LAND_LIST as it stands at that moment.
        ArrayList<String> names = new ArrayList<>();
        for (LandData land : MyLandFragment.LAND_LIST) {
            // Day 0 of the daily weather; 1 suitable, 2 limited, 3 not suitable.
            if (land.mWeekWeather != null && land.mWeekWeather.size() > 0 && land.mWeekWeather.get(0).groundWorkingWarning == 1)
                names.add(land.Farmname);
        }
        ListView listView = view.findViewById(R.id.fragment_groundwork_list_view);
        // When no land qualifies, the ListView shows the empty text view instead of rows.
        listView.setEmptyView(view.findViewById(R.id.fragment_groundwork_empty_text_view));
        listView.setAdapter(new AlertAndGroundworkAdapter(m, R.layout.item_alert_and_groundwork_list_view, names));
        return view;
    }
}
