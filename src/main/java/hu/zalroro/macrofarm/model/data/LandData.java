/*
 * Holds one land: its ids and names, its size, its coordinates in several forms, and the plant,
 * harm, weather and warning lists tied to it. clone copies the object field by field through
 * reflection.
 */
package hu.zalroro.macrofarm.model.data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LandData implements Cloneable {

	public int Landid;
	public String Regionname;
	public String Farmname;
	public String Size;
	public String Lat;
	public String Lon;
	public double xEOV;
	public double yEOV;
	public double Gridx;
	public double Gridy;


	public ArrayList<PlantData> PlantsData;
	public List<LandHarmsData> HarmData;
	public List<WeekWeatherData> WeekWeatherRecords;
	public List<WeekWeatherData> TudayWeather;
	public List<WeekWeatherData> mWeekWeather;
	public List<Warnings> warnings;
	public String mapimage;
	public String url;

    /**
     * The copy is shallow: lists and strings are shared with the original, so a change to a list
     * made through one object shows in the other. Only fields declared by the runtime class are
     * copied, that class needs an accessible no-argument constructor, and any failure returns null
     * instead of throwing.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            LandData copy = (LandData) this.getClass().newInstance();
            for(Field field : this.getClass().getDeclaredFields()){
                    field.setAccessible(true);
                    Object value = field.get(this);
                    field.set(copy, value);
            }
            return copy;
        } catch(Exception e){
            return null;
        }
    }

}
