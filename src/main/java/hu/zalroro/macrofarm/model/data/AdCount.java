/*
 * Public-field holder pairing an id and det_id with a count; no logic.
 */
package hu.zalroro.macrofarm.model.data;

public class AdCount {

	
	public int id;
	public int det_id;
	public int count;
}
