/*
 * Builds a small map preview in a caller's container that the user can tap to open full screen and
 * pick a position, then writes that position into the GPS fields of the fragment that owns the
 * map. setMap inflates a MapView and shows a hybrid map whose marker is fixed and whose gestures
 * are off. A tap unlocks the map: it expands and the marker follows the camera centre. A second
 * tap calls lockMap, which shrinks the map, copies the marker's latitude and longitude into the
 * fragment that mTag selects and, for the land editor, picks a sub-area from geocoder results.
 * showCustomDialog offers a second map in a dialog, and its confirmed position goes into the same
 * fields and the shared map. SetGpsData does the same for converted coordinates. All state is held
 * in static fields, so only one map can be live at a time. setMap must run first, because the
 * other methods dereference fragment, mTag, mMap, mMarker or progressBar.
 */
package hu.zalroro.macrofarm.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.GpsFromEovData;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.AddFeedbackFragment;
import hu.zalroro.macrofarm.view.fragment.AddObservationsFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandEditFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomMap extends Fragment{

    /**
     * The MapView from the latest setMap call. It receives onCreate and onResume by hand, because
     * no fragment lifecycle drives it.
     */
    public static MapView mMapView;
    public static GoogleMap mMap;
    /**
     * A one-element array holding the marker. It outlives each map, so a later setMap reuses the
     * last chosen position instead of its LatLng argument.
     */
    public static Marker[] mMarker;
    /**
     * True while the map is in small preview mode. onMapClick reads it to choose between expanding
     * the map and calling lockMap.
     */
    public static boolean locked;
    public static MarkerOptions mMarkerOptions;
    public static TextView mapInfo;
    public static LinearLayout mContainer;
    public static Fragment fragment;
    /**
     * Marker bitmap size in pixels. setMap chooses it, and the dialog map reuses it.
     */
    public static int width;
    public static int height;
    /**
     * The container's layout-param height and width, captured in setMap and restored by lockMap
     * when it shrinks the map back.
     */
    public static int baseHeight;
    public static int baseWidth;
    //region String
    public static String mTag;
    //endregion
    //region Bundle
    public static Bundle mSavedInstanceState;
    //endregion
    //region Progressbar
    static ProgressBar progressBar;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bundle is kept statically so that setMap, which runs outside this fragment instance,
        // can pass it to the MapView it creates.
        mSavedInstanceState = savedInstanceState;
        // This inflation is separate from the view that setMap adds to its container.
        View view = inflater.inflate(R.layout.custom_map_layout, container, false);
        return view;
    }



    public static void setMap(final LatLng l, final Fragment fragment_pass, String tag, int width,  final Activity activity,
                              LinearLayout container, TextView textView){
        fragment = fragment_pass;
        // A screen width above 1080 gets the larger marker. For example, 1440 gives 220x140, while
        // exactly 1080 gives 125x80.
        if (width > 1080){
            CustomMap.width = 220;
            CustomMap.height = 140;
        }else {
            CustomMap.width = 125;
            CustomMap.height = 80;
        }
        mTag = tag;
        mapInfo = textView;
        mContainer = container;
        final LinearLayout fContainer = container;
        // Each setup starts in preview mode, so the first tap always expands the map.
        locked = true;
        final TextView fTexView = textView;
        final Activity fActivity = activity;
        //region Set views
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate(R.layout.custom_map_layout, container, false);
        // Every call adds another inflated child to the container, and nothing here removes the
        // earlier ones.
        container.addView(view);
        mMapView = view.findViewById(R.id.fragment_add_feedback_map);
        progressBar = view.findViewById(R.id.custom_map_progress);
        // These are layout-param values, not measured sizes. If the container uses MATCH_PARENT or
        // WRAP_CONTENT, that negative constant is stored and later reused for both sides of the
        // square.
        baseHeight = container.getLayoutParams().height;
        baseWidth = container.getLayoutParams().width;
        // Set size to square
        mMapView.setLayoutParams(new FrameLayout.LayoutParams(baseWidth, baseWidth));
        //endregion
        //region Start mapview
        mMapView.onCreate(mSavedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        try {
            // A failure is only printed, and setup goes on to request the map anyway.
            MapsInitializer.initialize(activity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //endregion
        //Async
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                //region clear if existing
                if (mMap != null) {
                    mMap.clear();
                }
                mMap = googleMap;
                //endregion
                //region disable map interactions
                mMap.getUiSettings().setScrollGesturesEnabled(false);
                // The preview is static: it cannot pan, zoom or rotate until a tap unlocks it.
                mMap.getUiSettings().setZoomGesturesEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                //endregion
                //region map setup
                //reuse the existing marker position if there is one
                LatLng latLng = l;
                // The first call creates the array. Later calls replace l with the stored marker's
                // position, so rebuilding the map keeps the user's last pick.
                if (mMarker == null) {
                    mMarker = new Marker[1];
                } else {
                    latLng = mMarker[0].getPosition();
                }
                //cam position
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).build();
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                //map type and marker
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                // The marker icon is decoded and scaled to width x height each time. It is not
                // draggable, because in the unlocked mode it is moved by following the camera.
                mMarkerOptions = new MarkerOptions().position(latLng).draggable(false).
                        icon(BitmapDescriptorFactory.fromBitmap(
                                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(),
                                        R.drawable.map_marker), CustomMap.width, CustomMap.height, false)));
                mMarker[0] = mMap.addMarker(mMarkerOptions);
                //endregion
                if (fragment != null){
                    //region click listeners
                    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            if (locked){
                                //hides other layout components
                                for (int i = 0;i<((LinearLayout)container.getParent()).getChildCount(); i++){
                                    ((LinearLayout)container.getParent()).getChildAt(i).setVisibility(View.GONE);
                                }
                                //modify map and layout size
                                mMapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                // With a height of 0, the weights split the parent's height 9:1
                                // between the map container and the hint text.
                                container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        0, 0.9f));
                                container.setVisibility(View.VISIBLE);
                                if (textView != null){
                                    textView.setText("A pozíció rögzítéséhez koppintson a térképre");
                                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            0, 0.1f));
                                    textView.setVisibility(View.VISIBLE);
                                }
                                //enable map gestures
                                mMap.getUiSettings().setScrollGesturesEnabled(true);
                                mMap.getUiSettings().setZoomGesturesEnabled(true);
                                mMap.getUiSettings().setRotateGesturesEnabled(true);
                                mMap.getUiSettings().setMapToolbarEnabled(true);

                                //drag marker on center of map
                                mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                                    @Override
                                    public void onCameraMove() {
                                        mMarker[0].setPosition(mMap.getCameraPosition().target);
                                    }
                                });
                                // Cleared here so that the next tap takes the else branch and
                                // calls lockMap.
                                locked = false;
                            }else{
                                // Uses the final copies captured when setMap was called.
                                lockMap(fContainer, fTexView, fActivity);
                            }
                            mMapView.onResume();
                        }
                    });
                    //endregion
                }
                mMapView.onResume();
            }

        });
    }

    /**
     * Returns the map to preview mode and publishes the marker's position. It needs a ready map,
     * because it dereferences progressBar, mMap and mMarker[0].
     */
    public static void lockMap(LinearLayout container, TextView textView, Activity activity){
        progressBar.setVisibility(View.VISIBLE);
        // The listener is removed first, so the marker freezes at its current position before the
        // camera animates back to it.
        mMap.setOnCameraMoveListener(null);
        //Shows other layout components
        for (int i = 0;i<((LinearLayout)container.getParent()).getChildCount(); i++){
            ((LinearLayout)container.getParent()).getChildAt(i).setVisibility(View.VISIBLE);
        }
        //modify map and layout size
        mMapView.setLayoutParams(new FrameLayout.LayoutParams(baseWidth, baseWidth));
        container.setLayoutParams(new LinearLayout.LayoutParams(baseWidth,
                baseHeight));
        locked = true;
        if (textView != null){
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setText("A térképen való helymeghatározáshoz koppintson a térképre");
        }
        // Centres the preview on the chosen position at the same zoom 14 used when the map was
        // built.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(mMarker[0].getPosition()).zoom(14).build()
        ));
        mMap.getUiSettings().setScrollGesturesEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // Latitude goes into the Y field and longitude into the X field. If mTag matches none of
        // the three tags, no field is written.
        if (mTag.equals(activity.getString(R.string.add_feedback_fragment))){
            ((AddFeedbackFragment)fragment).mGpsY.setText(String.valueOf(mMarker[0].getPosition().latitude));
            ((AddFeedbackFragment)fragment).mGpsX.setText(String.valueOf(mMarker[0].getPosition().longitude));
        }else if (mTag.equals(activity.getString(R.string.add_observation_fragment))){
            ((AddObservationsFragment)fragment).mGpsY.setText(String.valueOf(mMarker[0].getPosition().latitude));
            ((AddObservationsFragment)fragment).mGpsX.setText(String.valueOf(mMarker[0].getPosition().longitude));
        }else if (mTag.equals(activity.getString(R.string.my_land_edit_fragment))){
            ((MyLandEditFragment)fragment).mGps_Y.setText(String.valueOf(mMarker[0].getPosition().latitude));
            ((MyLandEditFragment)fragment).mGps_X.setText(String.valueOf(mMarker[0].getPosition().longitude));
            // Stays true unless some sub-area entry matches, and then the toast below asks the
            // user to choose one.
            Boolean notFound = true;
            try {
                // Requests up to five addresses for the marker. An IOException is printed and
                // leaves notFound true, so the toast still appears.
                List<Address> result = ((MyLandEditFragment)fragment).mGeocoder.getFromLocation(mMarker[0].getPosition().latitude, mMarker[0].getPosition().longitude, 5);
                // The geocoder answers null, as well as an empty list, when it finds nothing.
                if (result == null) result = new ArrayList<>();
                // The locality comes only from the first address. It is null when there are no
                // results.
                String locality = result.isEmpty() ? null : result.get(0).getLocality();
                Log.v("res", result.toString());
                //subadmin search
                for (int i = 0; i < result.size(); i++){
                    if (result.get(i).getSubAdminArea() != null) {
                        for (int j = 0; j < ((MyLandEditFragment) fragment).mSubAreasList.size(); j++) {
                            if (((MyLandEditFragment) fragment).mSubAreasList.get(j).equals(result.get(i).getSubAdminArea()) ||
                                    (locality != null && ((MyLandEditFragment) fragment).mSubAreasList.get(j).startsWith(locality))) {
                                notFound = false;
                                ((MyLandEditFragment) fragment).mSubAreaSpinner.setSelection(j);
                                break;
                            }
                        }
                    }
                }
            }catch (IOException e){
                e.printStackTrace();
            }
            // Shown both when no address matched and when geocoding failed.
            if (notFound){
                ((MainActivity)activity).toastUp("A járás nem meghatározható, kérjük válassza ki a listából");
            }
        }
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Opens a dialog with its own terrain map centred on latLng at zoomsize. Confirming copies the
     * dialog marker's position into the tagged fragment's fields and into the shared map. It needs
     * fragment and mTag from an earlier setMap call.
     */
    public static void showCustomDialog(final Activity activity, final LatLng latLng, final float zoomsize) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflate = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflate.inflate(R.layout.dialog_plant,null,false);
        TextView mTextViewGps = layout.findViewById(R.id.dialog_plant_yes);
        TextView mTextViewNo = layout.findViewById(R.id.dialog_plant_no);
        ImageView img = layout.findViewById(R.id.pop_up_dialog_header);
        // The dialog_plant layout is reused, with its header image and plant list hidden so that
        // only the map and the two buttons remain.
        img.setVisibility(View.GONE);
        LinearLayout myLayout = layout.findViewById(R.id.dialog_plant_plants_layout);
        final MapView dialogMapView = layout.findViewById(R.id.dialog_plant_map);
        // The dialog's own marker, kept apart from the shared map's marker in mMarker[0].
        final Marker[] dialogMarker = new Marker[1];
        myLayout.setVisibility(View.GONE);
        dialogMapView.setVisibility(View.VISIBLE);
        // The fragment's arguments serve as the saved state. onResume follows at once, because
        // nothing else drives this MapView's lifecycle.
        dialogMapView.onCreate(fragment.getArguments());
        dialogMapView.onResume();
        try {
            MapsInitializer.initialize(activity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(zoomsize).build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                // This overwrites the shared mMarkerOptions. The icon size comes from the width
                // and height chosen by the last setMap call.
                mMarkerOptions = new MarkerOptions().position(latLng).draggable(true).
                        icon(BitmapDescriptorFactory.fromBitmap(
                                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(),
                                        R.drawable.map_marker), width, height, false)));
                dialogMarker[0] = googleMap.addMarker(mMarkerOptions);
                // As in the unlocked shared map, the marker tracks the camera centre, so panning
                // sets the position.
                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        dialogMarker[0].setPosition(googleMap.getCameraPosition().target);
                    }
                });
            }

        });
        mTextViewGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the dialog map never became ready, the marker is still null and the confirm
                // button only closes the dialog.
                if (dialogMarker[0] != null){
                    if (mTag.equals(activity.getString(R.string.add_feedback_fragment))){
                        ((AddFeedbackFragment)fragment).mGpsY.setText(String.valueOf(dialogMarker[0].getPosition().latitude));
                        ((AddFeedbackFragment)fragment).mGpsX.setText(String.valueOf(dialogMarker[0].getPosition().longitude));
                    }else if (mTag.equals(activity.getString(R.string.add_observation_fragment))){
                        ((AddObservationsFragment)fragment).mGpsY.setText(String.valueOf(dialogMarker[0].getPosition().latitude));
                        ((AddObservationsFragment)fragment).mGpsX.setText(String.valueOf(dialogMarker[0].getPosition().longitude));
                    }else if (mTag.equals(activity.getString(R.string.my_land_edit_fragment))){
                        ((MyLandEditFragment)fragment).mGps_Y.setText(String.valueOf(dialogMarker[0].getPosition().latitude));
                        ((MyLandEditFragment)fragment).mGps_X.setText(String.valueOf(dialogMarker[0].getPosition().longitude));
                        try {
                            // Each check calls getFromLocation again, so one pass makes several
                            // geocoder requests. Unlike lockMap, there is no locality fallback, no
                            // break (the last matching entry wins) and no toast when nothing
                            // matches.
                            for (int i = 0; ((MyLandEditFragment)fragment).mGeocoder.getFromLocation(dialogMarker[0].getPosition().latitude, dialogMarker[0].getPosition().longitude, 5) != null && i < ((MyLandEditFragment)fragment).mGeocoder.getFromLocation(dialogMarker[0].getPosition().latitude, dialogMarker[0].getPosition().longitude, 5).size(); i++) {
                                if (((MyLandEditFragment)fragment).mGeocoder.getFromLocation(dialogMarker[0].getPosition().latitude, dialogMarker[0].getPosition().longitude, 5).get(i).getSubAdminArea() != null) {
                                    for (int j = 0; j<((MyLandEditFragment)fragment).mSubAreasList.size(); j++) {
                                        if (((MyLandEditFragment)fragment).mSubAreasList.get(j).equals(((MyLandEditFragment)fragment).mGeocoder.getFromLocation(dialogMarker[0].getPosition().latitude, dialogMarker[0].getPosition().longitude, 5).get(i).getSubAdminArea())) {
                                            ((MyLandEditFragment)fragment).mSubAreaSpinner.setSelection(j);
                                        }
                                    }
                                }
                            }
                        }catch (IOException e){
                            e.printStackTrace();
                        }
                    }
                    // Moves the shared map to the confirmed position, using the dialog's zoom
                    // rather than 14. This needs mMap and mMarker[0] to be set.
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder().
                                    target(dialogMarker[0].getPosition()).zoom(zoomsize).build()));

                    // Installs the centre-following listener on the shared map whether or not it
                    // is locked, so later camera moves drag its marker.
                    mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                        @Override
                        public void onCameraMove() {
                            mMarker[0].setPosition(mMap.getCameraPosition().target);
                        }
                    });
                    // moveCamera takes effect at once, so the camera target here equals the dialog
                    // marker's position.
                    mMarker[0].setPosition(mMap.getCameraPosition().target);

                }
                // Both buttons end in cancel, so the dialog closes whether or not a position was
                // copied.
                dialog.cancel();
            }
        });
        mTextViewNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        // The dialog is as wide as the screen, as tall as its content and centred.
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Writes converted coordinates into the fragment that mTag selects, then moves the shared map
     * to them at zoom 13. If the map is not ready, it calls setMap instead. mTag is read first, so
     * setMap must have run before; the else branch therefore covers a map still waiting for
     * onMapReady. The activity must be a MainActivity.
     */
    public static void SetGpsData(Activity activity, LinearLayout container, TextView textView, GpsFromEovData gpsFromEovData){
        if (mTag.equals(activity.getString(R.string.add_feedback_fragment))){
            ((AddFeedbackFragment)fragment).mGpsY.setText(String.valueOf(gpsFromEovData.lat));
            ((AddFeedbackFragment)fragment).mGpsX.setText(String.valueOf(gpsFromEovData.lng));
        }else if (mTag.equals(activity.getString(R.string.add_observation_fragment))){
            ((AddObservationsFragment)fragment).mGpsY.setText(String.valueOf(gpsFromEovData.lat));
            ((AddObservationsFragment)fragment).mGpsX.setText(String.valueOf(gpsFromEovData.lng));
        }else if (mTag.equals(activity.getString(R.string.my_land_edit_fragment))){
            ((MyLandEditFragment)fragment).mGps_Y.setText(String.valueOf(gpsFromEovData.lat));
            ((MyLandEditFragment)fragment).mGps_X.setText(String.valueOf(gpsFromEovData.lng));
        }
        if (mMap != null){
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().
                    target(new LatLng(gpsFromEovData.lat, gpsFromEovData.lng)).zoom(13).build()));
            // mMap and mMarker are set in the same callback, so a non-null map means mMarker[0]
            // exists here.
            mMarker[0].setPosition(mMap.getCameraPosition().target);
        }else {
            setMap(new LatLng(gpsFromEovData.lat, gpsFromEovData.lng), fragment, mTag, ((MainActivity) activity).width, activity, container, textView );
        }

    }
    }
