/*
 * Holds an image url, a name and a list order; the three-argument constructor sets all three,
 * while the empty one sets none.
 */
package hu.zalroro.macrofarm.model.data;

public class PhenomonImages {

    public String url;
    public String name;
    public int list_order;

    public PhenomonImages() {}

    public PhenomonImages(String url, String name, int list_order) {
        this.url = url;
        this.name = name;
        this.list_order = list_order;
    }
}
