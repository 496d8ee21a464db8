/*
 * Public-field holder for a topic's id and name, with is_for_expert kept as an int.
 */
package hu.zalroro.macrofarm.model.data;

public class MainTopicData {
	public int id;
	public String name;
    public int is_for_expert;
}
