/*
 * Public-field holder for a feedback record; dates and GPS coordinates are strings, so any parsing
 * falls to the code that reads them, and modifiable is an int.
 */
package hu.zalroro.macrofarm.model.data;

public class FeedbackData {
    public int id;
    public String feedback_date;
    public String first_appearance_date;
    public String gps_latitude;
    public String gps_longitude;
    public int harm_id;
    public String harm_name;
    public int created_by;
    public int modifiable;
    public String created;
    public String modified;
    public String feedback_type;
    public int feedback_type_id;

}
