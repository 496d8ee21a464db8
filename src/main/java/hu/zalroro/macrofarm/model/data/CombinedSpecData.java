/*
 * Flat public-field holder that joins a species group, a species, a species type and a species
 * type phenology, each as an id and a name, plus the phenology's list order.
 */
package hu.zalroro.macrofarm.model.data;

public class CombinedSpecData {
    public int species_groupid;
    public int speciesid;
    public int species_typeid;
    public int species_type_phenologyid;
    public String species_group_name;
    public String species_name;
    public String species_type_name;
    public String species_type_phenology_name;
    public int species_type_phenology_list_order;
}
