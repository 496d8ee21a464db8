/*
 * Builds a paged plant-protection screen from the lands held in MyLandFragment.LAND_LIST.
 * onCreateView merges the plants of every land into one list, plants, in which each plant records
 * the farm names it grows on; it also fills a land spinner and a plant spinner and starts a
 * phenology task with this fragment. setData turns a plant list into pages of five cards, each
 * showing harms with one randomly chosen matching ad, the plant's lands and up to two phenology
 * images. changePage swaps those pages from the arrow buttons, and openWebPage opens ad links. The
 * views bound by findViews and the page index mCurrentPage are shared by all three, so findViews
 * must run before setData or changePage.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.AdCount;
import hu.zalroro.macrofarm.model.data.AdData;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.PlantData;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Host activities must implement OnFragmentInteractionListener, as enforced in onAttach, and must
 * be a MainActivity, as cast in onCreateView.
 */
public class PlantProtectionFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    private MainActivity mainActivity;

    //region variables
    public List<PlantData> plants;

    private TextView mPageText;
    public ImageView mLeftArrow;
    public ImageView mRightArrow;
    /**
     * Zero-based index into the pages built by setData; the page label shows it plus one.
     */
    private int mCurrentPage = 0;
    private ScrollView mScrollView;
    public LinearLayout mContainerLayout;
    public Spinner mMyLandSpinner;
    public ArrayList<String> mLandSpinnerList;
    public ArrayList<String> mPlantSpinnerList;
    public Spinner mMyPlantSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
        mainActivity.ProgressBar(true);

        //region get lands
        List<LandData> lands = MyLandFragment.LAND_LIST;

        // With no lands there is nothing to list, so the progress bar is stopped, a toast is shown
        // and no view is returned.
        if (lands == null || lands.size() <= 0) {
            mainActivity.ProgressBar(false);
            mainActivity.toastUp("Először vegyen fel egy földet!");

            return null;
        } else {
            View view = inflater.inflate(R.layout.fragment_plant_protection, container, false);
            findViews(view);

            // Each spinner list starts with a catch-all entry, so the real lands and plants begin
            // at position 1.
            mLandSpinnerList = new ArrayList<>();
            mLandSpinnerList.add("Minden föld");
            mPlantSpinnerList = new ArrayList<>();
            mPlantSpinnerList.add("Minden növény");

            for (int i = 0; i < lands.size(); i++) {
                mLandSpinnerList.add(lands.get(i).Farmname);
                for (int j = 0; j < lands.get(i).PlantsData.size(); j++) {
                    // PlantData objects come from the static land list and live across fragment
                    // creations, so their lands list is reset on every plant here; without it,
                    // farm names would pile up on each visit, and the add on a later land's new
                    // plant would have no list to add to.
                    lands.get(i).PlantsData.get(j).lands = new ArrayList<>();
                    // Plant names are de-duplicated by string equality, so a plant on several
                    // lands appears once in the spinner.
                    if (!mPlantSpinnerList.contains(lands.get(i).PlantsData.get(j).Plantname)) {
                        mPlantSpinnerList.add(lands.get(i).PlantsData.get(j).Plantname);
                    }
                }
            }
            mMyPlantSpinner.setAdapter(new ArrayAdapter(getActivity(), R.layout.item_landspinner, mPlantSpinnerList));
            mMyLandSpinner.setAdapter(new ArrayAdapter(getActivity(), R.layout.item_landspinner, mLandSpinnerList));

            plants = new ArrayList<>();
            // Holds the Plantid of every plant already in plants, so the merge loop can tell a
            // known plant from a new one.
            List<Integer> plantIds = new ArrayList<>();

            // A copy, so the plants appended below from other lands stay out of the first land.
            plants = new ArrayList<>(lands.get(0).PlantsData);

            // The plants of the first land start the merged list, each tagged with that land's
            // farm name.
            for (int i = 0; i < plants.size(); i++) {
                plants.get(i).lands = new ArrayList<>();
                plants.get(i).lands.add(lands.get(0).Farmname);
                plantIds.add(plants.get(i).Plantid);
            }

            // merge the plants of the other lands, collecting the lands each plant grows on
            for (int i = 1; i < lands.size(); i++) {
                for (int j = 0; j < lands.get(i).PlantsData.size(); j++) {
                    // A known id only adds this land's farm name to the first plant in plants with
                    // that id; the PlantData from this land is not added. For example, a plant on
                    // lands A and B ends up once in plants with lands A and B.
                    if (plantIds.contains(lands.get(i).PlantsData.get(j).Plantid)) {
                        for (int k = 0; k < plants.size(); k++) {
                            if (plants.get(k).Plantid == lands.get(i).PlantsData.get(j).Plantid) {
                                plants.get(k).lands.add(lands.get(i).Farmname);
                                break;
                            }
                        }
                    } else {
                        // An unseen id adds this land's own PlantData object, tags it with the
                        // land, and records its id so later lands merge into it.
                        plants.add(lands.get(i).PlantsData.get(j));
                        lands.get(i).PlantsData.get(j).lands.add(lands.get(i).Farmname);
                        plantIds.add(lands.get(i).PlantsData.get(j).Plantid);
                    }
                }
            }

            new MacroTasks.GetActPhenologyTask(mainActivity, this).execute();

            return view;
        }
    }

    /**
     * Forwards the uri to the host listener; nothing happens while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Binds the view fields used by setData and changePage, and sets the land spinner's drop-down
     * width to the activity's width value.
     */
    public void findViews(View view) {
        mMyLandSpinner = view.findViewById(R.id.framgent_plant_protection_land_spinner);
        mMyPlantSpinner = view.findViewById(R.id.framgent_plant_protection_plant_spinner);
        mContainerLayout = view.findViewById(R.id.framgent_plant_protection_container);
        mLeftArrow = view.findViewById(R.id.bal);
        mMyLandSpinner.setDropDownWidth(mainActivity.width);
        mMyLandSpinner.setDropDownWidth(mainActivity.width);
        mPageText = view.findViewById(R.id.plant_protection_pagetext);
        mRightArrow = view.findViewById(R.id.jobb);

        mScrollView = view.findViewById(R.id.plant_prot_scroll);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener fails at once with a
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

    /**
     * Builds all pages up front, shows the first and wires the arrows to switch between the
     * prebuilt pages; it also overwrites the ads list of every harm of the shown plants and bumps
     * the stored display count of each chosen ad.
     */
    public void setData(List<PlantData> plantDataList) {
        mLeftArrow.setVisibility(View.VISIBLE);
        mRightArrow.setVisibility(View.VISIBLE);

        int pageNum;
        // Page count is the size divided by five, rounded up. For example, 12 plants give 12 / 5 +
        // 1 = 3 pages, while 10 plants give exactly 2.
        if (plantDataList.size() % 5 == 0) {
            pageNum = plantDataList.size() / 5;
        } else {
            pageNum = plantDataList.size() / 5 + 1;
        }

        int endLevel;
        // endLevel is the exclusive end index of the current page; it starts at five or at the
        // list size if that is smaller.
        if (plantDataList.size() < 5) {
            endLevel = plantDataList.size();
        } else {
            endLevel = 5;
        }

        final List<AdData> ads = mainActivity.adsList;

        int iNum = 0;
        final List<LinearLayout> layouts = new ArrayList<>();

        // Every call starts again at the first page, matching the page shown below.
        mCurrentPage = 0;

        for (int i = 0; i < pageNum; i++) {

            final LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);
            layout.setOrientation(LinearLayout.VERTICAL);

            // iNum runs across all pages; each page consumes plants up to endLevel, so with 12
            // plants the pages hold indices 0 to 4, 5 to 9 and 10 to 11.
            while (iNum < endLevel) {
                View v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.plantprotection_adapter_layout, null);

                LinearLayout bugsList = v.findViewById(R.id.plantprotection_adapter_buglist);
                LinearLayout landList = v.findViewById(R.id.plantprotection_adapter_land_list);
                ImageView fenology1Image = v.findViewById(R.id.plantprotection_adapter_fenology1image);
                ImageView fenology2Image = v.findViewById(R.id.plantprotection_adapter_fenology2image);
                TextView fenology1Text = v.findViewById(R.id.plantprotection_adapter_fenology1itext);
                TextView fenology2Text = v.findViewById(R.id.plantprotection_adapter_fenology2itext);
                LinearLayout fenology1Layout = v.findViewById(R.id.plantprotection_adapter_fenology1layout);
                LinearLayout fenology2Layout = v.findViewById(R.id.plantprotection_adapter_fenology2layout);

                TextView plantnameText = v.findViewById(R.id.plantprotection_adapter_plantname);
                plantnameText.setText(plantDataList.get(iNum).Plantname +"\n" + "(" +
                        plantDataList.get(iNum).Planttype + ")");

                for (int i2 = 0; i2 < plantDataList.get(iNum).harms.size(); i2++) {
                    plantDataList.get(iNum).harms.get(i2).ads = new ArrayList<>();
                    for (int i3 = 0; i3< ads.size(); i3++) {
                        // An ad matches a harm when its harm_id equals the harm's Harmid, or is 0,
                        // which matches every harm; in both cases its page_part_id must be 4 or
                        // 10.
                        if ((ads.get(i3).harm_id == plantDataList.get(iNum).harms.get(i2).Harmid || ads.get(i3).harm_id == 0) && (ads.get(i3).page_part_id == 4 || ads.get(i3).page_part_id == 10)) {
                            plantDataList.get(iNum).harms.get(i2).ads.add(ads.get(i3));
                        }
                    }
                    View vb = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_plantadapter_bugs, null);
                    ImageView mIcon = vb.findViewById(R.id.item_plantadapter_bugs_icon);
                    ImageView mAdIcon = vb.findViewById(R.id.item_plantadapter_bugs_ad);
                    TextView mAdText = vb.findViewById(R.id.item_plantadapter_ad_name);

                    if (plantDataList.get(iNum).harms.get(i2).ads.size() > 0) {
                        Random rnd = new Random();
                        // One ad is picked at random for this harm each time setData runs, so
                        // repeated calls can show different ads.
                        int adIndex = rnd.nextInt(plantDataList.get(iNum).harms.get(i2).ads.size());

                        // count the display of the chosen ad
                        AdData shownAd = plantDataList.get(iNum).harms.get(i2).ads.get(adIndex);
                        AdCount adCount = new AdCount();
                        // The shown ad's counter is found by matching both det_id to details_id
                        // and id; the entry is replaced by a new AdCount with the count plus one
                        // and the whole list is saved under "ads". An ad with no counter entry is
                        // shown but not counted.
                        for (int i4 = 0; i4 < mainActivity.adCounts.size(); i4++) {
                            if (mainActivity.adCounts.get(i4).det_id == shownAd.details_id && mainActivity.adCounts.get(i4).id == shownAd.id) {
                                adCount.id = mainActivity.adCounts.get(i4).id;
                                adCount.det_id = mainActivity.adCounts.get(i4).det_id;
                                adCount.count = mainActivity.adCounts.get(i4).count + 1;
                                mainActivity.adCounts.set(i4, adCount);
                                mainActivity.setList("ads", mainActivity.adCounts);
                                break;
                            }
                        }

                        // An ad with an image gets that image loaded into the icon; an ad whose
                        // image_url is empty shows its name as text instead, with the icon hidden.
                        if (!plantDataList.get(iNum).harms.get(i2).ads.get(adIndex).image_url.equals("")) {
                            Glide.with(getActivity())
                                    .load(Uri.parse(plantDataList.get(iNum).harms.get(i2).ads.get(adIndex).image_url)).dontAnimate().fitCenter()
                                    .placeholder(R.drawable.placeholder)
                                    .into(mAdIcon);
                        } else {
                            mAdIcon.setVisibility(View.GONE);
                            mAdText.setText(plantDataList.get(iNum).harms.get(i2).ads.get(adIndex).name);
                            mAdText.setVisibility(View.VISIBLE);

                        }

                        String adUrl;
                        if (plantDataList.get(iNum).harms.get(i2).ads.get(adIndex).url.startsWith("http")) {
                            adUrl = plantDataList.get(iNum).harms.get(i2).ads.get(adIndex).url;
                        } else {
                            adUrl = "http://" + plantDataList.get(iNum).harms.get(i2).ads.get(adIndex).url;
                        }

                        // Copied into a final local because the click listener below captures it.
                        final String finalAdUrl = adUrl;
                        mAdIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openWebPage(getActivity(), finalAdUrl);

                            }
                        });
                    }

                    TextView bTev = vb.findViewById(R.id.item_plantadapter_bugs_name);
                    // A Harmtype of 1 gets a distinct icon; every other type keeps the layout's
                    // default icon.
                    if (plantDataList.get(iNum).harms.get(i2).Harmtype == 1 ) {
                        mIcon.setImageResource(R.drawable.mf_ikon_morbific4);
                    }
                    // iNum and i2 keep changing after this card is built, so their current values
                    // are captured for the click listener.
                    final int plantIndex = iNum;
                    final int harmIndex = i2;
                    bTev.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup receives the harm's name and id joined by a slash.
                            mainActivity.showDetailsInPopUp(mainActivity.mRes.getColor(R.color.red_text_color), plantDataList.get(plantIndex).harms.get(harmIndex).HarmName+"/"+plantDataList.get(plantIndex).harms.get(harmIndex).Harmid);
                        }
                    });
                    bTev.setText(plantDataList.get(iNum).harms.get(i2).HarmName);
                    bugsList.addView(vb);

                }
                // One row is added per farm name gathered for this plant in onCreateView.
                for (int i2 = 0; i2 < plantDataList.get(iNum).lands.size(); i2++) {
                    View vl = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_plantadapter_lands, null);
                    TextView landText = vl.findViewById(R.id.item_plantadapter_lands_landname);
                    landText.setText(plantDataList.get(iNum).lands.get(i2));
                    landList.addView(vl);
                }

                // Both phenology images are shown only when there are at least two entries and the
                // first two are different objects (compared by reference); if their names turn out
                // equal, the second block is hidden after all.
                if (plantDataList.get(iNum).fenology != null && plantDataList.get(iNum).fenology.size() > 1 && plantDataList.get(iNum).fenology.get(0) != plantDataList.get(iNum).fenology.get(1)) {
                    Glide.with(getActivity())
                            .load(Uri.parse(plantDataList.get(iNum).fenology.get(0).url)).dontAnimate().centerCrop()
                            .placeholder(R.drawable.placeholder)
                            .into(fenology1Image);
                    Glide.with(getActivity())
                            .load(Uri.parse(plantDataList.get(iNum).fenology.get(1).url)).dontAnimate().centerCrop()
                            .placeholder(R.drawable.placeholder)
                            .into(fenology2Image);
                    fenology1Text.setText(plantDataList.get(iNum).fenology.get(0).name);
                    fenology2Text.setText(plantDataList.get(iNum).fenology.get(1).name);
                    if (fenology2Text.getText().toString().equals(fenology1Text.getText().toString())) {
                        fenology2Layout.setVisibility(View.GONE);
                    }

                } else if (plantDataList.get(iNum).fenology != null && plantDataList.get(iNum).fenology.size() != 0 ) {
                    Glide.with(getActivity())
                            .load(Uri.parse(plantDataList.get(iNum).fenology.get(0).url)).dontAnimate()
                            .placeholder(R.drawable.placeholder)
                            .into(fenology1Image);
                    fenology1Text.setText(plantDataList.get(iNum).fenology.get(0).name);

                    fenology2Layout.setVisibility(View.GONE);
                } else {
                    fenology2Layout.setVisibility(View.GONE);
                    fenology1Layout.setVisibility(View.GONE);
                }

                layout.addView(v);

                // Adds a spacer under each card, as tall as the activity's action bar height in
                // pixels.
                final LinearLayout line = new LinearLayout(getActivity());
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainActivity.mActionBarHeightAsPixel);
                line.setLayoutParams(layoutParams);
                line.setBackgroundResource(R.color.background);
                layout.addView(line);

                iNum++;
            }
            layouts.add(layout);

            // Advances the page end by five and clamps it to the list size, so the last page can
            // be short.
            endLevel += 5;
            if (endLevel > plantDataList.size()) {
                endLevel = plantDataList.size();
            }
        }

            // Any page shown by an earlier call is removed before the first page is added.
            mContainerLayout.removeAllViews();
            mContainerLayout.addView(layouts.get(0));

            // The first page has nothing before it, so the left arrow is hidden.
            mLeftArrow.setVisibility(View.INVISIBLE);

            // With 5 plants or fewer there is only one page, so the right arrow is hidden from
            // the start.
            if (plantDataList.size() <= 5) {
                mRightArrow.setVisibility(View.INVISIBLE);
            }

            mPageText.setText("1");

            mRightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changePage(layouts, true);
                }
            });

            mLeftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changePage(layouts, false);
                }
            });
    }

    /**
     * Moves one page forward when isNext is true, otherwise one page back; the guard ignores a
     * move past either end, so a tap on a boundary page leaves everything as it is.
     */
    public void changePage(List<LinearLayout> layouts, Boolean isNext) {
        if ((isNext && mCurrentPage != layouts.size() - 1) || (!isNext && mCurrentPage != 0)) {

            mContainerLayout.removeAllViews();

            if (!isNext) {
                mCurrentPage -= 1;
            } else {
                mCurrentPage += 1;
            }

            // Arrow visibility follows the new index: with 3 pages, going next from page 0 to 1
            // shows the left arrow, and going from 1 to 2 hides the right arrow; going back
            // reverses this.
            if(isNext) {
                if (mCurrentPage > 0) {
                    mLeftArrow.setVisibility(View.VISIBLE);
                }
                if (mCurrentPage == layouts.size() - 1) {
                    mRightArrow.setVisibility(View.INVISIBLE);
                }
            } else {
                if(mCurrentPage == 0){
                    mLeftArrow.setVisibility(View.INVISIBLE);
                }
                if (mCurrentPage < layouts.size() - 1) {
                    mRightArrow.setVisibility(View.VISIBLE);
                }
            }

            mContainerLayout.addView(layouts.get(mCurrentPage));

            mPageText.setText(String.valueOf(mCurrentPage + 1));

            // Scrolls to the bottom of the plant spinner, so a new page is seen from its first
            // card rather than at the old scroll position.
            mScrollView.scrollTo(0, mMyPlantSpinner.getBottom());
        }
    }

    /**
     * Opens url in any app that handles a view intent; a url that URLUtil does not accept is not
     * opened and only a toast is shown.
     */
    public void openWebPage(Context context, String url) {
        try {
            if (!URLUtil.isValidUrl(url)) {
                mainActivity.toastUp("Hiányzó elérési út!");
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
         } catch (ActivityNotFoundException e) {
            mainActivity.toastUp("A link nem nyitható meg " + e.getMessage());
        }
    }
}
