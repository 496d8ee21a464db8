/*
 * Public-field holder that groups the privacy and term texts with a list of Contact entries.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.List;

public class Content {
    public String privacy;
    public String term;
    public List<Contact> contacts;

}
