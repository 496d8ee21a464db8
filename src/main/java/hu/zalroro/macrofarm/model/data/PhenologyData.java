/*
 * Public-field holder for an id and a name; no logic.
 */
package hu.zalroro.macrofarm.model.data;

public class PhenologyData {
	
	public int id;
	public String name;
	
}
