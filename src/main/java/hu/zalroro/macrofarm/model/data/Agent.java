/*
 * Public-field holder with an id, a name and two free-text strings; no logic.
 */
package hu.zalroro.macrofarm.model.data;

public class Agent {

    public int id;
    public String name;
    public String agents;
    public String agents_quiescence;
}
