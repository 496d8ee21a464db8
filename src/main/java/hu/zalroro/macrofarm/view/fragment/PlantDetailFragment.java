/*
 * Shows the details of one plant, whose integer "id" comes from the fragment arguments.
 * onCreateView builds the view, then starts GetPlantData, which fetches the plant from
 * WebserviceManager in the background. When the result arrives, setData fills the texts, wires two
 * image pagers and lists the plant's harms. Each harm row opens a BugDetailFragment. The pagers
 * share state with their arrow buttons through the indexes click and clickMain. The arrows start
 * disabled in initUI and are enabled only when setData finds more than one image.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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
import hu.zalroro.macrofarm.model.data.Harms;
import hu.zalroro.macrofarm.model.data.PlantDetailData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.PlantDetailListAdapter;

import java.util.ArrayList;

/**
 * The host must be a MainActivity: both the view code and the background task cast getActivity()
 * to it.
 */
public class PlantDetailFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private TextView nameTextView , descriptionTextView;
    private TextView alterNameTextView , fenologiaNoTextView, fenologiaDescriptionTextView;
    private ImageView mainImageView , fenologiaImageView;
    private ImageButton mainLeftImage, mainRightImage;
    private ImageButton fenologiaLeftImage, fenologiaRightImage;
    private MainActivity mainActivity;
    private ListView bugsListView;
    /**
     * Static, so all instances share it; after setListViewHeightBasedOnChildren runs it holds the
     * measured height of the last row.
     */
    private static int itemHeight;
    private PlantDetailData plantDetailData;
    private PlantDetailListAdapter plantDetailListAdapter;
    /**
     * Stays 0 when there are no arguments; this value is passed to getPlantData.
     */
    private int id;
    /**
     * click indexes phenomonImages and clickMain indexes images. setData sets both to 0, which
     * matches the first image it shows, also when the view is built again on the way back.
     */
    private int click = 0;
    private int clickMain = 0;
    private EditText editText;

    public PlantDetailFragment() {
    }

    /**
     * Stores the two strings under ARG_PARAM1 and ARG_PARAM2 in the arguments; onCreateView reads
     * "id" from that same bundle.
     */
    public static PlantDetailFragment newInstance(String param1, String param2) {
        PlantDetailFragment fragment = new PlantDetailFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plant_detail, container, false);
            // The id must be known before GetPlantData starts below, because doInBackground reads
            // the field.
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                id = bundle.getInt("id", 0);
            }
            mainActivity = (MainActivity)getActivity();
            initUI(view);
        // Started on every view creation, so returning to this fragment fetches the plant again
        // and setData resets both pagers.
        new GetPlantData(getActivity()).execute();
        return view;
    }

    private void initUI(View view) {
        // Tapping the outer layout hides the soft keyboard through MainActivity.
        LinearLayout linear = view.findViewById(R.id.lin);
        linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).hideKeyboard(view);
            }
        });
        descriptionTextView = view.findViewById(R.id.plant_detail_fragment_description_text_view);
        mainImageView = view.findViewById(R.id.plant_detail_fragment_main_image_view);
        fenologiaImageView = view.findViewById(R.id.plant_detail_fragment_fenologia_image_view);
        bugsListView = view.findViewById(R.id.plant_detail_fragment_list_view);
        mainLeftImage = view.findViewById(R.id.plant_detail_fragment_main_left_image_view);
        mainRightImage = view.findViewById(R.id.plant_detail_fragment_main_right_image_view);
        // Every arrow starts disabled with its "2" drawable; the code sets that drawable whenever
        // it disables a button and the plain one whenever it enables one.
        mainLeftImage.setEnabled(false);
        mainLeftImage.setImageResource(R.drawable.mf_left_arrow2_button);
        mainRightImage.setEnabled(false);
        mainRightImage.setImageResource(R.drawable.mf_right_arrow2_button);
        fenologiaLeftImage = view.findViewById(R.id.plant_detail_fragment_fenologia_left_image_view);
        fenologiaRightImage = view.findViewById(R.id.plant_detail_fragment_fenologia_right_image_view);
        fenologiaLeftImage.setEnabled(false);
        fenologiaLeftImage.setImageResource(R.drawable.mf_left_arrow2_button);
        fenologiaRightImage.setEnabled(false);
        fenologiaRightImage.setImageResource(R.drawable.mf_right_arrow2_button);
        nameTextView = view.findViewById(R.id.plant_detail_fragment_name_text_view);
        alterNameTextView = view.findViewById(R.id.plant_detail_fragment_latin_name_text_view);
        fenologiaNoTextView = view.findViewById(R.id.plant_detail_fragment_fenologia_no_text_view);
        fenologiaDescriptionTextView = view.findViewById(R.id.plant_detail_fragment_fenologia_description_text_view);
    }
    /**
     * Called from setData, so the arrows only get click handlers once plantDetailData is set.
     */
    private void setOnClickListeners() {
        fenologiaRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is raised before the bounds check; with 3 images and click at 1, it
                // becomes 2, shows the third image and disables the right arrow because 2 equals
                // size - 1.
                click++;
                if (click <= plantDetailData.phenomonImages.size() - 1) {
                    if(plantDetailData!=null) {
                        fenologiaLeftImage.setEnabled(true);
                        fenologiaLeftImage.setImageResource(R.drawable.mf_left_arrow_button);
                        // Shows the image's list_order number and name beside the picture, using
                        // the same fields setData uses for the first image.
                        fenologiaNoTextView.setText("" + plantDetailData.phenomonImages.get(click).list_order);
                        fenologiaDescriptionTextView.setText("" + plantDetailData.phenomonImages.get(click).name);
                        Glide.with(getActivity()).load(Uri.parse(plantDetailData.phenomonImages.get(click).url)).centerCrop().dontAnimate().placeholder(R.drawable.placeholder).into(fenologiaImageView);
                    }
                    if (click == plantDetailData.phenomonImages.size() - 1) {
                        fenologiaRightImage.setEnabled(false);
                        fenologiaRightImage.setImageResource(R.drawable.mf_right_arrow2_button);
                    }
                }
            }
        });
        fenologiaLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing at index 0. Otherwise it steps back, turns the right arrow back on,
                // and disables the left arrow once the first image is reached.
                if (click != 0) {
                    click--;
                    fenologiaNoTextView.setText("" + plantDetailData.phenomonImages.get(click).list_order);
                    fenologiaDescriptionTextView.setText("" + plantDetailData.phenomonImages.get(click).name);
                    fenologiaRightImage.setEnabled(true);
                    fenologiaRightImage.setImageResource(R.drawable.mf_right_arrow_button);
                    Glide.with(getActivity()).load(Uri.parse(plantDetailData.phenomonImages.get(click).url)).centerCrop().dontAnimate().placeholder(R.drawable.placeholder).into(fenologiaImageView);
                    if (click == 0) {
                        fenologiaLeftImage.setEnabled(false);
                        fenologiaLeftImage.setImageResource(R.drawable.mf_left_arrow2_button);
                    }
                }
            }
        });
        mainRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickMain++;
                // Works like the phenology right arrow, but images holds plain URL strings, so no
                // number or name text is shown.
                if (clickMain <= plantDetailData.images.size() - 1) {
                    if(plantDetailData!=null) {
                        mainLeftImage.setEnabled(true);
                        mainLeftImage.setImageResource(R.drawable.mf_left_arrow_button);
                        Glide.with(getActivity()).load(Uri.parse(plantDetailData.images.get(clickMain))).centerCrop().dontAnimate().placeholder(R.drawable.placeholder).into(mainImageView);
                    }
                    if (clickMain == plantDetailData.images.size() - 1) {
                        mainRightImage.setEnabled(false);
                        mainRightImage.setImageResource(R.drawable.mf_right_arrow2_button);
                    }
                }
            }
        });
        mainLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the phenology left arrow for the main images; clickMain never goes
                // below 0.
                if (clickMain != 0) {
                    clickMain--;
                    mainRightImage.setEnabled(true);
                    mainRightImage.setImageResource(R.drawable.mf_right_arrow_button);
                    Glide.with(getActivity()).load(Uri.parse(plantDetailData.images.get(clickMain))).centerCrop().dontAnimate().placeholder(R.drawable.placeholder).into(mainImageView);
                    if (clickMain == 0) {
                        mainLeftImage.setEnabled(false);
                        mainLeftImage.setImageResource(R.drawable.mf_left_arrow2_button);
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Sizes the list to the summed height of its rows so it can sit inside a scrolling parent.
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;

        // Each row is made by the adapter with no view to reuse and measured unconstrained, so its
        // height is its natural content height.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View view = listAdapter.getView(i, null, listView);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            itemHeight = view.getMeasuredHeight();
            totalHeight += itemHeight;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers fall only between rows; for example, 3 rows of 50 px with a 2 px divider give
        // 150 + 2 × 2 = 154 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Runs on the UI thread from handleResult, only after the fetch succeeded.
     */
    private void setData(PlantDetailData plantDetailData) {
        setOnClickListeners();
        this.plantDetailData = plantDetailData;
        click = 0;
        clickMain = 0;
        nameTextView.setText(""+plantDetailData.name);
        // With no phenology images, the phenology texts and image keep their layout defaults and
        // both arrows stay disabled.
        if(!plantDetailData.phenomonImages.isEmpty()){
            fenologiaDescriptionTextView.setText(""+plantDetailData.phenomonImages.get(0).name);
            fenologiaNoTextView.setText(""+plantDetailData.phenomonImages.get(0).list_order);
            Glide.with(getActivity()).load(Uri.parse(plantDetailData.phenomonImages.get(0).url)).centerCrop().dontAnimate().placeholder(R.drawable.placeholder).into(fenologiaImageView);
            // The right arrow is enabled only when there is a second image to move to; the left
            // arrow is first enabled by the right-arrow handler.
            if(plantDetailData.phenomonImages.size()>1) {
                fenologiaRightImage.setEnabled(true);
                fenologiaRightImage.setImageResource(R.drawable.mf_right_arrow_button);
            }
        }
        if(!plantDetailData.images.isEmpty()){
            Glide.with(getActivity()).load(Uri.parse(plantDetailData.images.get(0))).centerCrop().dontAnimate().placeholder(R.drawable.placeholder).into(mainImageView);
            if(plantDetailData.images.size()>1) {
                mainRightImage.setEnabled(true);
                mainRightImage.setImageResource(R.drawable.mf_right_arrow_button);
            }
        }

        alterNameTextView.setText(""+plantDetailData.alternate_name);
        // Description is rendered as HTML; when it is null the text view is left as it was.
        if(plantDetailData.description!=null){
            descriptionTextView.setText(Html.fromHtml(plantDetailData.description));
        }

        // The harms are copied into a new ArrayList, which is the list the adapter receives.
        ArrayList<Harms> harms = new ArrayList<>();
        for (int i = 0; i < plantDetailData.harms.size(); i++) {
            harms.add(plantDetailData.harms.get(i));
        }
        plantDetailListAdapter = new PlantDetailListAdapter(getContext(), R.layout.item_plant_detail_list_view, harms);
        bugsListView.setAdapter(plantDetailListAdapter);
        // Must run after setAdapter, since the measurement reads the adapter just set.
        setListViewHeightBasedOnChildren(bugsListView);
        // Opens the harm's detail by passing its id under "id" to MainActivity.changeFragment,
        // tagged with the bug_detail_fragment string.
        bugsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Harms harm = plantDetailListAdapter.getItem(position);
                Bundle bundle = new Bundle();
                bundle.putInt("id", harm.id);
                BugDetailFragment bugDetailFragment = new BugDetailFragment();
                ((MainActivity)getActivity()).changeFragment(bugDetailFragment, bundle, getString(R.string.bug_detail_fragment));
            }
        });
    }
    /**
     * The constructor shows the progress bar, and every path in handleResult hides it again.
     */
    private class GetPlantData extends AsyncTaskBase<PlantDetailData> {
        public GetPlantData(Activity activity) {
            super(activity);
            ((MainActivity)getActivity()).ProgressBar(true);
        }

        @Override
        public PlantDetailData doInBackground() throws Throwable {
            // Runs off the UI thread and reads the fragment's id field set in onCreateView.
            return WebserviceManager.GetInstance().getPlantData(id);
        }

        @Override
        public void handleResult(PlantDetailData plantDetailData) {
            // throwExceptions is called first so that a failure is handled before any data is
            // used. A MacrofarmExceptions shows a toast with its text resource, and any other
            // Throwable prints its trace and cause. Either way setData is skipped, and the screen
            // keeps the state initUI left, with all arrows disabled.
            try {
                throwExceptions();
            } catch (MacrofarmExceptions mfe) {
                ((MainActivity)getActivity()).toastUp(getActivity().getString(mfe.GetExceptionTextId()));
                ((MainActivity)getActivity()).ProgressBar(false);
                return;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                if (throwable.getCause() != null) {
                    throwable.getCause().printStackTrace();
                }
                ((MainActivity)getActivity()).ProgressBar(false);
                return;
            }
            // Reached only when throwExceptions returned normally.
            setData(plantDetailData);
            ((MainActivity)getActivity()).ProgressBar(false);
        }
    }
}
