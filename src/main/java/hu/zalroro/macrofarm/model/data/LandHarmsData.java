/*
 * Public-field holder that ties a harm (its name, id and type) to a plant and a land. It also
 * carries start, end, protection and day cell dates, all as strings, plus ads, a position and icon
 * indexes.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.List;

public class LandHarmsData {
	
	public int PlantId;

	public List<AdData> ads;
	public String Plantname;
	public String Planttype;
	public String HarmName;
	public int Harmtype;
    public int IsOptional;
	public String Start_date;
	public String End_date;
	public int position;
	public int Harmid;
	public int landId;
    public String protectionEndDate;
    public String protectionStartDate;
    public String dayCellDate;
	/**
	 * isProtected and isOrange start false; every other field starts at the Java default until it
	 * is set.
	 */
	public boolean isProtected = false;
    public boolean isOrange = false;
    public List<Integer> harmIconIndex;

    /**
     * Prints every field except isOrange and harmIconIndex. ads is printed through List.toString,
     * and AdData has no toString of its own, so each ad shows as its class name and hash.
     */
    @Override
    public String toString() {
        return "LandHarmsData{" +
                "PlantId=" + PlantId +
                ", ads=" + ads +
                ", Plantname='" + Plantname + '\'' +
                ", Planttype='" + Planttype + '\'' +
                ", HarmName='" + HarmName + '\'' +
                ", Harmtype=" + Harmtype +
                ", IsOptional=" + IsOptional +
                ", Start_date='" + Start_date + '\'' +
                ", End_date='" + End_date + '\'' +
                ", position=" + position +
                ", Harmid=" + Harmid +
                ", landId=" + landId +
                ", isProtected=" + isProtected +
                ", protectionEndDate='" + protectionEndDate + '\'' +
                ", protectionStartDate='" + protectionStartDate + '\'' +
                ", dayCellDate='" + dayCellDate + '\'' +
                '}';
    }
}
