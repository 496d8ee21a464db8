/*
 * Holds a single url string; no logic.
 */
package hu.zalroro.macrofarm.model.data;

public class Images {
	public String url;
}
