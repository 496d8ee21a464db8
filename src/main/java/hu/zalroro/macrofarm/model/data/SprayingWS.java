/*
 * Plain holder for one spraying record: start and end as strings, land and species ids with names,
 * a remark and a list of Harms.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.List;

public class SprayingWS {
    public int id;
    public String start_date;
    public String end_date;
    public int land_id;
    public String landname;
    public int species_id;
    public String species_name;
    public String remark;
    public List<Harms> harms;
}
