/*
 * Public-field holder for one harm's full record: several names, type and group ids, four text
 * sections, a SpecTypeData list, Agent entries and image strings.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.List;

public class HarmsDataWS {
	
	public int id;
    public String name;
    public String scientific_name;
    public String alternate_name;
    public int harm_type_id;
    public int harm_group_id;
    public String description;
    public String symptoms;
    public String spread;
    public String protection;
    public List<SpecTypeData> species;
    public List<Agent> Agent;
    public List<String> images;
}
