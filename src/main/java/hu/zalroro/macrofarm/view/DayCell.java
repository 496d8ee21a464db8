/*
 * Plain state holder for one calendar day: a date, a colour, several protection, selection and
 * today flags, and arrays of bug and mushroom names, plus land and spraying lists. The full
 * constructor sets every field except the two lists, which are only filled through their setters.
 */
package hu.zalroro.macrofarm.view;

import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.SprayingWS;

import java.util.Date;
import java.util.List;

public class DayCell {

    private boolean isProtected;
    private boolean isProtectedFirst;
    private boolean isProtectedLast;
    private boolean isSelected;
    private boolean isToday;
    private boolean isBugsProtected;
    private boolean isMushroomProtected;
    private Date date;
    /**
     * The arrays are stored and returned by reference. Changes a caller makes to an array it
     * passed in, or to the one returned by getMushrooms, show up in this cell.
     */
    private String[] bugs;
    private String[] mushrooms;
    private int color;
    private List<LandData> landData;
    private List<SprayingWS> sprayingWSListData;

    /**
     * Nine arguments are positional: colour comes second, and seven booleans follow in the order
     * bugs, mushroom, protected, first, last, selected, today. Swapping two of them compiles
     * without error.
     */
    public DayCell(Date date, int color, boolean isBugsProtected, boolean isMushroomProtected,
                   boolean isProtected, boolean isProtectedFirst, boolean isProtectedLast, boolean isSelected, boolean isToday, String[] bugs, String[] mushrooms) {
        this.date = date;
        this.color = color;
        this.isBugsProtected = isBugsProtected;
        this.isMushroomProtected = isMushroomProtected;
        this.isProtected = isProtected;
        this.isProtectedFirst = isProtectedFirst;
        this.isProtectedLast = isProtectedLast;
        this.isSelected = isSelected;
        this.isToday = isToday;
        this.bugs = bugs;
        this.mushrooms = mushrooms;
    }

    /**
     * Leaves every field at its Java default: flags false, colour 0, and date, arrays and lists
     * null.
     */
    public DayCell(){}

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isProtected() {
        return this.isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public boolean isProtectedFirst() {
        return this.isProtectedFirst;
    }

    public void setProtectedFirst(boolean isProtectedFirst) {
        this.isProtectedFirst = isProtectedFirst;
    }

    public boolean isProtectedLast() {
        return this.isProtectedLast;
    }

    public void setProtectedLast(boolean isProtectedLast) {
        this.isProtectedLast = isProtectedLast;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isToday() {
        return this.isToday;
    }

    public void setToday(boolean isToday) {
        this.isToday = isToday;
    }

    public boolean isBugsProtected() {
        return this.isBugsProtected;
    }

    public void setBugsProtected(boolean isBugsProtected) {
        this.isBugsProtected = isBugsProtected;
    }

    public boolean isMushroomProtected() {
        return this.isMushroomProtected;
    }

    public void setMushroomProtected(boolean isMushroomProtected) {
        this.isMushroomProtected = isMushroomProtected;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The index must be from 0 to getBugsLength() - 1, otherwise an ArrayIndexOutOfBoundsException
     * is thrown. The call throws a NullPointerException while the array is null, as after the
     * empty constructor.
     */
    public String getBugs(int i) {
        return this.bugs[i];
    }

    /**
     * Throws a NullPointerException until setBugs or the full constructor supplies an array.
     */
    public int getBugsLength() {
        return this.bugs.length;
    }

    /**
     * Like getBugsLength, this needs a non-null mushrooms array.
     */
    public int getMushroomsLength() {
        return this.mushrooms.length;
    }

    public void setBugs(String[] bugs) {
        this.bugs = bugs;
    }

    public String[] getMushrooms() {
        return mushrooms;
    }

    public void setMushrooms(String[] mushrooms) {
        this.mushrooms = mushrooms;
    }

    /**
     * Null until setLandData runs, because neither constructor sets it.
     */
    public List<LandData> getLandData() {
        return this.landData;
    }

    public void setLandData(List<LandData> landData) {
        this.landData = landData;
    }

    /**
     * Null until setSprayingWSListData runs, because neither constructor sets it.
     */
    public List<SprayingWS> getSprayingWSListData() {
        return sprayingWSListData;
    }

    public void setSprayingWSListData(List<SprayingWS> sprayingWSListData) {
        this.sprayingWSListData = sprayingWSListData;
    }
}
