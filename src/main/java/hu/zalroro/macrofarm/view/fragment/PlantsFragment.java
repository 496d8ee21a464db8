/*
 * Loads every plant type from the web service in a background task and sorts the types by name,
 * ignoring case. The sorted list then fills both the list view and the search field's suggestions.
 * The task's constructor turns the progress bar on. handleResult turns it off on every path, and
 * it calls setData only when no exception came back. The Done key on the soft keyboard hides it.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import hu.zalroro.corelibrary.tasks.AsyncTaskBase;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacrofarmExceptions;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.SpecTypeData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.PlantsAdapter;
import hu.zalroro.macrofarm.view.adapters.PlantsFragmentAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Plant lexicon: every plant type by name, with a search field. A tap on a row or a suggestion
 * opens the plant's details (the adapters do that).
 */
public class PlantsFragment extends Fragment {
    private MainActivity m;
    private ListView plantsListView;
    private AutoCompleteTextView autoCompleteTextView;

    public PlantsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the editor listener, setData and the inner task all use the
        // activity.
        m = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_plants, container, false);
        plantsListView = view.findViewById(R.id.fragment_plants_list_view);
        autoCompleteTextView = view.findViewById(R.id.fragment_plants_auto_complete_text_view);
        autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    m.hideKeyboard(getView());
                }
                // Returning false leaves the Done action to the view's default handling as well.
                return false;
            }
        });
        // A new fetch starts each time the view is created, including after a return from the back
        // stack.
        new GetSpecTypeTask(m).execute();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the search when coming back from a plant's details.
        autoCompleteTextView.setText("");
    }

    private void setData(List<SpecTypeData> plants) {
        // Sorts the list the task returned in place. Case is ignored, so "alma" and "Alma" compare
        // equal and keep their fetched order.
        Collections.sort(plants, new Comparator<SpecTypeData>() {
            public int compare(SpecTypeData p1, SpecTypeData p2) {
                return p1.name.compareToIgnoreCase(p2.name);
            }
        });
        // names follows the same order as plants, so index i in the suggestions and in the list
        // refers to the same type.
        List<String> names = new ArrayList<>();
        for (SpecTypeData plant : plants) {
            names.add(plant.name);
        }
        plantsListView.setAdapter(new PlantsAdapter(m, 0, plants));
        autoCompleteTextView.setAdapter(new PlantsFragmentAutoCompleteAdapter(m, R.layout.item_plants_fragment_autocomplete, this, names, plants));
        // A threshold of 1 makes suggestions appear after the first typed character.
        autoCompleteTextView.setThreshold(1);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class GetSpecTypeTask extends AsyncTaskBase<List<SpecTypeData>> {
        public GetSpecTypeTask(Activity activity) {
            super(activity);
            // The progress bar is switched on as the task is built, before execute runs.
            m.ProgressBar(true);
        }

        @Override
        public List<SpecTypeData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetSpecTypeData();
        }

        @Override
        public void handleResult(List<SpecTypeData> result) {
            try {
                // A failure stored by the task is rethrown here. MacrofarmExceptions become a
                // toast with their text resource, and any other throwable is only printed along
                // with its cause. In both cases the progress bar goes off and the lists stay
                // unset.
                throwExceptions();
            } catch (MacrofarmExceptions e) {
                m.toastUp(m.getString(e.GetExceptionTextId()));
                m.ProgressBar(false);
                return;
            } catch (Throwable e) {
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
