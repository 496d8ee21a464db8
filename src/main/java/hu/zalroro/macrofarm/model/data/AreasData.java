/*
 * Public-field holder for an area with an id, a name and a county.
 */
package hu.zalroro.macrofarm.model.data;

public class AreasData {

	public int id;
	public String name;
    public String county;
}
