/*
 * Holds a longitude and latitude pair as doubles; the empty constructor leaves both at 0.
 */
package hu.zalroro.macrofarm.model.data;

public class GpsFromEovData {
    public double lng;
    public double lat;

    public GpsFromEovData() {
    }
}
