/*
 * Plain holder for one forecast time step. It carries numeric readings, a long time value, several
 * int warning fields with matching message strings, a list of integer harm indexes and one nested
 * Warnings object. Only fields are declared, so nothing here checks ranges or fills in defaults.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.List;

public class WeekWeatherData {

    public int order_id;
    public long ValTime;
    public double PrecProb;
    public double PrecProb1h;
    public double Prec;
    public double Prec6h;
    public double T2;
    public double Tmax6h;
    public double Tmin6h;
    public double RHU2;
    public double WSpeed10;
    public double WSpeed6h;
    public int weather;
    public int weather6h;
    public double STL1;
    public double SMI1;
    public int size;
    public boolean last4;
    public boolean next12;
    public int groundWorkingWarning;
    public int morbicWarning;
    public String morbicMessage;
    public String groundWorkmessage;
    public List<Integer> harmIndexes;
    public String sprayingMessage;
    public int sprayingWarning;
    public String cloudMessage;
    public String bugMessage;
    public int bugWarning;

    public Warnings warning;

}
