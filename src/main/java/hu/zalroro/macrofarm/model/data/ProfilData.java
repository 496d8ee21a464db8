/*
 * Plain holder for one user profile: identity strings plus several int fields, including is_vke,
 * which is an int and not a boolean.
 */
package hu.zalroro.macrofarm.model.data;

public class ProfilData {
    public String name;
    public String email;
    public String user_name;
    public int user_type_id;
    public int is_vke;
    public int user_sub_type_id;
    public String expert_identifier;
    public int warning_level;
    public int forecast_level;
    public int warning_level_push;
    public int forecast_level_push;
}
