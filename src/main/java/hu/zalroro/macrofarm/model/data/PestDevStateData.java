package hu.zalroro.macrofarm.model.data;

/**
 * Model - pest development states. It contains data of pest development states
 * id, identifies a state
 * name, name of the state
 */

public class PestDevStateData {

	/**
	 * Explicit no-arg constructor; list_order stays 0 until set.
	 */
	public PestDevStateData(){
	}
	
	public int id;
	public String name;
	public int list_order;
}
