package hu.zalroro.macrofarm.view.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandHarmsData;
import hu.zalroro.macrofarm.model.data.Warnings;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.AlertAndGroundworkAdapter;

import java.util.ArrayList;

/**
 * My alerts: the lands with a weather warning for today or a harm active today or within days.
 * A tap on a name opens that land's details.
 */
public class AlertsFragment extends Fragment {

    public AlertsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity m = (MainActivity) getActivity();
        // Same rule as the plant protection screen: without lands there is nothing to show.
        if (MyLandFragment.LAND_LIST == null || MyLandFragment.LAND_LIST.size() <= 0) {
            m.toastUp("Először vegyen fel egy földet!");
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);
        // Exact Farmnames, because the adapter opens the details by name.
        ArrayList<String> names = new ArrayList<>();
        for (LandData land : MyLandFragment.LAND_LIST) {
            if (hasAlert(land))
                names.add(land.Farmname);
        }
        ListView listView = view.findViewById(R.id.fragment_alerts_list_view);
        listView.setEmptyView(view.findViewById(R.id.fragment_alerts_empty_text_view));
        listView.setAdapter(new AlertAndGroundworkAdapter(m, R.layout.item_alert_and_groundwork_list_view, names));
        return view;
    }

    /**
     * Warnings: level 0 none to 3 red, day 0 is today. harmIconIndex: index 0 is today, 3 is active
     * within days and 4 active.
     */
    private boolean hasAlert(LandData land) {
        if (land.warnings != null) {
            for (Warnings warning : land.warnings) {
                if (warning.day == 0 && warning.level > 0)
                    return true;
            }
        }
        for (LandHarmsData harm : land.HarmData) {
            if (harm.harmIconIndex != null && harm.harmIconIndex.size() > 0 && harm.harmIconIndex.get(0) >= 3)
                return true;
        }
        return false;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
