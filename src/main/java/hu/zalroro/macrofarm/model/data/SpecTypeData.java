/*
 * Plain holder for a type with an id, a name and an alternate name.
 */
package hu.zalroro.macrofarm.model.data;

public class SpecTypeData {
    public int id;
    public String name;
    public String alternate_name;

}
