/*
 * Fetches every spraying from the web service and shows the one whose id matches the "spraying_id"
 * argument. It fills labelled text views and adds one icon-led row per harm. Dates are shown as
 * Hungarian long dates. If the id is not found, a toast says so and the fields keep their layout
 * defaults. When the login is rejected, the app logs the user out, returns to MyLandFragment and
 * opens the login dialog.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.zalroro.corelibrary.tasks.AsyncTaskBase;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.MacrofarmExceptions;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.Harms;
import hu.zalroro.macrofarm.model.data.SprayingWS;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Read-only view of the spraying whose id comes as "spraying_id": land, plant, harms, dates and
 * remark. MainActivity implements no listener for it.
 */
public class SprayingDetailFragment extends Fragment {
    private MainActivity m;
    /**
     * Kept so setData, which runs after the task finishes, can reach the inflated layout.
     */
    private View view;

    public SprayingDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m = (MainActivity) getActivity();
        view = inflater.inflate(R.layout.fragment_spraying_detail, container, false);
        // The whole spraying list is fetched, and the record is then picked out on the device by
        // id.
        new GetSprayingTask(m).execute();
        return view;
    }

    private void setData(List<SprayingWS> list) {
        // Bundle.getInt returns 0 when the key is missing, so an absent argument looks for a
        // spraying with id 0.
        int id = getArguments().getInt("spraying_id");
        for (SprayingWS spraying : list) {
            // The first record with a matching id is shown, and the method returns straight after
            // it.
            if (spraying.id == id) {
                ((TextView) view.findViewById(R.id.fragment_spraying_detail_land_text_view)).setText("Föld: " + spraying.landname);
                ((TextView) view.findViewById(R.id.fragment_spraying_detail_plant_text_view)).setText("Növény: " + spraying.species_name);
                ((TextView) view.findViewById(R.id.fragment_spraying_detail_start_text_view)).setText("Kezdete: " + formatDate(spraying.start_date));
                ((TextView) view.findViewById(R.id.fragment_spraying_detail_end_text_view)).setText("Vége: " + formatDate(spraying.end_date));
                ((TextView) view.findViewById(R.id.fragment_spraying_detail_remark_text_view)).setText("Megjegyzés: " + spraying.remark);
                LinearLayout harmsLayout = view.findViewById(R.id.fragment_spraying_detail_harms_linear_layout);
                // Harm rows are appended to the layout, so they stack on top of any children
                // already there.
                for (Harms harm : spraying.harms) {
                    TextView harmText = new TextView(m);
                    harmText.setText(harm.name);
                    // harm_type_id 2 is a pest, anything else a pathogen.
                    harmText.setCompoundDrawablesWithIntrinsicBounds(harm.harm_type_id == 2 ? R.drawable.mf_ikon_pest4 : R.drawable.mf_ikon_morbific4, 0, 0, 0);
                    // The padding value is in pixels, not density-independent units.
                    harmText.setCompoundDrawablePadding(8);
                    harmsLayout.addView(harmText);
                }
                return;
            }
        }
        // Reached only when no record matches, which includes an empty list.
        m.toastUp("A permetezés nem található");
    }

    /**
     * "2024-05-01" becomes "2024 május 1. "; a date that does not parse is shown as it came.
     */
    private String formatDate(String date) {
        try {
            // Parsing uses the day pattern, and formatting writes the full Hungarian month name.
            // SimpleDateFormat parses leniently by default, so "2024-13-01" is read as January of
            // the next year.
            return new SimpleDateFormat("yyyy MMMM d. ", new Locale("hu")).format(new SimpleDateFormat("yyyy-MM-dd", new Locale("hu")).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    private class GetSprayingTask extends AsyncTaskBase<List<SprayingWS>> {
        public GetSprayingTask(Activity activity) {
            super(activity);
            // The progress bar is turned on when the task is constructed, before execute runs.
            m.ProgressBar(true);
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
                m.ProgressBar(false);
                // A rejected login updates state through LoginManager.Log. MyLandFragment then
                // replaces this screen and the login dialog opens.
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login) {
                    LoginManager.GetInstance(m).Log(m, false, false);
                    m.changeFragment(new MyLandFragment(), null, m.getString(R.string.my_land_fragment));
                    m.showLoginDialog();
                } else {
                    m.toastUp(m.getString(e.GetExceptionTextId()));
                }
                return;
            } catch (Throwable e) {
                // Unexpected throwables are only printed with their cause, so the screen stays
                // unfilled with no message.
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
                m.ProgressBar(false);
                return;
            }
            setData(result);
            m.ProgressBar(false);
        }
    }
}
