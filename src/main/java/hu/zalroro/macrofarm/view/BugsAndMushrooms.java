/*
 * Mutable holder for one named pest entry: a name, a flag that sets bugs apart from mushrooms, and
 * a protected flag.
 */
package hu.zalroro.macrofarm.view;

public class BugsAndMushrooms {

    private String name;

    private boolean isBug;

    private boolean isProtected;

    /**
     * isProtected keeps Java's default of false when this two-argument constructor is used.
     */
    public BugsAndMushrooms(String name, boolean isBug) {
        this.name = name;
        this.isBug = isBug;
    }

    public BugsAndMushrooms(String name, boolean isBug, boolean isProtected) {
        this.name = name;
        this.isBug = isBug;
        this.isProtected = isProtected;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String s) {
        this.name = s;
    }

    public boolean isBug() {
        return this.isBug;
    }

    public void setBug(boolean isBug) {
        this.isBug = isBug;
    }

    public boolean isProtected() {
        return this.isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }
}
