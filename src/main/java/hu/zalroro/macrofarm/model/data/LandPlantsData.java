/*
 * Public-field holder pairing a species id and a species group id with an index.
 */
package hu.zalroro.macrofarm.model.data;

public class LandPlantsData {

	public int speciesid;
	public int index;
    public int speciesGroopid;
	
}
