/*
 * Public-field holder for a map entry: url, name, a created string, and dayfromTuday and type as
 * ints.
 */
package hu.zalroro.macrofarm.model.data;

public class MapsData {

	public String url;
	public String created;
	public String name;
    public int dayfromTuday;
    public int type;
	
}
