/*
 * Public-field holder with no logic: a named entry with a url, species group and species ids, a
 * list position, a land id, and a validity range kept as strings.
 */
package hu.zalroro.macrofarm.model.data;

public class ActualPhenologyData {
	public String name;
	public String url;
	public int species_group_id;
	public int species_id;
	public int list_order;
    public String valid_from;
    public String valid_to;
    public int land_id;
}
