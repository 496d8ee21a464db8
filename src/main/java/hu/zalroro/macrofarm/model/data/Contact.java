/*
 * Public-field holder for one contact's name, email and phone, all as strings.
 */
package hu.zalroro.macrofarm.model.data;

public class Contact {
    public String name;
    public String email;
    public String phone;

}
