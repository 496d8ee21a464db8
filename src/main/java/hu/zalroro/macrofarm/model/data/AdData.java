/*
 * Public-field holder for an ad record: display text, an image url, a validity range as strings,
 * and the ids, fragment tag and url it is linked to.
 */
package hu.zalroro.macrofarm.model.data;

public class AdData {

	public int id;
	public String name;
	public String caption;
	public String remark;
	public String image_url;
	
	public String valid_from;
	public String valid_to;
	
	public int species_type_id;
	public int harm_id;
	
	public int details_id;
	public int page_id;
	public int page_part_id;
	
	public String fragment_tag;
	public String url;
}
