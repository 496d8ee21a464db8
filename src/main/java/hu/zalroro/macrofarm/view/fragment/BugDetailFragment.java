/*
 * Shows the detail page of one harm record fetched from the web service. onCreateView reads the
 * requested id from the arguments. onViewCreated binds the widgets, wires the two image arrows and
 * starts a background fetch, whose result setData writes into the views. The fetched record is
 * kept in harmsDataWS and the index of the shown image in clickMain, and both arrow listeners read
 * these two fields. The affected-plants list is sized to fit all its rows, and one inflated row
 * per agent is inserted into agentLinearLayout.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hu.zalroro.corelibrary.tasks.AsyncTaskBase;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacrofarmExceptions;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.model.data.Agent;
import hu.zalroro.macrofarm.model.data.HarmsDataWS;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.PlantsAdapter;

public class BugDetailFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Shared by every instance and overwritten for each row measured in
     * setListViewHeightBasedOnChildren, so after a call it holds the height of the last row
     * measured.
     */
    private static int itemHeight;
    /**
     * Record id sent to the web service, taken from the "id" argument in onCreateView and 0 when
     * that argument is absent.
     */
    private int id;
    private String mParam1;
    private String mParam2;
    private PlantsAdapter plantsAdapter;
    private HarmsDataWS harmsDataWS;
    private String[] plants;
    private String[] effects;
    private String[] protection;
    private ListView effectsListView;
    private ArrayAdapter<String> affectedPlantsListViewAdapter;
    private ArrayAdapter<String> effectsListViewAdapter;
    private TextView protectionTextView;
    private ImageView mainImageView;
    private ImageButton mainLeftImage;
    private ImageButton mainRightImage;
    /**
     * Index into harmsDataWS.images of the picture shown in mainImageView; setData resets it to 0
     * and the arrow listeners move it one step at a time.
     */
    private int clickMain=0;
    private TextView nameTextView;
    private TextView alterNameTextView;
    private TextView scientificTextView;
    private TextView symptomsTextView;
    private TextView spreadTextView;
    private TextView descriptionTextView;
    private ListView affectedPlantsListView;
    private LinearLayout agentLinearLayout;

    /**
     * Stores the two strings under ARG_PARAM1 and ARG_PARAM2, which onCreate reads back; it sets
     * no "id" argument, so a fragment made here requests record 0.
     */
    public static BugDetailFragment newInstance(String param1, String param2) {
        BugDetailFragment fragment = new BugDetailFragment();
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
        Bundle arguments = getArguments();
        if (arguments != null) {
            id=arguments.getInt("id",0); // 0 is default requested ID
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bug_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI must run first, because setOnClickListeners attaches to the buttons it finds and
        // the task's result is written into the views it binds.
        initUI(view);
        setOnClickListeners();
        new GetHarmsDataList(getActivity()).execute();
    }

    private void setOnClickListeners() {
        mainRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index moves forward first and the image loads only if it is still in range.
                // For example, with 3 images and index 1 the index becomes 2 and image 2 loads;
                // since 2 equals size-1, the right arrow is then disabled and given the drawable
                // that initUI pairs with the disabled state.
                clickMain++;
                if(clickMain<=harmsDataWS.images.size()-1){
                    if (harmsDataWS != null) {
                        mainLeftImage.setEnabled(true);
                        mainLeftImage.setImageResource(R.drawable.mf_left_arrow_button);
                        Glide.with(getActivity()).load(Uri.parse(harmsDataWS.images.get(clickMain))).centerCrop().dontAnimate().placeholder(R.drawable.placeholder).into(mainImageView);
                    }
                    if(clickMain==harmsDataWS.images.size()-1){
                        mainRightImage.setEnabled(false);
                        mainRightImage.setImageResource(R.drawable.mf_right_arrow2_button);
                    }
                }
            }
        });
        mainLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At index 0 nothing happens. Otherwise the index steps back, the right arrow is
                // re-enabled and the earlier image loads; for example, index 1 becomes 0, image 0
                // loads and the left arrow disables itself.
                if(clickMain!=0){
                    clickMain--;
                    mainRightImage.setEnabled(true);
                    mainRightImage.setImageResource(R.drawable.mf_right_arrow_button);
                    Glide.with(getActivity()).load(Uri.parse(harmsDataWS.images.get(clickMain))).centerCrop().dontAnimate().placeholder(R.drawable.placeholder).into(mainImageView);
                    if(clickMain==0){
                        mainLeftImage.setEnabled(false);
                        mainLeftImage.setImageResource(R.drawable.mf_left_arrow2_button);
                    }
                }
            }
        });
    }

    /**
     * Both arrows start disabled, since nothing can be paged until setData knows how many images
     * the record has.
     */
    private void initUI(View view) {
        nameTextView = view.findViewById(R.id.bug_detail_fragment_name_text_view);
        scientificTextView = view.findViewById(R.id.bug_detail_fragment_alter_scientific_name_text_view);
        alterNameTextView = view.findViewById(R.id.bug_detail_fragment_alter_name_text_view);
        mainImageView = view.findViewById(R.id.bug_detail_fragment_main_image_view);
        mainLeftImage = view.findViewById(R.id.bug_detail_fragment_left_image_button);
        mainRightImage = view.findViewById(R.id.bug_detail_fragment_right_image_button);
        affectedPlantsListView = view.findViewById(R.id.bug_detail_fragment_affected_plants_list_view);
        descriptionTextView = view.findViewById(R.id.bug_detail_fragment_description_text_view);
        symptomsTextView = view.findViewById(R.id.fragment_bug_detail_symptoms_text_view);
        spreadTextView = view.findViewById(R.id.fragment_bug_detail_spread_text_view);
        protectionTextView = view.findViewById(R.id.bug_detail_fragment_protection_text_view);

        // setting images arrows
        mainRightImage.setEnabled(false);
        mainRightImage.setImageResource(R.drawable.mf_right_arrow2_button);
        mainLeftImage.setEnabled(false);
        mainLeftImage.setImageResource(R.drawable.mf_left_arrow2_button);

        agentLinearLayout=view.findViewById(R.id.fragment_bug_detail_agent_linear_layout);
    }

    /**
     * Fixes the list's height to the sum of its rows so that all of them are laid out at once. For
     * example, 3 rows of 40px with a 2px divider give 120 + 2*2 = 124. A list with no adapter is
     * left unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int totalHeight = 0;
        View view = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing no recycled view makes the adapter build a fresh row, used here only to be
            // measured.
            view = listAdapter.getView(i, null, listView);
            // UNSPECIFIED lets each row report its natural height.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            itemHeight = view.getMeasuredHeight();
            totalHeight += itemHeight;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count - 1 of them.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * The constructor shows the progress bar. handleResult hides it again on every path while the
     * fragment is attached.
     */
    private class GetHarmsDataList extends AsyncTaskBase<HarmsDataWS> {
        public GetHarmsDataList(Activity activity) {
            super(activity);
            ((MainActivity) getActivity()).ProgressBar(true);
        }

        @Override
        public HarmsDataWS doInBackground() throws Throwable {
            // Runs off the main thread and requests the record for the id read in onCreateView.
            return WebserviceManager.GetInstance().GetHarmsDataList(id);
        }

        @Override
        public void handleResult(HarmsDataWS result) {
            try {
                // Errors raised by the background call surface here through throwExceptions.
                // MacrofarmExceptions carry a string resource shown as a toast; any other
                // throwable is only printed.
                throwExceptions();
            } catch (MacrofarmExceptions e) {
                // A fragment no longer attached has no activity to tell.
                if (getActivity() != null) {
                    // ***************** FORWARDING ERROR MESSAGE **********************
                    ((MainActivity) getActivity()).toastUp(getActivity().getString(e.GetExceptionTextId()));

                    // *************** Stopping progressbar if it's showing ********
                    ((MainActivity) getActivity()).ProgressBar(false);
                }
                return;
            } catch (Throwable e) {
                // The cause is printed as well, because a wrapped failure may hide its origin
                // inside it.
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).ProgressBar(false);
                }
                return;
            }
            // A fragment left before the answer came has no activity and no screen to fill.
            if (getActivity() == null) {
                return;
            }
            // Reached only after a successful call while the fragment is still attached, so the
            // views bound in initUI exist.
            setData(result);


            // *************** Stopping progressbar if it's showing ********
            if (getActivity() != null) {
                ((MainActivity) getActivity()).ProgressBar(false);
            }
        }

    }

    private void setData(HarmsDataWS result) {
        // Stored before the views are filled, because the arrow listeners read it to page through
        // the images.
        harmsDataWS = result;
        nameTextView.setText(result.name);
        scientificTextView.setText(result.scientific_name);
        alterNameTextView.setText(result.alternate_name);
        // From API 24 Html.fromHtml takes a mode flag; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionTextView.setText(Html.fromHtml(result.description,Html.FROM_HTML_MODE_COMPACT));
            symptomsTextView.setText(Html.fromHtml(result.symptoms,Html.FROM_HTML_MODE_COMPACT));
            spreadTextView.setText(Html.fromHtml(result.spread,Html.FROM_HTML_MODE_COMPACT));
            protectionTextView.setText(Html.fromHtml(result.protection,Html.FROM_HTML_MODE_COMPACT));
        } else {
            descriptionTextView.setText(Html.fromHtml(result.description));
            symptomsTextView.setText(Html.fromHtml(result.symptoms));
            spreadTextView.setText(Html.fromHtml(result.spread));
            protectionTextView.setText(Html.fromHtml(result.protection));
        }
        // With no images, the main image and both arrows stay as initUI left them. With one image
        // the first picture loads but both arrows stay disabled. With two or more, only the right
        // arrow is enabled.
        if(!result.images.isEmpty()){
            // A view made again over this fragment shows the first image, so the index starts
            // over with it.
            clickMain=0;
            Glide.with(getActivity()).load(Uri.parse(result.images.get(0))).centerCrop().dontAnimate().placeholder(R.drawable.placeholder).into(mainImageView);
            if(result.images.size()>1){
                mainRightImage.setEnabled(true);
                mainRightImage.setImageResource(R.drawable.mf_right_arrow_button);
                mainLeftImage.setEnabled(false);
                mainLeftImage.setImageResource(R.drawable.mf_left_arrow2_button);
            }

        }
        // The adapter must be set before the height is fixed, because
        // setListViewHeightBasedOnChildren measures the rows through the list's adapter.
        plantsAdapter = new PlantsAdapter(getActivity(), R.layout.item_plant_detail_list_view, result.species);
        affectedPlantsListView.setAdapter(plantsAdapter);
        setListViewHeightBasedOnChildren(affectedPlantsListView);
        for (int i=0;i< result.Agent.size();i++){
            addAgent(result.Agent.get(i),i);
        }

    }

    private void addAgent(Agent agent,int position) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.item_fragment_bug_detail_agent_linear_layout, null, false);
        TextView plantTextView=layout.findViewById(R.id.item_fragment_bug_detail_plant_text_view);
        TextView agentTextView = layout.findViewById(R.id.item_fragment_bug_detail_agent_text_view);
        TextView quiescenceTextView = layout.findViewById(R.id.item_fragment_bug_detail_agents_quiescence_text_view);
        plantTextView.setText(agent.name);
        agentTextView.setText(agent.agents);
        quiescenceTextView.setText(agent.agents_quiescence);
        // Inserting at position+1 keeps the layout's child at index 0 in front and adds agents in
        // list order: agent 0 goes to index 1, agent 1 to index 2, and so on.
        agentLinearLayout.addView(layout,position+1);
    }
}
