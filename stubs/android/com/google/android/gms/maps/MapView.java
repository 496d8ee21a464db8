/*
 * Stand-in for Google Play services' MapView (com.google.android.gms.maps), which needs Google's
 * device services. A plain View that shows a placeholder colour and hands one GoogleMap stand-in
 * to getMapAsync; a click on it is a tap on the map at the camera's target.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x9C, 0xC4, 0x8A));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map.clickListener != null) {
                    map.clickListener.onMapClick(map.getCameraPosition().target);
                }
            }
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
