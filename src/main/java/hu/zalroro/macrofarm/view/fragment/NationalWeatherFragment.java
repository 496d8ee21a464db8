/*
 * Shows national weather maps in four tabs: agrometeorology, UV and warning images chosen from a
 * dropdown, and a radar web page. onCreateView looks up the views and starts a task that receives
 * this fragment. SetData takes the fetched WeatherMapsData, binds the four buttons to Switch and
 * opens the agro tab. Switch resets every tab button, marks the chosen one and either calls
 * setSpinner or loads the radar page. setSpinner adds a fresh dropdown whose selection loads the
 * matching map URL into the image view with Glide. findViews has to run before SetData, because
 * the buttons and mMainButtons come from it.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jsibbold.zoomage.ZoomageView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.MacroTasks;
import hu.zalroro.macrofarm.model.data.WeatherMapsData;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NationalWeatherFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    ZoomageView mMapImage;
    WebView mRadarWeb;
    TextView mUvNotAvaiable;
    TextView mOMSZtext;
    LinearLayout mButtonsLayout;
    private MainActivity m = null;
    public Button mAgroMeteorology;
    public Button mRadar;
    public Button mUV;
    public Button mWarning;
    /**
     * The four tab buttons, collected in findViews so Switch can reset their selected state and
     * opacity together.
     */
    List<Button> mMainButtons = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m = (MainActivity)getActivity();
        View v = inflater.inflate(R.layout.fragment_national_weather, container, false);
        findViews(v);
        // Fetches the map data asynchronously; the tab buttons have no click handlers until
        // SetData runs.
        new MacroTasks.GetWeatherMapsTask(m, this).execute();
        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    public void findViews (View v) {
        mMapImage = v.findViewById(R.id.fragment_national_weather_mapimage);
        // The map image stays fixed and centered; zoom and panning are turned off.
        mMapImage.setZoomable(false);
        mMapImage.setTranslatable(false);
        mMapImage.setAutoCenter(true);
        mUvNotAvaiable = v.findViewById(R.id.fragment_national_weather_uvnotenabled);
        // The image height is set to the activity's width field, so it depends on m being assigned
        // before findViews.
        mMapImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m.width));
        mRadar = v.findViewById(R.id.fragment_national_weather_radar);
        mAgroMeteorology = v.findViewById(R.id.fragment_national_weather_agrometeorology);
        mUV = v.findViewById(R.id.fragment_national_weather_uv);
        mWarning = v.findViewById(R.id.fragment_national_weather_warning);
        mButtonsLayout = v.findViewById(R.id.fragment_national_weather_buttonsLayout);
        mRadarWeb = v.findViewById(R.id.fragment_national_weather_radar_webview);
        mOMSZtext = v.findViewById(R.id.fragment_national_weather_textView);
        mMainButtons.add(mRadar);
        mMainButtons.add(mAgroMeteorology);
        mMainButtons.add(mUV);
        mMainButtons.add(mWarning);
        // Tapping this text opens the radar page in an outside app through an ACTION_VIEW intent.
        mOMSZtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://met.hu/idojaras/aktualis_idojaras/radar/"));
                m.startActivity(browserIntent);
            }
        });
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * Each listener captures this maps object, so after a later SetData call the buttons work from
     * the newest data.
     */
    public void SetData(final WeatherMapsData maps) {

        mUV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch("UV", maps);
            }
        });
        mAgroMeteorology.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch("AGRO", maps);
            }
        });
        mWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch("WARNING", maps);
            }
        });
        mRadar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch("RADAR", maps);
            }
        });
        // Agrometeorology is the tab shown first.
        Switch("AGRO", maps);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void Switch(String s, final WeatherMapsData data) {
        // Removes the previous tab's dropdown so that only one is present. The radar tab and an
        // out-of-season UV tab add none, which leaves this area empty.
        mButtonsLayout.removeAllViews();
        // Clears every tab's marking, then the chosen case marks its button as selected at half
        // opacity.
        for (Button b : mMainButtons) {
            b.setSelected(false);
            b.setAlpha(1);
        }
        SimpleDateFormat sdf;
        Calendar cal;
        switch (s) {
            case "UV":
                // "MM" gives two digits from 01 to 12, which parseInt turns into 1 to 12. April
                // gives 4, which is below 5, so the notice shows instead of the image; June gives
                // 6, so the UV dropdown is built.
                sdf = new SimpleDateFormat("MM");
                cal = Calendar.getInstance();
                // UV maps are only offered from May to September
                if ((Integer.parseInt(sdf.format(cal.getTime())) < 5) || (Integer.parseInt(sdf.format(cal.getTime()))>9)) {
                    mMapImage.setVisibility(View.GONE);
                    mUvNotAvaiable.setVisibility(View.VISIBLE);
                } else {
                    mMapImage.setVisibility(View.VISIBLE);
                    mUvNotAvaiable.setVisibility(View.GONE);
                    List<String> temp = new ArrayList<>();
                    // UV dropdown entries are the maps' created values, which setSpinner later
                    // uses to find the URL.
                    for (int i = 0; i < data.UV_Maps.size(); i++) {
                        temp.add(data.UV_Maps.get(i).created);
                    }
                    setSpinner(data, temp, "UV");
                }
                mRadarWeb.setVisibility(View.GONE);
                mUV.setSelected(true);
                mUV.setAlpha(0.5f);
                break;
            case "AGRO":
                mUvNotAvaiable.setVisibility(View.GONE);
                mAgroMeteorology.setSelected(true);
                mRadarWeb.setVisibility(View.GONE);
                mMapImage.setVisibility(View.VISIBLE);
                mAgroMeteorology.setAlpha(0.5f);
                // Agro and warning dropdown entries are map names, matched against name when an
                // entry is picked.
                List<String> temp = new ArrayList<>();
                for (int i = 0; i < data.Agromet_Maps.size(); i++) {
                    temp.add(data.Agromet_Maps.get(i).name);
                }
                setSpinner(data, temp, "AGRO");
                break;
            case "WARNING":
                mWarning.setSelected(true);
                mUvNotAvaiable.setVisibility(View.GONE);
                mRadarWeb.setVisibility(View.GONE);
                mWarning.setAlpha(0.5f);
                mMapImage.setVisibility(View.VISIBLE);
                List<String> temp1 = new ArrayList<>();
                for (int i = 0; i < data.Warning_Maps.size(); i++) {
                    temp1.add(data.Warning_Maps.get(i).name);
                }
                setSpinner(data, temp1, "WARNING");
                break;
            case "RADAR":
                mRadar.setSelected(true);
                mUvNotAvaiable.setVisibility(View.GONE);
                // Radar shows the WebView and hides both the image and the UV notice. No dropdown
                // is added.
                mRadarWeb.setVisibility(View.VISIBLE);
                mMapImage.setVisibility(View.GONE);
                mRadar.setAlpha(0.5f);
                // JavaScript is enabled for the radar page. With a wide viewport and overview
                // mode, the page lays out at its own viewport width and is zoomed out to fit the
                // view.
                mRadarWeb.getSettings().setJavaScriptEnabled(true);
                mRadarWeb.getSettings().setLoadWithOverviewMode(true);
                mRadarWeb.setHorizontalScrollBarEnabled(false);
                mRadarWeb.getSettings().setUseWideViewPort(true);
                mRadarWeb.setWebViewClient(new WebViewClient());
                LinearLayout.LayoutParams params;
                // The WebView is wider than m.width: with m.width at 1000 it gets 1400 in portrait
                // and 1230 in landscape, while the height wraps content.
                if (m.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    params = new LinearLayout.LayoutParams((int)(m.width * 1.4), LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    params = new LinearLayout.LayoutParams((int)(m.width * 1.23), LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                // The margins are in pixels: 30 on the left and right, 20 on the top and bottom.
                params.setMargins(30,20,30,20);
                mRadarWeb.setLayoutParams(params);
                // The page is loaded again each time the radar tab is chosen, along with the
                // settings above.
                mRadarWeb.loadUrl("https://www.met.hu/idojaras/aktualis_idojaras/radar/main.php?ful=mo&fulmenu=aktualis_idojaras/radar#aktp");
                break;
        }
    }
    /**
     * Creates a new dropdown in code for one tab and adds it to mButtonsLayout. Origin tells its
     * listener which map list the labels came from.
     */
    public void setSpinner(final WeatherMapsData data, final List<String> list, final String origin) {
        ArrayAdapter spinnerAdapterDay = new ArrayAdapter(m, R.layout.item_land_addplants_spinner, list);
        final Spinner spinner = new Spinner(m);
        // The dropdown height is a share of the activity's height field: with m.height at 1600 it
        // is 100 in portrait and 200 in landscape.
        if (m.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m.height / 16));
        } else {
            spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m.height / 8));
        }
        spinner.setBackgroundResource(R.drawable.dropdown_down);
        spinner.setPopupBackgroundResource(R.color.background);
        spinner.setAdapter(spinnerAdapterDay);
        spinner.setGravity(Gravity.CENTER_HORIZONTAL);
        // Finds maps by comparing the picked label with each entry. If several maps share a label,
        // each match starts a load into the same image, and the later load replaces the earlier
        // one.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (origin.equals("WARNING")) {
                    for (int i = 0; i < data.Warning_Maps.size(); i++) {
                        if (list.get(position).equals(data.Warning_Maps.get(i).name)) {
                            Glide
                                    .with(m)
                                    .load(data.Warning_Maps.get(i).url)
                                    .placeholder(R.drawable.placeholder)
                                    .dontAnimate()
                                    .into(mMapImage);
                        }
                    }
                } else if (origin.equals("UV")) {
                    // UV maps are matched on created, the same field used for their labels in
                    // Switch.
                    for (int i = 0; i < data.UV_Maps.size(); i++) {
                        if (list.get(position).equals(data.UV_Maps.get(i).created)) {
                            Glide
                                    .with(m)
                                    .load(data.UV_Maps.get(i).url)
                                    .placeholder(R.drawable.placeholder)
                                    .dontAnimate()
                                    .into(mMapImage);
                        }
                    }
                } else {
                    // Every origin other than WARNING and UV, including AGRO, is looked up in the
                    // agrometeorology maps.
                    for (int i = 0; i < data.Agromet_Maps.size(); i++) {
                        if (list.get(position).equals(data.Agromet_Maps.get(i).name)) {
                            Glide
                                    .with(m)
                                    .load(data.Agromet_Maps.get(i).url)
                                    .placeholder(R.drawable.placeholder)
                                    .dontAnimate()
                                    .into(mMapImage);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Shown in the area that Switch cleared.
        mButtonsLayout.addView(spinner);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
