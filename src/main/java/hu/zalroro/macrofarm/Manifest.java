/*
 * Constant holder giving the app's MAPS_RECEIVE permission name as a string.
 */
package hu.zalroro.macrofarm;

/**
 * GoogleMap apihoz kell.
 */
public final class Manifest {
    public static final class permission {

        public static final String MAPS_RECEIVE = "hu.zalroro.macrofarm.permission.MAPS_RECEIVE";
    }
}
