/* Stand-in for Google Play services' UiSettings (com.google.android.gms.maps): keeps the flags. */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean scrollGestures = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }

    /**
     * Ignored here; Google Maps turns zoom gestures on or off.
     */
    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
