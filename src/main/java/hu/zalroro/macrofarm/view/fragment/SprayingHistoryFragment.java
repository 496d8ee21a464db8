/*
 * Shows a history of sprayings as striped rows in a LinearLayout and lets the user filter them by
 * land through a spinner. onViewCreated finds the views, wires the spinner, then starts
 * MacroTasks.GetLandsTask. The public setData takes a SprayingWS list, draws every row and fills
 * the spinner with an all-lands entry plus each distinct land name. The spinner listener, setData
 * and sortSpraying share sprayingWSList, prevPos and isDataSet to decide when to redraw. Each row
 * can swap its texts for edit, view and delete buttons, and a successful delete clears the rows
 * and starts the land download again.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import hu.zalroro.corelibrary.tasks.AsyncTaskBase;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.MacrofarmExceptions;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.SprayingWS;
import hu.zalroro.macrofarm.view.PopUpDialog;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host must be MainActivity: nearly every method casts getActivity() to it for progress,
 * navigation, animation and row height.
 */
public class SprayingHistoryFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Host activity cached in onViewCreated; the delete dialog and the reload after a delete use
     * this reference instead of calling getActivity() again.
     */
    private MainActivity m;
    private Spinner landSpinner;
    private Spinner plantSpinner;
    private TextView landTextView;
    private TextView dateTextView;
    private TextView descriptionTextView;
    /**
     * True while the rows on screen are the unfiltered list drawn by setData; applying a land
     * filter clears it so that a later return to position 0 redraws everything.
     */
    private boolean isDataSet = false;
    private LinearLayout linearLayout;
    /**
     * Last list handed to setData; it is null until then, and both the spinner handler and
     * sortSpraying do nothing while it is null.
     */
    private List<SprayingWS> sprayingWSList;
    /**
     * Spinner position last drawn; -1 means none yet, so at first no real position matches it.
     */
    int prevPos = -1;

    /**
     * The arguments go into a Bundle rather than a constructor so they come back when the system
     * recreates the fragment; onCreate reads them out again.
     */
    public static SprayingHistoryFragment newInstance(String param1, String param2) {
        SprayingHistoryFragment fragment = new SprayingHistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_spraying_history, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Throws ClassCastException if the host is any other activity.
        m = ((MainActivity) getActivity());
        // initUI must run before setOnClick, which attaches its listener to the spinner that
        // initUI looks up; the task starts last so its result finds the views in place.
        initUI(view);
        setOnClick();
        MacroTasks.GetLandsTask getLandsTask = new MacroTasks.GetLandsTask(m, this, m.getString(R.string.spraying_history_fragment));
        getLandsTask.execute();
    }

    private void setOnClick() {
        landSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is always the all-lands entry that setData puts first. prevPos stops
                // a repeated selection of the same position from rebuilding the list. The spinner
                // reports position 0 once a new adapter is set; because setData has just set
                // isDataSet and prevPos, that call does not add the rows a second time.
                if (i != 0 && prevPos != i) {
                    // The adapter only ever holds the String list built in setData, so the cast
                    // matches every position.
                    String land = (String) landSpinner.getAdapter().getItem(i);
                    sortSpraying(land);
                    prevPos = i;
                    // Example: with lands A and B, picking B at position 2 draws only B's rows and
                    // sets prevPos to 2; picking position 0 then finds isDataSet false and prevPos
                    // 2, so it clears the container and redraws the full list.
                    isDataSet = false;
                } else if (i == 0 && prevPos != i) {
                    // The container is cleared first because setData only appends rows and never
                    // empties it.
                    if (!isDataSet && sprayingWSList != null) {
                        linearLayout.removeAllViews();
                        setData(sprayingWSList);
                        prevPos = 0;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Filters rather than sorts: it clears the container, keeps the records whose landname equals
     * the chosen name, and draws them in their original order. A record with a null landname never
     * matches.
     */
    private void sortSpraying(String land) {
        if(sprayingWSList != null) {
            linearLayout.removeAllViews();
            List<SprayingWS> maybeFilteredList = new ArrayList<>();
            for (int j = 0; j < sprayingWSList.size(); j++) {
                if (land.equals(sprayingWSList.get(j).landname)) {
                    maybeFilteredList.add(sprayingWSList.get(j));
                }
            }
            // The stripes restart from the filtered index, so the first row shown is always gray.
            // Example: matches at full-list indexes 1 and 4 come out gray and then plain.
            for (int j = 0; j < maybeFilteredList.size(); j++) {
                if (j % 2 == 0) {
                    CreateSprayingListItem(maybeFilteredList.get(j), R.color.calendar_gray_background, j);
                } else {
                    CreateSprayingListItem(maybeFilteredList.get(j), R.color.background, j);
                }
            }
        }
    }

    private void initUI(View view) {
        landSpinner = view.findViewById(R.id.fragment_spraying_history_land_spinner);
        linearLayout = view.findViewById(R.id.fragment_spraying_history_linear_layout);
    }


    /**
     * Appends one row per record to whatever is already in the container, then replaces the
     * spinner adapter. An empty list draws no rows and leaves a spinner holding only the all-lands
     * entry.
     */
    public void setData(List<SprayingWS> sprayingWS) {
        this.isDataSet = true;
        // The full list is shown, as at position 0, so a later pick of any land filters again.
        this.prevPos = 0;
        this.sprayingWSList = sprayingWS;
        // The HashSet drops repeated land names but does not keep list order, so after the first
        // entry the spinner lists lands in hash order.
        Set<String> uniqueNames = new HashSet<>();
        for (int z = 0; z < sprayingWS.size(); z++) {
            uniqueNames.add(sprayingWS.get(z).landname);
            // Even positions get the gray background and odd ones the plain one: indexes 0, 1 and
            // 2 come out gray, plain, gray.
            if (z % 2 == 0) {
                CreateSprayingListItem(sprayingWS.get(z), R.color.calendar_gray_background, z);
            } else {
                CreateSprayingListItem(sprayingWS.get(z), R.color.background, z);
            }
        }

        List<String> uniqueNamesList = new ArrayList(uniqueNames);
        // Inserted after the set is copied, so it stays first whatever order the hash set gives.
        uniqueNamesList.add(0, "Minden föld");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_spraying_history_land_spinner, uniqueNamesList);
        landSpinner.setAdapter(adapter);
    }

    /**
     * Builds one row for a record and adds it to the fragment's container. The row holds four
     * weighted texts (land, plant, start and end date), a hidden button panel and an info button
     * that swaps between the two.
     */
    private void CreateSprayingListItem(final SprayingWS sprayingWS, int backgound, final int myId) {

        final LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setBackgroundResource(backgound);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Row height equals the action bar height in pixels taken from MainActivity, so every row
        // has the same fixed height.
        LinearLayout.LayoutParams relativParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ((MainActivity) getActivity()).mActionBarHeightAsPixel);
        linearLayout.setLayoutParams(relativParams);

        // The text weights are 1, 1.4, 1.1 and 1.1, which sum to 4.6. With the info button's 0.5,
        // the visible row splits its width 5.1 ways, so the land column gets about a fifth.
        final TextView landText = makeText(sprayingWS.landname, 1f);
        // Only the land name is kept to one line and cut with an ellipsis; the other texts may
        // wrap.
        landText.setSingleLine();
        landText.setEllipsize(TextUtils.TruncateAt.END);
        final TextView plantText = makeText(sprayingWS.species_name, 1.4f);
        final TextView startDateText = makeText(sprayingWS.start_date, 1.1f);
        final TextView endDateText = makeText(sprayingWS.end_date, 1.1f);
        linearLayout.addView(landText);
        linearLayout.addView(plantText);
        linearLayout.addView(startDateText);
        linearLayout.addView(endDateText);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout's root params are discarded; that is why
        // params are set by hand right after.
        final View buttonsLayout = inflater.inflate(R.layout.spraying_history_list_buttons, null, false);
        // Weight 4.5 plus the info button's 0.5 makes 5 once the texts are GONE, because
        // LinearLayout leaves GONE children out when sharing weight. The panel then takes nine
        // tenths of the width.
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4.5f);
        buttonsLayout.setLayoutParams(buttonsParams);
        // Rows start by showing their texts; the panel appears only after the info button is
        // tapped.
        buttonsLayout.setVisibility(View.GONE);

        ImageView editButton = buttonsLayout.findViewById(R.id.spraying_history_list_buttons_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // Only the record id travels, under the key spraying_id; the edit and view targets
                // receive nothing else from this row.
                args.putInt("spraying_id", sprayingWS.id);
                SprayingDateSelectorFragment sprayingDateSelectorFragment = new SprayingDateSelectorFragment();
                ((MainActivity) getActivity()).changeFragment(sprayingDateSelectorFragment, args, getString(R.string.spraying_date_selector_fragment));
            }
        });

        ImageView viewButton = buttonsLayout.findViewById(R.id.spraying_history_list_buttons_view);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putInt("spraying_id", sprayingWS.id);
                SprayingDetailFragment sprayingDetailFragment = new SprayingDetailFragment();
                ((MainActivity) getActivity()).changeFragment(sprayingDetailFragment, args, getString(R.string.spraying_detail_fragment));
            }
        });

        // The info button takes the last column, with weight 0.5 and action-bar height; its icon
        // also shows whether the panel is open.
        final ImageView button = new ImageView(getActivity());
        LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(0, ((MainActivity) getActivity()).mActionBarHeightAsPixel, 0.5f);
        button.setLayoutParams(buttonparams);
        button.setImageResource(R.drawable.info_button_selector);

        ImageView deleteButton = buttonsLayout.findViewById(R.id.spraying_history_list_buttons_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopUpDialog alert = new PopUpDialog();
                View.OnClickListener listener1 = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The deletion starts before the dialog closes, and the row folds back at
                        // once. The list itself changes only when DeleteSprayingTask reports
                        // success and reloads.
                        DeleteSprayingTask deleteSprayingTask = new DeleteSprayingTask(sprayingWS.id);
                        deleteSprayingTask.execute();
                        alert.dismissDialog();
                        ((MainActivity) getActivity()).startAnim(landText, View.VISIBLE, R.anim.left_side);
                        ((MainActivity) getActivity()).startAnim(plantText, View.VISIBLE, R.anim.left_side);
                        ((MainActivity) getActivity()).startAnim(startDateText, View.VISIBLE, R.anim.left_side);
                        ((MainActivity) getActivity()).startAnim(endDateText, View.VISIBLE, R.anim.left_side);
                        ((MainActivity) getActivity()).startAnim(buttonsLayout, View.GONE, R.anim.right_side);
                        button.setImageResource(R.drawable.mf_ikon_info_basic);
                    }
                };
                // Only closes the dialog and folds the row back to its texts, the same restoration
                // that follows a delete, but without sending any request.
                View.OnClickListener listener2 = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismissDialog();
                        ((MainActivity) getActivity()).startAnim(landText, View.VISIBLE, R.anim.left_side);
                        ((MainActivity) getActivity()).startAnim(plantText, View.VISIBLE, R.anim.left_side);
                        ((MainActivity) getActivity()).startAnim(startDateText, View.VISIBLE, R.anim.left_side);
                        ((MainActivity) getActivity()).startAnim(endDateText, View.VISIBLE, R.anim.left_side);
                        ((MainActivity) getActivity()).startAnim(buttonsLayout, View.GONE, R.anim.right_side);
                        button.setImageResource(R.drawable.mf_ikon_info_basic);
                    }
                };
                // listener1 carries the deletion and listener2 the cancel; which dialog button
                // gets which is up to PopUpDialog.
                alert.showDialog(m, "Biztos szeretnéd törölni ezt a permetezést?", "Nem", "Igen", 0, listener1, listener2);
            }
        });

        // The panel is added after the four texts and before the info button, which fixes the
        // left-to-right order of the row.
        linearLayout.addView(buttonsLayout);
        linearLayout.addView(button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel's visibility is the only record of whether this row is open, since no
                // field tracks it; each tap reads it to pick the direction of the swap.
                if (buttonsLayout.getVisibility() == View.GONE) {
                    ((MainActivity) getActivity()).startAnim(landText, View.GONE, R.anim.right_side);
                    ((MainActivity) getActivity()).startAnim(plantText, View.GONE, R.anim.right_side);
                    ((MainActivity) getActivity()).startAnim(startDateText, View.GONE, R.anim.right_side);
                    ((MainActivity) getActivity()).startAnim(endDateText, View.GONE, R.anim.right_side);
                    ((MainActivity) getActivity()).startAnim(buttonsLayout, View.VISIBLE, R.anim.left_side);
                    button.setImageResource(R.drawable.mf_ikon_info_over);
                } else {
                    ((MainActivity) getActivity()).startAnim(landText, View.VISIBLE, R.anim.left_side);
                    ((MainActivity) getActivity()).startAnim(plantText, View.VISIBLE, R.anim.left_side);
                    ((MainActivity) getActivity()).startAnim(startDateText, View.VISIBLE, R.anim.left_side);
                    ((MainActivity) getActivity()).startAnim(endDateText, View.VISIBLE, R.anim.left_side);
                    ((MainActivity) getActivity()).startAnim(buttonsLayout, View.GONE, R.anim.right_side);
                    button.setImageResource(R.drawable.mf_ikon_info_basic);
                }
            }
        });

        // The local row variable shadows the field, so this. is needed to add the row to the
        // fragment's container rather than to itself.
        this.linearLayout.addView(linearLayout);
    }

    /**
     * Makes a cell text whose width comes only from its weight (width 0): centred, upper-cased,
     * black, size 11 sp, with 3-pixel padding.
     */
    private TextView makeText(String name, float layoutWeight) {
        TextView text = new TextView(getActivity());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, layoutWeight);
        text.setLayoutParams(textParams);
        text.setText(name);
        text.setGravity(Gravity.CENTER);
        text.setPadding(3, 3, 3, 3);
        text.setAllCaps(true);
        text.setBackgroundResource(R.color.transparent);
        text.setTextColor(getActivity().getResources().getColor(R.color.black));
        text.setTextSize(11);
        return text;
    }


    /**
     * Loads lands off the UI thread and passes them to setLandData. The constructor turns the
     * progress bar on, and every path in handleResult turns it off while the activity is still
     * attached.
     */
    private class GetLandsTask extends AsyncTaskBase<List<LandData>> {
        public GetLandsTask(Activity activity) {
            super(activity);
            ((MainActivity) SprayingHistoryFragment.this.getActivity()).ProgressBar(true);
        }

        @Override
        public List<LandData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetLands();
        }

        @Override
        public void handleResult(List<LandData> landData) {
            try {
                // throwExceptions rethrows whatever doInBackground threw, so the catches below
                // sort out failures before landData is used.
                this.throwExceptions();
            } catch (MacrofarmExceptions e) {
                switch (e.GetExceptionCode()) {
                    // A login failure logs the user out through LoginManager and asks for a new
                    // login instead of showing an error text.
                    case User_cant_login:
                        LoginManager.GetInstance(SprayingHistoryFragment.this.getActivity()).Log(SprayingHistoryFragment.this.getActivity(), false, false);
                        // getActivity() returns null once the fragment is detached, which can
                        // happen while the request runs, so each UI call here is guarded.
                        if (SprayingHistoryFragment.this.getActivity() != null) {
                            ((MainActivity) SprayingHistoryFragment.this.getActivity()).showLoginDialog();
                            ((MainActivity) SprayingHistoryFragment.this.getActivity()).ProgressBar(false);
                        }
                        return;
                    default: {
                        if (SprayingHistoryFragment.this.getActivity() != null) {
                            ((MainActivity) SprayingHistoryFragment.this.getActivity()).errorText.setText(e.GetExceptionTextId());
                            ((MainActivity) SprayingHistoryFragment.this.getActivity()).ProgressBar(false);
                        }
                        return;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                if (SprayingHistoryFragment.this.getActivity() != null)
                    ((MainActivity) SprayingHistoryFragment.this.getActivity()).ProgressBar(false);
                if (e.getCause() != null)
                    e.getCause().printStackTrace();
                return;
            }

            // Reached only when no exception was rethrown.
            setLandData(landData);
            if (SprayingHistoryFragment.this.getActivity() != null) {
                ((MainActivity) SprayingHistoryFragment.this.getActivity()).ProgressBar(false);
            }

        }

    }

    /**
     * Copies the lands into the static MyLandFragment.LAND_LIST, then rebuilds each plant's harms
     * by matching HarmData.PlantId against the plant's Plantid within the same land. Example: a
     * plant with Plantid 7 in a land whose harms have PlantId 7, 3 and 7 ends up with two harms.
     * The work per land is plants times harms.
     */
    private void setLandData(List<LandData> landData) {
        // The new ArrayList keeps LAND_LIST's membership apart from the list the task returned,
        // but the LandData objects are shared and are edited below.
        MyLandFragment.LAND_LIST = new ArrayList<LandData>(landData);

        for (int i = 0; i < MyLandFragment.LAND_LIST.size(); i++) { // Végigiterál az összes lenden
            for (int p = 0; p < MyLandFragment.LAND_LIST.get(i).PlantsData.size(); p++) {// Végigiterál az összes növényen
                MyLandFragment.LAND_LIST.get(i).PlantsData.get(p).harms = new ArrayList<>();// Azért hogyha refresh-el akkor ne pakolja bele megint a harmsokat
                for (int j = 0; j < MyLandFragment.LAND_LIST.get(i).HarmData.size(); j++) { // Végigmegy az összes elérhető add_harm intten, hogy melyik harms az melyik plant alá kell tartozzon.
                    if (MyLandFragment.LAND_LIST.get(i).PlantsData.get(p).Plantid == MyLandFragment.LAND_LIST.get(i).HarmData.get(j).PlantId)
                        MyLandFragment.LAND_LIST.get(i).PlantsData.get(p).harms.add(MyLandFragment.LAND_LIST.get(i).HarmData.get(j));
                }
            }
        }
        return;
    }


    /**
     * Deletes one spraying by id in the background. Only a true result clears the rows and
     * downloads the lands again; a false result leaves the screen as it is.
     */
    private class DeleteSprayingTask extends AsyncTaskBase<Boolean> {
        private int id;

        public DeleteSprayingTask(int id) {
            // Takes the activity at construction, while the fragment is attached, and shows the
            // progress bar until handleResult ends.
            super(SprayingHistoryFragment.this.getActivity());
            this.id = id;
            ((MainActivity) SprayingHistoryFragment.this.getActivity()).ProgressBar(true);
        }

        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().DeleteSpraying(id);
        }

        @Override
        public void handleResult(Boolean aBoolean) {
            try {
                // Known service errors become a toast carrying their text; any other failure is
                // only printed.
                this.throwExceptions();
            } catch (MacrofarmExceptions e) {
                ((MainActivity) SprayingHistoryFragment.this.getActivity()).toastUp(SprayingHistoryFragment.this.getActivity().getString(e.GetExceptionTextId()));
                ((MainActivity) SprayingHistoryFragment.this.getActivity()).ProgressBar(false);
                return;

            } catch (Throwable e) {
                e.printStackTrace();
                if (e.getCause() != null)
                    e.getCause().printStackTrace();
                ((MainActivity) SprayingHistoryFragment.this.getActivity()).ProgressBar(false);
                return;
            }
            if (aBoolean) {
                ((MainActivity) SprayingHistoryFragment.this.getActivity()).ProgressBar(false);
                // Rows are cleared before the reload so the redrawn list does not stack on top of
                // the old one.
                linearLayout.removeAllViews();
                // Starts the same task with the same arguments as onViewCreated, so the refreshed
                // list arrives the same way the first one did.
                MacroTasks.GetLandsTask getLandsTask = new MacroTasks.GetLandsTask(m, SprayingHistoryFragment.this, m.getString(R.string.spraying_history_fragment));
                getLandsTask.execute();
            }
            ((MainActivity) SprayingHistoryFragment.this.getActivity()).ProgressBar(false);
        }
    }
}
