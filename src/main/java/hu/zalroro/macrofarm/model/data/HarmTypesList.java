/*
 * Public-field holder with an id, a name and a harm_type_id.
 */
package hu.zalroro.macrofarm.model.data;

public class HarmTypesList {
	
	public int id;
    public String name;
    public int harm_type_id;
}
