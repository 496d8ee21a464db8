/*
 * Plain holder linking an item id and name to a type id and a named group.
 */
package hu.zalroro.macrofarm.model.data;

public class SpecData {
    public int id;
    public int specId;
    public String name;
    public String Specname;
    public int typeId;
    public int groupID;
    public String groupname;
}
