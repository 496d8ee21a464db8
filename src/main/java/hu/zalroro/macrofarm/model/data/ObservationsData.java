/*
 * Plain public fields with no logic. Harm, species and phenology each appear as an id plus a
 * readable name, while species group and species type are carried as names only.
 */
package hu.zalroro.macrofarm.model.data;

/**
 * Model - observations. It contains data of observation
 */

public class ObservationsData {
	public int id;
    /**
     * Dates and GPS coordinates are strings, and flags such as modifiable and is_vke are ints, so
     * parsing and checks fall to the code that reads them.
     */
    public String observation_date;
    public String first_appearance_date;
    public String gps_latitude;
    public String gps_longitude;
    public int harm_id;
    public String harm_name;
    public int observation_type_id;
    public int modifiable;
    public String created;
    public int created_by    ;
    public String modified      ;
    public int modified_by;
    public String species_name;
    public int species_id;
    public int is_vke;
    public int  pest_development_state_id;
    public int severity;
    public int trap_count;
    public String speciesgroup_name;
    public String spectype_name;
    public String phenology_start_date;
    public int species_phenology_id;
    public String species_phenology_name;
}
