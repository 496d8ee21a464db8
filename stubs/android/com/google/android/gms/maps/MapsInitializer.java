/* Stand-in for Google Play services' MapsInitializer (com.google.android.gms.maps): nothing to load. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
