/*
 * Plain holder pairing a species type id with a name.
 */
package hu.zalroro.macrofarm.model.data;

public class SpeciesData {
    public int species_type_id;
    public String name;
}
