/*
 * Carries the same three public fields as HarmTypesList: id, name and harm_type_id.
 */
package hu.zalroro.macrofarm.model.data;

public class Harms {
    public int id;
    public String name;
    public int harm_type_id;
}
