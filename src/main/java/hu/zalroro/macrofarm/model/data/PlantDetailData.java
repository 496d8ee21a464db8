/*
 * Public-field holder for a plant's names and description, together with image strings, a Harms
 * list and PhenomonImages entries.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.ArrayList;
import java.util.List;

public class PlantDetailData {

	
	public String name;
	public String alternate_name;
	public ArrayList<Harms> harms;
    public ArrayList<PhenomonImages> phenomonImages;
	public String description;
	public List<String> images;
}
