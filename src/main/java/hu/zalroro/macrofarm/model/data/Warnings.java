/*
 * Plain holder for one named warning with a description, an int level and an int day.
 */
package hu.zalroro.macrofarm.model.data;

public class Warnings {
    public String name;
    public String description;
    public int level;
    public int day;

}
