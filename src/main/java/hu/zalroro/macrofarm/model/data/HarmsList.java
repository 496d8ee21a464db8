/*
 * Public-field holder for a harm's ids and name.
 */
package hu.zalroro.macrofarm.model.data;

public class HarmsList {

	public int id;
	public String name;
	public int harm_type_id;
	public int harm_group_id;
	
	
	/**
	 * Output looks like HarmsList{id=3, name='x', harm_type_id=1, harm_group_id=2}; a null name
	 * prints as 'null'.
	 */
	@Override
	public String toString() {
		return "HarmsList{" +
				"id=" + id +
				", name='" + name + '\'' +
				", harm_type_id=" + harm_type_id +
				", harm_group_id=" + harm_group_id +
				'}';
	}
}
