/*
 * Runs the app's single screen: it builds the top and bottom menus, swaps fragments into one
 * container, and holds shared data and state in public fields that other classes can read. Startup
 * loads preferences, parses bundled CSV resources into in-memory lists, picks coordinates for the
 * registration task, binds views and listeners, and registers back-stack rules. Menu navigation
 * goes through changeFragment, which checks connectivity, records the current fragment, rotates
 * ads, pushes onto StrictBackStack and commits the replacement; goBack reverses it by popping that
 * stack. While the progress flag is set, fragment changes and back presses are ignored, so
 * ProgressBar(false) must run before navigation works.
 */
package hu.zalroro.macrofarm.view.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hu.zalroro.corelibrary.support.ProgressbarHelper;
import hu.zalroro.macrofarm.FragmentContainer;
import hu.zalroro.macrofarm.MacrofarmApplication;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.CustomDatePicker;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.StrictBackStack;
import hu.zalroro.macrofarm.model.data.AdCount;
import hu.zalroro.macrofarm.model.data.AdData;
import hu.zalroro.macrofarm.model.data.AreasData;
import hu.zalroro.macrofarm.model.data.HarmTypesList;
import hu.zalroro.macrofarm.model.data.HarmsList;
import hu.zalroro.macrofarm.model.data.ProfilData;
import hu.zalroro.macrofarm.view.CustomMap;
import hu.zalroro.macrofarm.view.GCMRegistrationTask;
import hu.zalroro.macrofarm.view.Orientation;
import hu.zalroro.macrofarm.view.PopUpDialog;
import hu.zalroro.macrofarm.view.fragment.AddFeedbackFragment;
import hu.zalroro.macrofarm.view.fragment.AddObservationsFragment;
import hu.zalroro.macrofarm.view.fragment.AlertsFragment;
import hu.zalroro.macrofarm.view.fragment.BugsFragment;
import hu.zalroro.macrofarm.view.fragment.CalendarFragment;
import hu.zalroro.macrofarm.view.fragment.CommentsFragment;
import hu.zalroro.macrofarm.view.fragment.ContactFragment;
import hu.zalroro.macrofarm.view.fragment.ExpertObservationsFragment;
import hu.zalroro.macrofarm.view.fragment.FeedbackDetailFragment;
import hu.zalroro.macrofarm.view.fragment.ForumFragment;
import hu.zalroro.macrofarm.view.fragment.GroundworkFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandDetailFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandFragment;
import hu.zalroro.macrofarm.view.fragment.NationalWeatherFragment;
import hu.zalroro.macrofarm.view.fragment.ObservationDetailFragment;
import hu.zalroro.macrofarm.view.fragment.PlantProtectionFragment;
import hu.zalroro.macrofarm.view.fragment.PlantsFragment;
import hu.zalroro.macrofarm.view.fragment.ProfilFragment;
import hu.zalroro.macrofarm.view.fragment.RegisterFragment;
import hu.zalroro.macrofarm.view.fragment.SprayingDateSelectorFragment;
import hu.zalroro.macrofarm.view.fragment.TopicsFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Most fields are public, so code outside this class can read and change them; check every use
 * before changing what a field means. The one onFragmentInteraction override below serves every
 * listener interface in this list that declares that method.
 */
public class MainActivity extends AppCompatActivity implements MyLandFragment.OnFragmentInteractionListener, AlertsFragment.OnFragmentInteractionListener, NationalWeatherFragment.OnFragmentInteractionListener, FragmentContainer.OnFragmentInteractionListener, CalendarFragment.OnFragmentInteractionListener, PlantsFragment.OnFragmentInteractionListener, BugsFragment.OnFragmentInteractionListener, ForumFragment.OnFragmentInteractionListener, RegisterFragment.OnFragmentInteractionListener, PlantProtectionFragment.OnFragmentInteractionListener, SprayingDateSelectorFragment.OnFragmentInteractionListener, TopicsFragment.OnFragmentInteractionListener, FeedbackDetailFragment.OnFragmentInteractionListener, AddFeedbackFragment.OnFragmentInteractionListener, CommentsFragment.OnFragmentInteractionListener, ObservationDetailFragment.OnFragmentInteractionListener, AddObservationsFragment.OnFragmentInteractionListener, ExpertObservationsFragment.OnFragmentInteractionListener {
    public ImageButton appLogo, loginRegisterBtn, backButton, myFarmBtn, lexiconBtn, communicationBtn, expertObservationsBtn;
    public LinearLayout myFarmMenu, lexiconMenu, communicationMenu, accountMenu, bottomMenu, actionBar;
    private LinearLayout myLandsBtn, myAlertsBtn, groundWorkBtn, plantProtectionBtn, nationalWeatherBtn, calendarBtn, plantsBtn, bugsBtn, forumBtn, contactBtn, content2;
    public FrameLayout content;
    private ImageView adImage;
    public ImageView loginImg, registerImg;
    public TextView errorText;
    private Button closeAdButton;
    public Button logInBtn, registerBtn;
    public RelativeLayout upperAdBar;
    private ProgressbarHelper progressBarHelper;
    public SharedPreferences mSharedPreferences;
    public SharedPreferences.Editor mEditor;
    public Resources mRes;
    /**
     * Becomes true after the first back press on the land list. A second back press while it is
     * true exits the app. changeFragment and closing a menu from goBack set it back to false.
     */
    private boolean beenHere = false;
    /**
     * currentFragmentName, currentFragment and currentBundle are set together in changeFragment
     * before the commit, and onConfigurationChanged passes the first two to Orientation.
     */
    public String currentFragmentName = "";
    public Fragment currentFragment = null;
    public Bundle currentBundle = null;
    /**
     * Mirrors the last ProgressBar(show) call. While it is true, changeFragment and onBackPressed
     * do nothing, and the calls are dropped rather than queued.
     */
    private Boolean isProgressbarVisible = false;
    /**
     * Default coordinates. onCreate overwrites them only when the GPS provider is on, the
     * locationEnabled flag is true and a last known fix exists.
     */
    public double mMyLatitude = 47.1801155, mMyLongitude = 19.5039961;
    public final String opassword = "pw", emailaddress = "em";
    private FragmentManager fragmentManager;
    /**
     * isVertical selects which animation set move uses. changed is held true only while the ad bar
     * change is re-applied through onConfigurationChanged, and is false again right after.
     */
    public Boolean isVertical = true, changed = false;
    /**
     * setAds sets this to true so that the next buildAdsWhenFragmentChangin pass skips its random
     * popup, because setAds has already shown one. Every pass through the ad filter clears it.
     */
    public boolean isFirstAd;
    /**
     * Font sizes in the unit TextView.setTextSize(float) uses, which is sp.
     * setTextSizeWhenOrientationChange applies mMediumFont.
     */
    public float mSmallFont = 13, mMediumFont = 15, mylandTableData = 17;
    public Snackbar mToast;
    /**
     * -1 means nothing is selected. changeFragment resets selectedCalendarItem whenever the new
     * tag is not the calendar, and resets lastLand whenever it is not the land detail.
     */
    public int selectedCalendarItem = -1, lastLand = -1;
    public View selectedCalendarItemView = null;
    public StrictBackStack strictBackStack;
    public ProfilData profilData;
    public List<ImageButton> menubuttons;
    public Tracker mTracker;
    /**
     * ads is restored from the "ads" preference in onCreate. adCounts is rebuilt by setAds, and
     * its show counts are incremented and saved back under the same key each time an ad is
     * displayed.
     */
    public List<AdCount> ads, adCounts;
    /**
     * Stays null until setAds fills it; buildAdsWhenFragmentChangin checks it for null and for
     * being empty before using it.
     */
    public List<AdData> adsList;
    public List<HarmsList> mHarmsList;
    /**
     * mHarmGroupList is read from a raw resource in readFiles, and mHarmTypesList is built there
     * in code.
     */
    public List<HarmTypesList> mHarmTypesList, mHarmGroupList, userSubTypeList;
    public ArrayList<String> usertypeName;
    /**
     * Display density and pixel size. width and height are refreshed on each
     * onConfigurationChanged call.
     */
    public float mScale = 0;
    public int width = 0, height = 0, mActionBarHeightAsPixel = 0;
    public CustomDatePicker datePicker;
    public PopUpDialog popUpDialog = new PopUpDialog();
    public List<AreasData> mCountiesList = new ArrayList<AreasData>();
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The preferences and editor come first because getAdsList and
        // haveLocationPermission use them. setContentView must come before initUI looks up views,
        // and initUI must come before hideButtons and setOnClickListeners, which use the bound
        // views.
        super.onCreate(savedInstanceState);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mSharedPreferences.edit();

