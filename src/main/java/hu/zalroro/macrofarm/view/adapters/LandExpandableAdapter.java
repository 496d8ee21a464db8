/*
 * Feeds an ExpandableListView with the user's lands. Each group is one LandData, and its children
 * are that land's PlantsData entries. getGroupView builds the whole land card: the map image
 * through Glide, the farm, region, coordinate and size texts, an inline plant list whose harm
 * icons come from getBugImage, and an optional ad banner. mAds is filled once in the constructor
 * with one flag per land, decides which cards may carry an ad, and is cleared when the user
 * dismisses one. Clicks go through MainActivity.changeFragment to the detail or edit fragments,
 * while ad display reads and updates MainActivity's adsList and adCounts.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.data.AdCount;
import hu.zalroro.macrofarm.model.data.AdData;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.MyLandDetailFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandEditFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LandExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * One flag per land, indexed by groupPosition in getGroupView, so every group position must
     * have an entry here.
     */
    private List<Boolean> mAds = new ArrayList<>();
    private Context mContext;
    /**
     * Held by reference, not copied; every lookup in the adapter goes through this list by
     * groupPosition.
     */
    private List<LandData> mComplexListOrig;
    /**
     * Supplies the hosting Activity (cast to MainActivity), string resources and the Glide context
     * for every bind.
     */
    private MyLandFragment mFragment;

    public LandExpandableAdapter(Context context, MyLandFragment fragment, List<LandData> complexListOrig) {
        mContext = context;
        mFragment = fragment;
        mComplexListOrig = complexListOrig;

        // true marks groups that may show an ad
        for(int i = 0 ; i < mComplexListOrig.size() ; i ++){
            // Example: with 3 lands the flags are false, true, false; with a single land that land
            // gets true, so a lone card can still carry an ad.
            if(i%2==0 && mComplexListOrig.size() != 1){
                mAds.add(false);
            }
            else {
                mAds.add(true);
            }
        }
    }

    public Object getChild(int groupPosition, int childPosition) {
        // A plant named "Wheat" of type "winter" becomes "Wheat\n (winter)"; the inline rows in
        // getGroupView use this same text.
        return mComplexListOrig.get(groupPosition).PlantsData.get(childPosition).Plantname +"\n ("+mComplexListOrig.get(groupPosition).PlantsData.get(childPosition).Planttype+ ")";
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Picks the harm icon drawable for one plant row, combining the highest first icon index among
     * its harms with that harm's Harmtype.
     */
    public Integer getBugImage(int groupPosition, int childPosition) {

        Integer iconIndex = -1;
        int htype = 1;
        // Keeps the largest first index seen, and htype follows the harm that set it.
        for(int p = 0 ; p < mComplexListOrig.get(groupPosition).PlantsData.get(childPosition).harms.size();p++){
            // Only the first harmIconIndex entry of each harm is compared, and because the test is
            // strict, a tie keeps the earlier harm; e.g. first indexes 2 (Harmtype 2) then 3
            // (Harmtype 1) give iconIndex 3 and htype 1, so morbific3.
            if(mComplexListOrig.get(groupPosition).PlantsData.get(childPosition).harms.get(p).harmIconIndex.size() >0  && mComplexListOrig.get(groupPosition).PlantsData.get(childPosition).harms.get(p).harmIconIndex.get(0)>iconIndex) {
                iconIndex = mComplexListOrig.get(groupPosition).PlantsData.get(childPosition).harms.get(p).harmIconIndex.get(0);
                htype = mComplexListOrig.get(groupPosition).PlantsData.get(childPosition).harms.get(p).Harmtype;
            }
        }
        // With no usable index, iconIndex becomes 1 and htype stays 1, so the plant shows the
        // level-1 morbific icon.
        if(iconIndex == -1){
            iconIndex = 1;
        }

        // Index 0 shows the protected icon whatever the Harmtype.
        if(iconIndex == 0){
            return R.drawable.mf_ikon_protected;
        }
        else if (iconIndex == 1 ){
            // Harmtype 1 selects the morbific icon set; any other Harmtype selects the pest set.
            if(htype == 1){
                return R.drawable.mf_ikon_morbific1;
            }
            else{
                return R.drawable.mf_ikon_pest1;
            }}
        else if (iconIndex == 2 ){
            if(htype == 1){
                return R.drawable.mf_ikon_morbific2;
            }
            else{
                return R.drawable.mf_ikon_pest2;
            }}
        else if (iconIndex == 3 ){
            if(htype == 1){
                return R.drawable.mf_ikon_morbific3;
            }
            else{
                return R.drawable.mf_ikon_pest3;
            }}
        else{
            // Any index of 4 or above lands here and uses the level-4 icons.
            if(htype == 1){
                return R.drawable.mf_ikon_morbific4;
            }
            else{
                return R.drawable.mf_ikon_pest4;
            }}
    }

    /**
     * Renders a child row from item_plants but sets only its text; the row's pest icon is left as
     * inflated.
     */
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final String child = (String) getChild(groupPosition,childPosition);

        // Reuses a recycled row when one is given and inflates without a parent only when none is.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_plants, null);
        }
        // The row background is set again on every bind, reused rows included.
        convertView.setBackgroundResource(R.color.btnColor);
        TextView txtListChild = convertView.findViewById(R.id.item_landexpandable_plants_text);


        txtListChild.setText(child);
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return mComplexListOrig.get(groupPosition).PlantsData.size();
    }

    public Object getGroup(int groupPosition) {
        return mComplexListOrig.get(groupPosition);
    }

    public int getGroupCount() {
        return mComplexListOrig.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_land_header, null);
        }

        // Because header views are recycled, every visibility and listener below is set again on
        // each bind, so one land's state does not carry over to another.
        ImageView mEdit = convertView.findViewById(R.id.item_land_header_edit);
        ImageView mDelete = convertView.findViewById(R.id.item_land_header_delete);

        // Hides the edit icon for users that LoginManager reports as not logged in.
        if(!LoginManager.GetInstance(mFragment.getActivity()).IsLogged(mFragment.getActivity())){
            mEdit.setVisibility(View.INVISIBLE);
        }

        // Opens MyLandDetailFragment with the same bundle as a tap on the card content.
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("id", mComplexListOrig.get(groupPosition).Landid);
                bundle.putString("plantName", MyLandFragment.SELECTED_PLANT);
                bundle.putInt("spinnerItem", MyLandFragment.DAY_SPINNER_ITEM);
                // An empty focus means no particular plant; the pest icon click below puts a plant
                // name here.
                bundle.putString("focus", "");

                ((MainActivity)mFragment.getActivity()).changeFragment(new MyLandDetailFragment(), bundle, mFragment.getString(R.string.my_land_detail_fragment));
            }
        });

        ImageView mapImage = convertView.findViewById(R.id.item_land_header_mapimage);

        // Loads the land's url into the map image, showing placeholder_land until it arrives.
        Glide.with(mFragment.getActivity())
                .load(mComplexListOrig.get(groupPosition).url)
                .centerCrop()
                .dontAnimate()
                .placeholder(R.drawable.placeholder_land)
                .into(mapImage);

        TextView city = convertView.findViewById(R.id.item_land_header_city);
        TextView jaras = convertView.findViewById(R.id.item_land_header_jaras);
        TextView coordinates = convertView.findViewById(R.id.item_land_header_coordinates);
        TextView area = convertView.findViewById(R.id.item_land_header_area);

        LinearLayout layout = convertView.findViewById(R.id.item_land_header_content);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("id", mComplexListOrig.get(groupPosition).Landid);
                bundle.putString("plantName", MyLandFragment.SELECTED_PLANT);
                bundle.putInt("spinnerItem", MyLandFragment.DAY_SPINNER_ITEM);
                bundle.putString("focus", "");

                ((MainActivity)mFragment.getActivity()).changeFragment(new MyLandDetailFragment(), bundle, mFragment.getString(R.string.my_land_detail_fragment));
            }
        });

        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Edit passes only the land id, unlike the detail navigations.
                bundle.putInt("id", mComplexListOrig.get(groupPosition).Landid);

                ((MainActivity)mFragment.getActivity()).changeFragment(new MyLandEditFragment(), bundle, mFragment.getString(R.string.my_land_edit_fragment));
            }
        });

        city.setText(mComplexListOrig.get(groupPosition).Farmname);
        // Adds the " járás" suffix to Regionname, puts Lat and Lon on separate lines and adds "
        // HA" after Size.
        jaras.setText(mComplexListOrig.get(groupPosition).Regionname +" járás");
        coordinates.setText(mComplexListOrig.get(groupPosition).Lat +"\n"+mComplexListOrig.get(groupPosition).Lon);
        area.setText(mComplexListOrig.get(groupPosition).Size +" HA");

        LinearLayout mPlantsLayout = convertView.findViewById(R.id.item_land_header_plants_layout);
        FrameLayout mPlantsFrameLayout = convertView.findViewById(R.id.item_land_header_plants_frame);
        // The plant list starts collapsed on every bind, and mPlants toggles it.
        mPlantsLayout.setVisibility(View.GONE);
        final TextView mPlants = convertView.findViewById(R.id.item_land_header_plants);
        mPlants.setSelected(false);

        final ImageView mAdImage = convertView.findViewById(R.id.item_land_header_ad);
        final FrameLayout mAdLayout = convertView.findViewById(R.id.item_land_header_ad_layout);
        Button mAdCancelButton = convertView.findViewById(R.id.item_land_header_ad_cancel);
        // The ad starts hidden and is shown only when the checks below pass.
        mAdLayout.setVisibility(View.GONE);

        mAdCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdLayout.setVisibility(View.GONE);
                // Clearing the flag keeps this card's ad hidden on later binds for as long as this
                // adapter lives.
                mAds.set(groupPosition, false);
            }
        });

        final List<AdData> adList = new ArrayList<>();
        //Hirdetés beillesztése
        if((groupPosition % 2 != 0 || mComplexListOrig.size() == 1) && mAds.get(groupPosition)){
            if(((MainActivity)mFragment.getActivity()).adsList != null && ((MainActivity)mFragment.getActivity()).adsList.size() > 0 ) {
                // Shown as soon as adsList is non-empty, and hidden again below if no ad
                // qualifies.
                mAdLayout.setVisibility(View.VISIBLE);

                for(int a = 0 ; a < ((MainActivity)mFragment.getActivity()).adsList.size() ; a ++){
                    // Only ads tagged for this fragment or "" (every screen, as setAds tags them),
                    // with page_part_id 3 or 0, qualify.
                    if(((((MainActivity)mFragment.getActivity()).adsList.get(a).fragment_tag.equals(mFragment.getActivity().getString(R.string.my_land_fragment))) || (((MainActivity)mFragment.getActivity()).adsList.get(a).fragment_tag.equals(""))) && ((((MainActivity)mFragment.getActivity()).adsList.get(a).page_part_id == 3) || (((MainActivity)mFragment.getActivity()).adsList.get(a).page_part_id == 0))){
                        adList.add(((MainActivity)mFragment.getActivity()).adsList.get(a));
                    }
                }

                if(adList.size() > 0) {
                    // A random qualifying ad is drawn on every bind, so scrolling a card back into
                    // view can show a different ad and count it again.
                    int adnumber = new Random().nextInt(adList.size());
                    final int finalAdNumber = adnumber;

                    // A fresh AdCount replaces the stored entry instead of changing it in place.
                    AdCount counter = new AdCount();

                    // Finds the first adCounts entry whose det_id equals the chosen ad's
                    // details_id, stores it with count plus one and saves the list through
                    // setList("ads", ...); if no entry matches, nothing is counted.
                    for(int ii = 0 ; ii < ((MainActivity)mFragment.getActivity()).adCounts.size() ; ii ++){
                        if(((MainActivity)mFragment.getActivity()).adCounts.get(ii).det_id == adList.get(adnumber).details_id){
                            counter.id = ((MainActivity)mFragment.getActivity()).adCounts.get(ii).id;
                            counter.det_id = ((MainActivity)mFragment.getActivity()).adCounts.get(ii).det_id;
                            counter.count = ((MainActivity)mFragment.getActivity()).adCounts.get(ii).count+1;
                            ((MainActivity)mFragment.getActivity()).adCounts.set(ii, counter);
                            ((MainActivity)mFragment.getActivity()).setList("ads", ((MainActivity)mFragment.getActivity()).adCounts);
                            break;
                        }
                    }

                    mAdImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the ad's url with ACTION_VIEW through the Activity.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adList.get(finalAdNumber).url));
                            mFragment.getActivity().startActivity(browserIntent);
                        }
                    });

                    Glide.with(mFragment.getActivity())
                            .load(adList.get(finalAdNumber).image_url)
                            .placeholder(R.drawable.placeholder)
                            .centerCrop()
                            .dontAnimate()
                            .into(mAdImage);
                }
                else{
                    mAdLayout.setVisibility(View.GONE);
                }
            }
        }

        // recycled header views still hold the previous group's plant rows
        mPlantsLayout.removeAllViews();
        // With no plants the whole plant frame, toggle included, is hidden.
        if(getChildrenCount(groupPosition) == 0){
            mPlantsFrameLayout.setVisibility(View.GONE);
        }
        else {
            mPlantsFrameLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < getChildrenCount(groupPosition); i++) {
                final View v;
                LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Each plant row is inflated fresh on every bind, so a card with n plants inflates
                // n rows per bind.
                v = infalInflater.inflate(R.layout.item_plants, null);

                final TextView text = v.findViewById(R.id.item_landexpandable_plants_text);
                final ImageView image = v.findViewById(R.id.item_landexpandable_plants_pest);

                // A final copy of the loop index for the click listeners.
                final int finI = i;
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", mComplexListOrig.get(groupPosition).Landid);
                        bundle.putString("plantName", MyLandFragment.SELECTED_PLANT);
                        bundle.putInt("spinnerItem", MyLandFragment.DAY_SPINNER_ITEM);
                        // The focus carries this plant's name, unlike the card and icon clicks
                        // that pass an empty focus.
                        bundle.putString("focus", mComplexListOrig.get(groupPosition).PlantsData.get(finI).Plantname);

                        ((MainActivity) mFragment.getActivity()).changeFragment(new MyLandDetailFragment(), bundle, mFragment.getString(R.string.my_land_detail_fragment));
                    }
                });

                text.setText((String) getChild(groupPosition, i));
                image.setImageResource(getBugImage(groupPosition, i));
                // A tap elsewhere on the row opens a popup in btnColor with the text "name
                // (type)/specTypeId".
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) mFragment.getActivity()).showDetailsInPopUp(((MainActivity) mFragment.getActivity()).mRes.getColor(R.color.btnColor), mComplexListOrig.get(groupPosition).PlantsData.get(finI).Plantname + " (" + mComplexListOrig.get(groupPosition).PlantsData.get(finI).Planttype + ")/" + String.valueOf(mComplexListOrig.get(groupPosition).PlantsData.get(finI).specTypeId));
                    }});

                mPlantsLayout.addView(v);
            }
        }

        mPlants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the visibility and the selected state together, so the toggle's look
                // follows the list.
                if(mPlantsLayout.getVisibility() == View.VISIBLE){
                    mPlantsLayout.setVisibility(View.GONE);
                    mPlants.setSelected(false);
                }
                else{
                    mPlants.setSelected(true);
                    mPlantsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        return convertView;
    }

    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across changes to the list.
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
