/*
 * Holds a name together with a list of Integer values.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.List;

public class ListData {

    public String name;
    public List<Integer> datas;
}
