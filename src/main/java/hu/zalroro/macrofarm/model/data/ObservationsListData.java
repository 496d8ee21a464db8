/*
 * Compact public-field row for an observation list: a date, display names, the id, typeId and
 * modifiable.
 */
package hu.zalroro.macrofarm.model.data;

public class ObservationsListData
{
    public String date;
    public String harmName;
    public String spectypeName;
    public String speciesName;
    public int id;
    public int typeId;
    public int modifiable ;
}
