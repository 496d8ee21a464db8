/*
 * Groups three lists of MapsData, one per map category, all with the same record type.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.List;

public class WeatherMapsData {
    public List<MapsData> Agromet_Maps;
    public List<MapsData> Warning_Maps;
    public List<MapsData> UV_Maps;
}