        profilData = new ProfilData();

        mRes = getResources();

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Pixel height used as bottom padding of the content while the top ad bar is shown in
        // portrait.
        mActionBarHeightAsPixel = (int) getResources().getDimension(R.dimen.action_bar_height);
        mScale = mRes.getDisplayMetrics().density;
        width = mRes.getDisplayMetrics().widthPixels;
        height = mRes.getDisplayMetrics().heightPixels;

        MacrofarmApplication application = (MacrofarmApplication) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_main);

        // Parses only when something is stored. With nothing stored, ads stays an empty list
        // rather than the null that getAdsList would return for a missing key.
        String json = mSharedPreferences.getString("ads", "");
        ads = new ArrayList<>();

        if (json.length() > 0) {
            ads = getAdsList("ads");
        }

        readFiles();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Location is consulted only when the GPS provider is on. With it off, the registration
        // task gets fixed coordinates even if a network fix exists.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            // Refreshes the locationEnabled flag before it is read on the next line.
            haveLocationPermission();

            if (mSharedPreferences.getBoolean("locationEnabled", false)) {
                // getMyLocation returns null without permission or without any fix; in that case
                // the field defaults stay.
                if (getMyLocation() != null) {
                    mMyLatitude = getMyLocation().getLatitude();
                    mMyLongitude = getMyLocation().getLongitude();
                }
            }

            new GCMRegistrationTask(this, mMyLatitude, mMyLongitude).execute();

        } else {
            // These literals equal the initial values of mMyLatitude and mMyLongitude.
            new GCMRegistrationTask(this, 47.1801155, 19.5039961).execute();
        }

        initUI();
        hideButtons();
        setOnClickListeners();
        makeBackStackRules();

        // Builds a Configuration that carries only the current orientation and passes it to
        // onConfigurationChanged, so the orientation-specific layout is applied once at start,
        // just as on rotation.
        Configuration config = new Configuration();
        config.orientation = getResources().getConfiguration().orientation;
        onConfigurationChanged(config);

        // User subtypes are fetched asynchronously; onCreate does not wait for the result.
        MacroTasks.GetUserSubtypesTask getUserSubtypesTask = new MacroTasks.GetUserSubtypesTask(this);
        getUserSubtypesTask.execute();
    }

    /**
     * Each list is created right before its readData call because readData only appends to the
     * list chosen by resource id. mHarmTypesList is not read from a file; it holds two fixed
     * entries with ids 1 and 2.
     */
    private void readFiles() {

        // KÖRNYEZETKÁROSÍTÓ TÍPUSOK
        mHarmGroupList = new ArrayList<>();
        readData(R.raw.harm_group);

        // KÖRNYEZETKÁROSÍTÓK
        mHarmsList = new ArrayList<>();
        readData(R.raw.harms);

        // KÁROKOZÓ TÍPUSOK
        mHarmTypesList = new ArrayList<>();
        HarmTypesList hts1 = new HarmTypesList();
        hts1.name = "Kórokozó";
        hts1.id = 1;
        mHarmTypesList.add(hts1);

        HarmTypesList hts2 = new HarmTypesList();
        hts2.name = "Kártevő";
        hts2.id = 2;
        mHarmTypesList.add(hts2);

        // VÁRMEGYE, KISTÉRSÉG LISTA
        mCountiesList = new ArrayList<>();
        readData(R.raw.counties);
    }

    /**
     * Reads a UTF-8 raw resource line by line, splits each line on commas and appends a record to
     * the list chosen by the resource id. Any other id reads the file but stores nothing. Fields
     * are positional: harm_group lines are id,name,harm_type_id; harms lines are
     * id,name,harm_type_id,harm_group_id; counties lines are county,name. For example, the harms
     * line "12,Name,2,5" gives id 12, type 2 and group 5. Because of the plain split, a name
     * containing a comma would shift every later field.
     */
    private void readData(int nameOfTheFile) {

        InputStream is = getResources().openRawResource(nameOfTheFile);
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, Charset.forName("UTF-8"))
        );

        String line = "";

        try {
            while ((line = reader.readLine()) != null) {

                // Split by ','
                String[] tokens = line.split(",");

                // Read the data
                if (nameOfTheFile == R.raw.harm_group) {
                    HarmTypesList hg = new HarmTypesList();
                    hg.id = Integer.parseInt(tokens[0]);
                    hg.name = tokens[1];
                    hg.harm_type_id = Integer.parseInt(tokens[2]);

                    mHarmGroupList.add(hg);

                } else if (nameOfTheFile == R.raw.harms) {
                    HarmsList h = new HarmsList();
                    h.id = Integer.parseInt(tokens[0]);
                    h.name = tokens[1];
                    h.harm_type_id = Integer.parseInt(tokens[2]);
                    h.harm_group_id = Integer.parseInt(tokens[3]);

                    mHarmsList.add(h);

                } else if (nameOfTheFile == R.raw.counties) {
                    AreasData ad = new AreasData();
                    // County records carry no id in the file and all get 0.
                    ad.id = 0;
                    ad.county = tokens[0];
                    ad.name = tokens[1];

                    mCountiesList.add(ad);
                }
            }
            reader.close();
        } catch (IOException e1) {
            // Only IOException is handled here, and the log shows the last line read. A
            // non-numeric id field throws NumberFormatException out of this method into readFiles
            // and onCreate.
            Log.e("MainActivity", "Error" + line, e1);
            e1.printStackTrace();
        }
    }

    /**
     * The message is shown through the shared popUpDialog, not through a Toast or the mToast
     * Snackbar.
     */
    public void toastUp(String s) {
        popUpDialog.showPopup(this, s);
    }

    /**
     * Replaces any earlier picker; the new one is bound to the given TextView.
     */
    public void setDatePicker(TextView textView) {
        datePicker = new CustomDatePicker(this, textView);
        datePicker.Show();
    }

    /**
     * Shows a PopUpDialog titled with name, with id passed through and a button labelled with the
     * given text. The only action of that button is to dismiss the dialog.
     */
    public void showDetailsInPopUp (int id, String name) {

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpDialog.dismissDialog();
            }
        };

        popUpDialog.showDialog(this, name, "Bezár", id, onClickListener, false);
    }

    /**
     * Same as the two-argument form, but goes through showHarmDialog and forwards plantOrBug.
     */
    public void showDetailsInPopUp (int id, String name, boolean plantOrBug) {

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpDialog.dismissDialog();
            }
        };

        popUpDialog.showHarmDialog(this, name, "Bezár", id, onClickListener, false, plantOrBug);
    }

    /**
     * Looks up the land whose Farmname equals landName in MyLandFragment.LAND_LIST and stores its
     * Landid under "id". The loop has no break, so the last match wins, and with no match "id" is
     * simply missing from the bundle. plantName and focus are always passed empty.
     */
    public void changeFragmentToLandDetails(String landName) {

        Bundle args = new Bundle();

        for (int i = 0; i < MyLandFragment.LAND_LIST.size(); i++) {
            if (landName.equals(MyLandFragment.LAND_LIST.get(i).Farmname)) {
                args.putInt("id", MyLandFragment.LAND_LIST.get(i).Landid);
            }
        }

        args.putString("plantName", "");
        args.putString("focus", "");

        MyLandDetailFragment myLandDetailFragment = new MyLandDetailFragment();
        changeFragment(myLandDetailFragment, args, getString(R.string.my_land_detail_fragment));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Also called directly from onCreate, from the ad close button and from
        // buildAdsWhenFragmentChangin with a Configuration that holds only orientation, so
        // newConfig may carry nothing else. Width and height are re-read from the live display
        // metrics first.
        super.onConfigurationChanged(newConfig);

        height = getResources().getDisplayMetrics().heightPixels;
        width = getResources().getDisplayMetrics().widthPixels;

        Orientation orientation = new Orientation();
        orientation.change(newConfig, this, this.currentFragment, this.currentFragmentName);
    }

    /**
     * locationEnabled becomes true only when both coarse and fine permissions are granted; no
     * permission is requested here. The false value is only put into the shared editor, so it is
     * stored by the next apply or commit on mEditor, such as the one in set().
     */
    private void haveLocationPermission() {

        int permissionCheck1 = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
        int permissionCheck2 = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");

        if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
            mEditor.putBoolean("locationEnabled", true);
            mEditor.apply();
        } else {
            mEditor.putBoolean("locationEnabled", false);
        }
    }

    /**
     * Reads the JSON string under key and lets Gson build a List<AdCount> using a TypeToken for
     * the generic type. It returns null when mSharedPreferences is null or the key is missing,
     * because Gson returns null for null input.
     */
    public List<AdCount> getAdsList(String key) {
        List<AdCount> list = null;
        if (mSharedPreferences != null) {
            Gson gson = new Gson();
            String json = mSharedPreferences.getString(key, null);
            Type type = new TypeToken<List<AdCount>>() {
            }.getType();
            list = gson.fromJson(json, type);
        }
        return list;
    }

    /**
     * Serializes the list to JSON with Gson and stores it through set(), which commits it under
     * key.
     */
    public <T> void setList(String key, List<AdCount> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        set(key, json);
    }

    /**
     * commit writes synchronously on the calling thread, unlike the apply used in
     * haveLocationPermission.
     */
    public void set(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();
    }

    /**
     * Each rule starts with the tag of a fragment that a menu button opens, followed by tags of
     * screens reached from it. The forum, expert observations and calendar roots appear in several
     * rules, one per path. The rules use the same string resources that changeFragment receives as
     * tags, so renaming a tag means changing both places.
     */
    private void makeBackStackRules() {
        strictBackStack = new StrictBackStack();
        strictBackStack.AddBackStackRule(this.getString(R.string.alerts_fragment), this.getString(R.string.my_land_detail_fragment), this.getString(R.string.bug_detail_fragment), this.getString(R.string.plant_detail_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.my_land_fragment), this.getString(R.string.my_land_detail_fragment), this.getString(R.string.bug_detail_fragment), this.getString(R.string.plant_detail_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.ground_work_fragment), this.getString(R.string.my_land_detail_fragment), this.getString(R.string.bug_detail_fragment), this.getString(R.string.plant_detail_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.plant_protection_fragment), this.getString(R.string.bug_detail_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.national_weather_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.plants_fragment), this.getString(R.string.plant_detail_fragment), this.getString(R.string.bug_detail_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.bugs_fragment), this.getString(R.string.bug_detail_fragment), this.getString(R.string.plant_detail_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.forum_fragment), this.getString(R.string.fragment_forum_topics), this.getString(R.string.fragment_comments));
        strictBackStack.AddBackStackRule(this.getString(R.string.forum_fragment), this.getString(R.string.fragment_comments));
        strictBackStack.AddBackStackRule(this.getString(R.string.profil_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.register_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.fragment_expert_observations), this.getString(R.string.add_observation_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.fragment_expert_observations), this.getString(R.string.fragment_observation_detail));
        strictBackStack.AddBackStackRule(this.getString(R.string.fragment_expert_observations), this.getString(R.string.add_feedback_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.fragment_expert_observations), this.getString(R.string.feedback_detail_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.calendar_fragment), this.getString(R.string.spraying_history_fragment), this.getString(R.string.spraying_detail_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.calendar_fragment), this.getString(R.string.spraying_history_fragment), this.getString(R.string.spraying_date_selector_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.calendar_fragment), this.getString(R.string.spraying_date_selector_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.calendar_fragment), this.getString(R.string.bug_detail_fragment));
        strictBackStack.AddBackStackRule(this.getString(R.string.calendar_fragment), this.getString(R.string.bug_detail_fragment), this.getString(R.string.plant_detail_fragment));
    }

    /**
     * Not a day count. It parses both strings as yyyy-MM-dd in the default locale and returns 0
     * when they are equal, 1 when date1 is earlier and -1 when it is later. For example, date1 one
     * day before date2 gives 1.
     */
    public int daybetween(String date1, String date2) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date myStartDate = null;
        Date myEndDate = null;
        try {
            myStartDate = format.parse(date1);
            myEndDate = format.parse(date2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (myEndDate.getTime() == myStartDate.getTime()) {
            return 0;
        } else if (myStartDate.getTime() < myEndDate.getTime()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Walks the view tree recursively. ViewGroups are descended into, and each leaf TextView,
     * including subclasses such as Button and EditText, is set to mMediumFont. An exception is
     * printed and ends the walk at that point.
     */
    public void setTextSizeWhenOrientationChange(View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    setTextSizeWhenOrientationChange(group.getChildAt(i));
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTextSize(mMediumFont);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // Back presses are swallowed while the loading overlay is flagged.
        if (!isProgressbarVisible) {
            goBack();
        }
    }

    /**
     * Must run after initUI. Each destination button follows one pattern: if its fragment is
     * already visible, only the menus are closed; otherwise a new instance is opened through
     * changeFragment with its tag.
     */
    private void setOnClickListeners() {

        expertObservationsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isFragmentVisible(getString(R.string.fragment_expert_observations))) {
                    hideButtons();
                } else {

                    Bundle args = new Bundle();
                    // The expert observations screen always opens at page 1 from this button.
                    args.putInt("page", 1);

                    ExpertObservationsFragment newFragment = new ExpertObservationsFragment();
                    changeFragment(newFragment, args, getString(R.string.fragment_expert_observations));
                }
            }
        });

        myFarmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                    // Each other open menu is force-closed before this menu is toggled, so at most
                    // one menu is open after the click. The lexicon, communication and account
                    // buttons do the same.
                    if (accountMenu.getVisibility() == View.VISIBLE) {
                        openCloseMenu(true, accountMenu, loginRegisterBtn);
                    }

                    if (lexiconMenu.getVisibility() == View.VISIBLE) {
                        openCloseMenu(true, lexiconMenu, lexiconBtn);
                    }

                    if (communicationMenu.getVisibility() == View.VISIBLE) {
                        openCloseMenu(true, communicationMenu, communicationBtn);
                    }

                    openCloseMenu(false, myFarmMenu, myFarmBtn);

            }
        });

        lexiconBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                    if (accountMenu.getVisibility() == View.VISIBLE) {
                        openCloseMenu(true, accountMenu, loginRegisterBtn);
                    }

                    if (myFarmMenu.getVisibility() == View.VISIBLE) {
                        openCloseMenu(true, myFarmMenu, myFarmBtn);
                    }

                    if (communicationMenu.getVisibility() == View.VISIBLE) {
                        openCloseMenu(true, communicationMenu, communicationBtn);
                    }

                    openCloseMenu(false, lexiconMenu, lexiconBtn);

            }
        });

        communicationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                    if (accountMenu.getVisibility() == View.VISIBLE) {
                        openCloseMenu(true, accountMenu, loginRegisterBtn);
                    }

                    if (myFarmMenu.getVisibility() == View.VISIBLE) {
                        openCloseMenu(true, myFarmMenu, myFarmBtn);
                    }

                    if (lexiconMenu.getVisibility() == View.VISIBLE) {
                        openCloseMenu(true, lexiconMenu, lexiconBtn);
                    }

                    openCloseMenu(false, communicationMenu, communicationBtn);

            }

        });

        logInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When logged in, this button shows the profile, or closes the menus if the
                // profile is already shown. When logged out, it closes the menus and opens the
                // login dialog.
                if (LoginManager.GetInstance(view.getContext()).IsLogged(view.getContext())) {
                    if (isFragmentVisible(getString(R.string.profil_fragment))) {
                        hideButtons();
                    } else {
                        changeFragment(new ProfilFragment(), null, getString(R.string.profil_fragment));
                    }
                } else {
                    hideButtons();
                    showLoginDialog();
                }
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When logged in, the register button logs out instead; when logged out, it opens
                // registration.
                if (LoginManager.GetInstance(view.getContext()).IsLogged(view.getContext())) {
                    MacroTasks.LogoutTask logoutTask = new MacroTasks.LogoutTask(MainActivity.this);
                    logoutTask.execute();
                } else {
                    if (isFragmentVisible(getString(R.string.register_fragment))) {
                        hideButtons();
                    } else {
                        RegisterFragment newFragment = new RegisterFragment();
                        changeFragment(newFragment, null, getString(R.string.register_fragment));

                    }
                }
            }
        });

        myLandsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isFragmentVisible(getString(R.string.my_land_fragment))) {
                    hideButtons();
                } else {
                    MyLandFragment newFragment = new MyLandFragment();
                    changeFragment(newFragment, null, getString(R.string.my_land_fragment));
                }
            }
        });

        myAlertsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFragmentVisible(getString(R.string.alerts_fragment))) {
                    hideButtons();
                } else {
                    AlertsFragment newFragment = new AlertsFragment();
                    changeFragment(newFragment, null, getString(R.string.alerts_fragment));
                }
            }
        });

        groundWorkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFragmentVisible(getString(R.string.ground_work_fragment))) {
                    hideButtons();
                } else {
                    GroundworkFragment newFragment = new GroundworkFragment();
                    changeFragment(newFragment, null, getString(R.string.ground_work_fragment));
                }
            }
        });

        plantProtectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFragmentVisible(getString(R.string.plant_protection_fragment))) {
                    hideButtons();
                } else {
                    PlantProtectionFragment newFragment = new PlantProtectionFragment();
                    changeFragment(newFragment, null, getString(R.string.plant_protection_fragment));
                }
            }
        });

        nationalWeatherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFragmentVisible(getString(R.string.national_weather_fragment))) {
                    hideButtons();
                } else {
                    NationalWeatherFragment newFragment = new NationalWeatherFragment();
                    changeFragment(newFragment, null, getString(R.string.national_weather_fragment));
                }
            }
        });

        calendarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The calendar is only reachable when logged in. Otherwise the login dialog opens
                // and the menus are left as they are.
                if (LoginManager.GetInstance(MainActivity.this).IsLogged(MainActivity.this)) {
                    if (isFragmentVisible(getString(R.string.calendar_fragment))) {
                        hideButtons();
                    } else {
                        CalendarFragment newFragment = new CalendarFragment();
                        changeFragment(newFragment, null, getString(R.string.calendar_fragment));
                    }
                } else {
                    showLoginDialog();
                }
            }
        });

        plantsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFragmentVisible(getString(R.string.plants_fragment))) {
                    hideButtons();
                } else {
                    PlantsFragment newFragment = new PlantsFragment();
                    changeFragment(newFragment, null, getString(R.string.plants_fragment));
                }
            }
        });

        bugsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFragmentVisible(getString(R.string.bugs_fragment))) {
                    hideButtons();
                } else {
                    BugsFragment newFragment = new BugsFragment();
                    changeFragment(newFragment, null, getString(R.string.bugs_fragment));
                }
            }
        });

        forumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isFragmentVisible(getString(R.string.forum_fragment))) {
                    hideButtons();
                } else {
                    ForumFragment newFragment = new ForumFragment();
                    changeFragment(newFragment, null, getString(R.string.forum_fragment));
                }
            }
        });

        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFragmentVisible(getString(R.string.contact_fragment))) {
                    hideButtons();
                } else {
                    ContactFragment newFragment = new ContactFragment();
                    changeFragment(newFragment, null, getString(R.string.contact_fragment));
                }
            }

        });

        loginRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (lexiconMenu.getVisibility() == View.VISIBLE) {
                    openCloseMenu(true, lexiconMenu, lexiconBtn);
                }

                if (myFarmMenu.getVisibility() == View.VISIBLE) {
                    openCloseMenu(true, myFarmMenu, myFarmBtn);
                }

                if (communicationMenu.getVisibility() == View.VISIBLE) {
                    openCloseMenu(true, communicationMenu, communicationBtn);
                }

                openCloseMenu(false, accountMenu, loginRegisterBtn);

            }
        });

        appLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Starts MainActivity through a new Intent with the transition animation
                // suppressed.
                Intent intent = new Intent(MainActivity.this , MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

            }
        });

        closeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the top ad bar and re-runs onConfigurationChanged with the current
                // orientation so the layout is recomputed without the bar. changed is true only
                // during that call.
                upperAdBar.setVisibility(View.GONE);
                changed = true;
                Configuration config = new Configuration();
                config.orientation = getResources().getConfiguration().orientation;
                onConfigurationChanged(config);
                changed = false;
            }
        });
    }

    /**
     * Sends one analytics screen view per call, named by the fragment tag, on a new background
     * thread so the UI thread does not wait on the tracker.
     */
    public void sendScreenView(final String screenName) {

        new Thread(new Runnable() {

            public void run() {
                mTracker.setScreenName(screenName);
                mTracker.setAppVersion("1.1");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

        }).start();
    }


    /**
     * With false, the content is dimmed to 40% opacity and the content2 overlay is shown, and a
     * tap on the overlay closes all menus. With true, full opacity returns and the overlay is
     * hidden. The listener is set again on each disable.
     */
    public void enableDisableView (boolean enable) {

        if (enable) {
            content.setAlpha(1);
            content2.setVisibility(View.GONE);
        } else {
            content.setAlpha(0.4F);
            content2.setVisibility(View.VISIBLE);

            content2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideButtons();
                }
            });
        }
    }

    /**
     * forceOff closes the menu whatever its state; otherwise the menu toggles on its current
     * visibility. The button background switches between the over and base drawables to match. The
     * direction flag given to move is reversed for accountMenu because move treats that menu's
     * flag the opposite way.
     */
    private void openCloseMenu(boolean forceOff, LinearLayout menu, ImageButton button) {

        if (forceOff) {
            enableDisableView(true);
            if (menu == accountMenu) {
                move(menu, false);
            } else {
                move(menu, true);
            }
            button.setBackgroundResource(R.drawable.mf_menu1gomb_base);
        } else {

            if (menu.getVisibility() != View.VISIBLE) {

                button.setBackgroundResource(R.drawable.mf_menu1gomb_over);
                if (menu == accountMenu) {
                    move(menu, true);
                } else {
                    move(menu, false);
                }

                enableDisableView(false);
            } else {
                enableDisableView(true);
                if (menu == accountMenu) {
                    move(menu, false);
                } else {
                    move(menu, true);
                }
                button.setBackgroundResource(R.drawable.mf_menu1gomb_base);
            }
        }
    }

    /**
     * Restores opacity, closes every open menu and resets the four menu buttons to the base
     * background. It runs before each fragment change and when the overlay is tapped.
     */
    private void hideButtons() {

        enableDisableView(true);

        if (accountMenu.getVisibility() == View.VISIBLE) {
            // For accountMenu, false is the closing direction in move.
            move(accountMenu, false);
        }

        if (myFarmMenu.getVisibility() == View.VISIBLE) {
            move(myFarmMenu, true);
        }

        if (lexiconMenu.getVisibility() == View.VISIBLE) {
            move(lexiconMenu, true);
        }

        if (communicationMenu.getVisibility() == View.VISIBLE) {
            move(communicationMenu, true);
        }

        loginRegisterBtn.setBackgroundResource(R.drawable.mf_menu1gomb_base);
        myFarmBtn.setBackgroundResource(R.drawable.mf_menu1gomb_base);
        lexiconBtn.setBackgroundResource(R.drawable.mf_menu1gomb_base);
        communicationBtn.setBackgroundResource(R.drawable.mf_menu1gomb_base);
    }

    private void initUI() {
        appLogo = findViewById(R.id.activity_main_action_bar_app_logo);
        loginRegisterBtn = findViewById(R.id.activity_main_action_bar_account_btn);
        loginRegisterBtn.setBackgroundResource(R.drawable.mf_menu1gomb_base);
        backButton = findViewById(R.id.back_btn);
        logInBtn = findViewById(R.id.login_btn);
        loginImg = findViewById(R.id.login_image);
        registerBtn = findViewById(R.id.register_btn);
        registerImg = findViewById(R.id.register_image);
        myFarmBtn = findViewById(R.id.my_farm_menu_btn);
        lexiconBtn = findViewById(R.id.lexicon_menu_btn);
        communicationBtn = findViewById(R.id.forum_menu_btn);
        expertObservationsBtn = findViewById(R.id.expert_observations_btn);
        myLandsBtn = findViewById(R.id.my_lands_btn);
        myAlertsBtn = findViewById(R.id.my_alerts_btn);
        groundWorkBtn = findViewById(R.id.ground_work_btn);
        plantProtectionBtn = findViewById(R.id.plant_protection_btn);
        nationalWeatherBtn = findViewById(R.id.national_weather_btn);
        plantProtectionBtn = findViewById(R.id.plant_protection_btn);
        nationalWeatherBtn = findViewById(R.id.national_weather_btn);
        calendarBtn = findViewById(R.id.calendar_btn);
        plantsBtn = findViewById(R.id.plants_btn);
        bugsBtn = findViewById(R.id.bugs_btn);
        content2 = findViewById(R.id.content2);
        forumBtn = findViewById(R.id.forum_btn);
        contactBtn = findViewById(R.id.contact_btn);
        myFarmMenu = findViewById(R.id.my_farm_menu);
        lexiconMenu = findViewById(R.id.lexicon_menu);
        communicationMenu = findViewById(R.id.communication_menu);
        accountMenu = findViewById(R.id.account_menu);
        content = findViewById(R.id.fragment_container);
        FrameLayout loadingScreen = findViewById(R.id.activity_main_loading);
        ProgressBar pb = findViewById(R.id.activity_main_prgressbar);
        // The helper wraps the fragment container, the loading screen and the progress bar.
        progressBarHelper = new ProgressbarHelper(this.content, loadingScreen, pb, null);
        bottomMenu = findViewById(R.id.bottom_menu);
        final RelativeLayout myFarmMenuHeader = findViewById(R.id.my_farm_menu_header);
        // Must follow the helper's creation. The loading state it turns on blocks navigation until
        // ProgressBar(false) runs, for example in setAds or successfulLogin.
        ProgressBar(true);
        adImage = findViewById(R.id.ad_bar_image_view);
        closeAdButton = findViewById(R.id.ad_bar_close_button);
        upperAdBar = findViewById(R.id.upper_ad_bar);
        // The top ad bar starts hidden; buildAdsWhenFragmentChangin shows it.
        upperAdBar.setVisibility(View.GONE);
        actionBar = findViewById(R.id.my_action_bar);

        // Holds the seven top-level buttons in this order.
        menubuttons = new ArrayList<>();
        menubuttons.add(expertObservationsBtn);
        menubuttons.add(communicationBtn);
        menubuttons.add(lexiconBtn);
        menubuttons.add(backButton);
        menubuttons.add(myFarmBtn);
        menubuttons.add(appLogo);
        menubuttons.add(loginRegisterBtn);

        myFarmMenu.setOnTouchListener(new View.OnTouchListener() {
            // The Y position is read once, when the listener is created, and is not updated
            // afterwards. For myFarmMenu the listener sits on the menu itself; for the other two
            // menus it sits on their headers.
            float oldPosition = myFarmMenu.getY();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return menuTouch(oldPosition, event, myFarmMenu, myFarmBtn);
            }
        });

        final RelativeLayout lexiconMenuHeader = findViewById(R.id.lexicon_menu_header);
        lexiconMenuHeader.setOnTouchListener(new View.OnTouchListener() {
            float oldPosition = lexiconMenuHeader.getY();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return menuTouch(oldPosition, event, lexiconMenu, lexiconBtn);

            }
        });

        final RelativeLayout communicationMenuHeader = findViewById(R.id.communication_menu_header);
        communicationMenuHeader.setOnTouchListener(new View.OnTouchListener() {
            float oldPosition = communicationMenuHeader.getY();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return menuTouch(oldPosition, event, communicationMenu, communicationBtn);
            }
        });

    }

    // Closes the menu when it is dragged more than 50 px below its starting position
    public boolean menuTouch(float oldPosition, MotionEvent event, LinearLayout menu, ImageButton menuB) {
        // Returns true for DOWN and MOVE so the later events of the gesture keep arriving. UP and
        // other actions return false. For example, with oldPosition 100, a move to y 151 closes
        // the menu because 151 > 150, while y 150 does not.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (event.getY() > oldPosition + 50.0f) {
                openCloseMenu(true, menu, menuB);
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * The animation depends on which view it is, on isVertical and on the direction. Visibility is
     * set before the animation starts, so the animation plays over the final state. For
     * accountMenu the flag means the opposite: true shows it and false hides it. For example,
     * another menu in portrait with true gets move_down and GONE, while accountMenu in portrait
     * with true gets left_side and VISIBLE.
     */
    public void move (View view, boolean backToBottom) {

        Animation animation = null;

        if (view != this.accountMenu) {
            if (isVertical) {
                if (backToBottom) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down);
                } else {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up);
                }
            } else {
                if (backToBottom) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_side);
                } else {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_side);
                }
            }
        } else {
            if (isVertical) {
                if (backToBottom) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_side);
                } else {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_side);
                }
            } else {
                if (backToBottom) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_side_land);
                } else {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_side_land);
                }
            }
        }

        if (backToBottom) {
            if (view != this.accountMenu) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != this.accountMenu) {
                view.setVisibility(View.VISIBLE);
            }
            if (view == this.accountMenu) {
                view.setVisibility(View.GONE);
            }
        }
        view.startAnimation(animation);

    }

    /**
     * Keeps isProgressbarVisible in step with the overlay. Showing or hiding the overlay through
     * progressBarHelper directly would leave the navigation guards reading a stale flag.
     */
    public void ProgressBar(boolean show) {
        isProgressbarVisible = show;
        progressBarHelper.ShowProgressbar(show);
    }

    public void changeFragment(final Fragment fragment, final Bundle bundle, final String fragmentTag) {

        // While loading, the request is dropped, not queued.
        if (!isProgressbarVisible) {

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // A null active network means there is no network; the connected state itself is not
            // checked.
            if (activeNetwork == null) {

                // No connection: retry on tap
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeFragment(fragment, bundle, fragmentTag);
                    }
                });

                toastUp(getString(R.string.no_internet));
            } else {

                // A retry left from an earlier offline attempt is dropped.
                content.setOnClickListener(null);
                sendScreenView(fragmentTag);

                // These fields are set before the ad and reset steps below, so those steps see the
                // new tag.
                this.currentBundle = bundle;
                this.currentFragmentName = fragmentTag;
                this.currentFragment = fragment;

                // Ad rotation runs once for each fragment change that passes the connectivity
                // check.
                buildAdsWhenFragmentChangin(fragmentTag);

                // Clears the static marker and map view references in CustomMap so the next screen
                // does not pick up the previous screen's map.
                CustomMap.mMarker = null;
                if (CustomMap.mMapView != null) {
                    CustomMap.mMapView = null;
                }

                hideButtons();

                // Leaving the calendar clears its selection. For example, opening plants from the
                // calendar sets selectedCalendarItem back to -1.
                if (this.currentFragmentName != null && !this.currentFragmentName.equals("") && !currentFragmentName.equals(this.getString(R.string.calendar_fragment))) {
                    this.selectedCalendarItem = -1;
                    this.selectedCalendarItemView = null;
                }

                if (this.currentFragmentName != null && !this.currentFragmentName.equals("") && !currentFragmentName.equals(this.getString(R.string.my_land_detail_fragment))) {
                    this.lastLand = -1;
                }

                // The land list is the root screen, so it shows no back button.
                if (fragmentTag.equals(this.getString(R.string.my_land_fragment))) {
                    backButton.setVisibility(View.INVISIBLE);
                } else {
                    backButton.setVisibility(View.VISIBLE);
                }

                // Any navigation cancels a pending exit confirmation.
                beenHere = false;
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // The bundle is attached as arguments only when it is non-null. The entry is
                // pushed onto strictBackStack either way, with the same fragment instance that
                // gets committed.
                if (bundle != null) {
                    fragment.setArguments(bundle);
                    strictBackStack.AddBackStack(fragment, bundle, fragmentTag);
                } else {
                    strictBackStack.AddBackStack(fragment, null, fragmentTag);
                }

                fragmentTransaction.replace(R.id.fragment_container, fragment, fragmentTag);
                // The commit is skipped while the activity is finishing. commitAllowingStateLoss
                // lets it go through after the state has been saved, at the cost that this change
                // may be lost if the state is restored.
                if (!isFinishing()) {
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * The signature matches the android:onClick form; all it does is close the menus.
     */
    public void relativeLayoutOnClick(View view) {
        hideButtons();
    }

    public void backBtnOnClick(View view) {
        goBack();
    }

    /**
     * Steps in order: if the shared map allows scrolling, only lock it; otherwise restore the
     * view, then close the first open menu found (account, my farm, lexicon, communication), one
     * per press. If none is open, a second press on the land list exits, a first press there arms
     * the exit, and any other screen pops the back stack.
     */
    public void goBack() {

        if (CustomMap.mMap != null && CustomMap.mMap.getUiSettings().isScrollGesturesEnabled()) {
            CustomMap.lockMap(CustomMap.mContainer, CustomMap.mapInfo, this);
        } else {

            enableDisableView(true);

            loginRegisterBtn.setBackgroundResource(R.drawable.mf_menu1gomb_base);
            myFarmBtn.setBackgroundResource(R.drawable.mf_menu1gomb_base);
            lexiconBtn.setBackgroundResource(R.drawable.mf_menu1gomb_base);
            communicationBtn.setBackgroundResource(R.drawable.mf_menu1gomb_base);

            // Reset on every back press that gets past the map step.
            CommentsFragment.lastTargetId = 0;

            if (accountMenu.getVisibility() == View.VISIBLE) {
                move(accountMenu, false);
                beenHere = false;
            } else if (myFarmMenu.getVisibility() == View.VISIBLE) {
                move(myFarmMenu, true);
                beenHere = false;
            } else if (lexiconMenu.getVisibility() == View.VISIBLE) {
                move(lexiconMenu, true);
                beenHere = false;
            } else if (communicationMenu.getVisibility() == View.VISIBLE) {
                move(communicationMenu, true);
                beenHere = false;
            } else if (beenHere) {

                // finishAffinity, available from API 16, finishes this activity and the ones below
                // it in the same task. The older path finishes and then ends the process with
                // System.exit(0).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                } else {
                    MainActivity.this.finish();
                    System.exit(0);
                }
            } else {

                if (currentFragmentName.equals(getString(R.string.my_land_fragment))) {
                    // Arms the exit: the next back press with no menu open ends the app unless
                    // some navigation resets beenHere first.
                    beenHere = true;
                    backButton.setVisibility(View.INVISIBLE);
                    toastUp("Az app a következő vissza gombra bezárul.");
                } else {
                    // The popped entry is reopened through changeFragment. That applies the
                    // connectivity check and ad rotation again and hands the entry to AddBackStack
                    // again.
                    StrictBackStack.StrictBackStackEntry entry = strictBackStack.Pop();
                    changeFragment(entry.fragment, entry.bundle, entry.tag);
                }
            }
        }
    }

    private boolean isFragmentVisible(String fragmentTag) {
        fragmentManager = getSupportFragmentManager();
        // True only when a fragment with this tag is attached and visible. The menu buttons use
        // this to close the menus instead of creating the screen already shown.
        if (fragmentManager.findFragmentByTag(fragmentTag) != null && fragmentManager.findFragmentByTag(fragmentTag).isVisible()) {
            return true;
        } else {
            return false;
        }
    }

    public void hideKeyboard(View view) {

        // A null view is ignored, since a window token is needed to hide the keyboard.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public Location getMyLocation() {
        Location location= null;
        LocationManager locationManager = null;
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Returns null only when neither location permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;
        if (null != gpsLocation) {
            GPSLocationTime = gpsLocation.getTime();
        }

        long NetLocationTime = 0;

        if (null != networkLocation) {
            NetLocationTime = networkLocation.getTime();
        }

        // Picks the newer of the last known GPS and network fixes, with a missing fix counted as
        // time 0. For example, GPS time 5000 and network time 4000 give 1000 > 0, so GPS wins.
        // Equal times, or no GPS fix, give the network fix, which may itself be null.
        if (0 < GPSLocationTime - NetLocationTime) {
            location = gpsLocation;
        } else {
            location = networkLocation;
        }
        return location;

    }

    /**
     * Empty implementation shared by every listener interface that declares this method.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with reportActivityStop in onStop so analytics sees when the activity is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    // keyboard off
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_UP with a focused view is examined. The event is dispatched first so the tap
        // reaches its target and focus may move. The keyboard stays if the same view keeps focus
        // and the tap lands inside its on-screen rectangle, or if focus moved to another EditText.
        // Otherwise the keyboard is hidden and the focused view loses focus.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            if (v != null) {
                boolean result = super.dispatchTouchEvent(ev);
                View newV = getCurrentFocus();
                if (newV == null) {
                    // If the tap cleared focus, the old view is used so that a window token is
                    // still available.
                    newV = v;
                }
                if (newV.equals(v)) {
                    Rect outRect = new Rect();
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    outRect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
                    if (outRect.contains((int)ev.getX(), (int) ev.getY())) {
                        return result;
                    }
                }
                else if (newV instanceof EditText) {
                    return result;
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(newV.getWindowToken(), 0);
                newV.clearFocus();

                return result;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public void showLoginDialog() {

        // A title-less dialog in CustomDialog style, sized to full width and centred, holding the
        // inflated login layout. Both buttons check the email against the regex before starting a
        // task, and each task receives the dialog.
        final Dialog loginDialog = new Dialog(this, R.style.CustomDialog);
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.fragment_login, null, false);
        final EditText password = content.findViewById(R.id.fragment_login_password);
        final EditText email = content.findViewById(R.id.fragment_login_email);
        Button login = content.findViewById(R.id.fragment_login_login);
        Button forgotPassword = content.findViewById(R.id.fragment_login_forgot_password);

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (VALID_EMAIL_ADDRESS_REGEX.matcher(email.getText().toString()).find()) {
                    MacroTasks.ForgotPwTask forgotPwTask = new MacroTasks.ForgotPwTask(MainActivity.this, email.getText().toString(), loginDialog);
                    forgotPwTask.execute();
                } else {
                    toastUp("Hibás e-mail cím");
                }
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (VALID_EMAIL_ADDRESS_REGEX.matcher(email.getText().toString()).find()) {
                    checkDatas(email.getText().toString(), password.getText().toString(), loginDialog);
                } else {
                    toastUp("Hibás e-mail cím");
                }
            }
        });
        loginDialog.setContentView(content);

        Window window = loginDialog.getWindow();
        window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        loginDialog.show();
    }

    /**
     * Repeats the email check, rejects an empty password, and only then starts LoginTask with the
     * dialog; the last argument is null.
     */
    private void checkDatas(String email, String password, Dialog dialog) {

        if (!VALID_EMAIL_ADDRESS_REGEX.matcher(email).find()) {
            toastUp("Hibás e-mail cím");
        } else if (password.length() == 0 && password.equals("")) {
            toastUp("Hibás jelszó");
        } else {
            MacroTasks.LoginTask loginTask = new MacroTasks.LoginTask(this, email, password, dialog, null);
            loginTask.execute();
        }
    }

    /**
     * ProgressBar(false) must run before changeFragment, which ignores calls while the loading
     * flag is set. After a login the land list opens.
     */
    public void successfulLogin(Boolean success) {

        LoginManager.GetInstance(MainActivity.this).Log(this, true, success);
        ProgressBar(false);
        changeFragment(new MyLandFragment(), null, getString(R.string.my_land_fragment));
    }

    /**
     * Visibility is set before the animation starts, so the view already has its final state while
     * it animates.
     */
    public void startAnim (View view, int visibility, int animId) {

        Animation animation = AnimationUtils.loadAnimation(this, animId);
        view.setVisibility(visibility);
        view.startAnimation(animation);
    }

    /**
     * Maps each ad's page_id to a fragment tag, rebuilds adsList and adCounts with every count at
     * 0, overwrites the stored "ads" list, then shows one random ad as a popup and raises its
     * count to 1. This mutates the AdData objects passed in. It ends the startup loading state
     * with ProgressBar(false).
     */
    public void setAds(List<AdData> ads) {

        List<String> frS = new ArrayList<>();
        frS.add(getString(R.string.my_land_fragment));
        frS.add(getString(R.string.my_land_detail_fragment));
        frS.add(getString(R.string.alerts_fragment));
        frS.add(getString(R.string.plant_protection_fragment));
        frS.add(getString(R.string.national_weather_fragment));
        frS.add(getString(R.string.calendar_fragment));
        frS.add(getString(R.string.plants_fragment));
        frS.add(getString(R.string.plant_detail_fragment));
        frS.add(getString(R.string.bugs_fragment));
        frS.add(getString(R.string.bug_detail_fragment));
        frS.add(getString(R.string.forum_fragment));
        frS.add(getString(R.string.fragment_expert_observations));
        frS.add(getString(R.string.contact_fragment));
        frS.add(getString(R.string.profil_fragment));

        adCounts = new ArrayList<>();

        adsList = new ArrayList<>();

        for (int i = 0; i < ads.size(); i++) {

            // Only page_id 2 to 15 map to a tag, indexing frS from 0. For example, 2 maps to the
            // land list, 3 to land detail and 15 to the profile. Values such as 1 or 16 get "",
            // which buildAdsWhenFragmentChangin treats as matching every fragment.
            if (ads.get(i).page_id < 16 && ads.get(i).page_id > 1) {
                ads.get(i).fragment_tag = frS.get(ads.get(i).page_id - 2);
            } else {
                ads.get(i).fragment_tag = "";
            }

            adsList.add(ads.get(i));

            AdCount adCount = new AdCount();
            adCount.id = ads.get(i).id;
            adCount.det_id = ads.get(i).details_id;
            adCount.count = 0;

            adCounts.add(adCount);
            // The list is saved after each addition, so once the loop ends storage holds every ad
            // with count 0.
            setList("ads", adCounts);
        }

        // Makes the next fragment change skip its random popup, because one is shown just below.
        isFirstAd = true;

        if (adsList.size() > 0) {

            Random r = new Random();
            int a = r.nextInt(adsList.size());

            final PopUpDialog ad = new PopUpDialog();

            String finalUrl = adsList.get(a).url;
            if (!finalUrl.startsWith("http")) {
                finalUrl = "http://" + finalUrl;
            }

            AdCount adCount = new AdCount();

            // The shown ad is matched by both id and det_id. Its entry is replaced with a new
            // AdCount whose count is one higher, and the list is saved again.
            for (int i = 0; i < adCounts.size(); i++) {

                if (adCounts.get(i).det_id == adsList.get(a).details_id && adCounts.get(i).id == adsList.get(a).id) {

                    adCount.id = adCounts.get(i).id;
                    adCount.det_id = adCounts.get(i).det_id;
                    adCount.count = adCounts.get(i).count + 1;
                    adCounts.set(i, adCount);
                    setList("ads", adCounts);

                    break;
                }
            }

            View.OnClickListener close = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismissDialog();
                }
            };

            // An effectively final copy, so the anonymous listener can capture it.
            String finalFinalUrl = finalUrl;
            ad.showDialog(this, "", "X", adsList.get(a).image_url, close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalFinalUrl));
                    startActivity(myIntent);
                    ad.dismissDialog();
                }
            });
        }

        ProgressBar(false);
    }

    /**
     * Keeps ads whose tag equals fragmentName or is empty. page_part_id 1 makes an ad a top-bar
     * candidate, 9 a popup candidate and 10 both. One draw r in 0 to 5 then decides what is shown.
     * When adsList is null or empty, nothing changes, including the ad bar's visibility.
     */
    private void buildAdsWhenFragmentChangin(String fragmentName) {

        List<AdData> firstAds = new ArrayList<>();
        List<AdData> secondAds = new ArrayList<>();

        if (adsList != null && adsList.size() > 0) {
            for (int i = 0; i < adsList.size(); i++) {

                if (adsList.get(i).fragment_tag.equals(fragmentName) || adsList.get(i).fragment_tag.equals("")) {
                    if (adsList.get(i).page_part_id == 1 || adsList.get(i).page_part_id == 10) {
                        firstAds.add(adsList.get(i));
                    }

                    if (adsList.get(i).page_part_id == 9 || adsList.get(i).page_part_id == 10) {
                        secondAds.add(adsList.get(i));
                    }
                }
            }

            int r = new Random().nextInt(6);

            // A popup appears only when r is 3, a 1 in 6 chance, and not right after setAds.
            if (secondAds.size() > 0 && r < 4 && r > 2 && !isFirstAd) {
                int a = new Random().nextInt(secondAds.size());

                PopUpDialog ad = new PopUpDialog();

                String finalUrl = secondAds.get(a).url;
                if (!finalUrl.startsWith("http")) {
                    finalUrl = "http://" + finalUrl;
                }

                AdCount adCount = new AdCount();

                for (int i = 0; i < adCounts.size(); i++) {

                    if (adCounts.get(i).det_id == secondAds.get(a).details_id && adCounts.get(i).id == secondAds.get(a).id) {

                        adCount.id = adCounts.get(i).id;
                        adCount.det_id = adCounts.get(i).det_id;
                        adCount.count = adCounts.get(i).count + 1;
                        adCounts.set(i, adCount);
                        setList("ads", adCounts);

                        break;
                    }
                }

                View.OnClickListener close = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ad.dismissDialog();
                    }
                };

                String finalFinalUrl = finalUrl;
                ad.showDialog(this, "", "X", secondAds.get(a).image_url, close, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalFinalUrl));
                        startActivity(myIntent);
                        ad.dismissDialog();
                    }
                });
            }

            // Cleared even when nothing was shown, so only the first pass after setAds is
            // affected.
            isFirstAd = false;

            // The top bar appears when r is 4 or 5. For example, r = 5 with two candidates picks
            // one through nextInt(2). Any other r, including the popup case r = 3, hides the bar.
            if (firstAds.size() > 0 && r > 3) {

                int a = new Random().nextInt(firstAds.size());

                String finalUrl = firstAds.get(a).url;
                if (!finalUrl.startsWith("http")) {
                    finalUrl = "http://" + finalUrl;
                }

                upperAdBar.setVisibility(View.VISIBLE);

                // Only in portrait does the content get bottom padding of one action bar height
                // while the top ad bar is shown.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Nothing here removes this padding; it stays set after the bar hides.
                    this.content.setPadding(0, 0, 0, mActionBarHeightAsPixel);
                }

                AdCount adCount = new AdCount();

                for (int i = 0; i < adCounts.size(); i++) {

                    if (adCounts.get(i).det_id == firstAds.get(a).details_id && adCounts.get(i).id == firstAds.get(a).id) {

                        adCount.id = adCounts.get(i).id;
                        adCount.det_id = adCounts.get(i).det_id;
                        adCount.count = adCounts.get(i).count + 1;
                        adCounts.set(i, adCount);
                        setList("ads", adCounts);

                        break;
                    }
                }

                // Glide loads the image with a placeholder, centre crop and no fade-in.
                Glide.with(this).load(firstAds.get(a).image_url).placeholder(R.drawable.placeholder).centerCrop().dontAnimate().into(adImage);

                String finalFinalUrl = finalUrl;
                // A tap opens the URL with an ACTION_VIEW intent; unlike the popup, the bar stays
                // shown.
                adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalFinalUrl));
                        startActivity(myIntent);
                    }
                });
            } else {
                // The same hide-and-reflow sequence as the ad close button.
                upperAdBar.setVisibility(View.GONE);
                changed = true;
                Configuration config = new Configuration();
                config.orientation = getResources().getConfiguration().orientation;
                onConfigurationChanged(config);
                changed = false;
            }
        }
    }

    /**
     * A nested interface with the same single callback. MainActivity itself does not declare that
     * it implements this nested interface.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
