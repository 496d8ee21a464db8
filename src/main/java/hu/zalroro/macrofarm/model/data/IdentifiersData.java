/*
 * Stateless helpers that turn weather readings and harm levels into drawable resource ids and
 * Hungarian display text. getCloudImage maps a numeric weather code and a day number to one of the
 * image1 to image44 drawables, and getCloudText maps those drawables back to a phrase, so the two
 * work as a pair. getSprayingIcon rates one WeekWeatherData record as level 1, 2 or 3 (green,
 * yellow or red per its comments), and getDailySprayingIcon folds a list of such ratings into one
 * level. No fields are held, so the methods can be called in any order.
 */
package hu.zalroro.macrofarm.model.data;

import android.util.Log;

import hu.zalroro.macrofarm.R;

import java.util.List;

public class IdentifiersData {


    /**
     * Returns the Hungarian phrase for a drawable id such as one from getCloudImage. Many
     * drawables come in pairs that share a phrase, such as image1 and image2, so the day variant
     * that getCloudImage picks does not change the text.
     */
    public String getCloudText(int imageId) {
        String cloudtext = "";
        switch (imageId) {
            case R.drawable.image1:
                cloudtext = "derült idő";
                break;
            case R.drawable.image2:
                cloudtext = "derült idő";
                break;
            case R.drawable.image3:
                cloudtext = "felhős idő";
                break;
            case R.drawable.image4:
                cloudtext = "felhős idő";
                break;
            case R.drawable.image5:
                cloudtext = "közepesen felhős idő";
                break;
            case R.drawable.image6:
                cloudtext = "közepesen felhős idő";
                break;
            case R.drawable.image7:
                cloudtext = "erősen felhős idő";
                break;
            case R.drawable.image8:
                cloudtext = "erősen felhős idő";
                break;
            case R.drawable.image9:
                cloudtext = "borult idő";
                break;
            case R.drawable.image10:
                cloudtext = "fátyolfelhős idő";
                break;
            case R.drawable.image11:
                cloudtext = "fátyolfelhős idő";
                break;
            case R.drawable.image12:
                cloudtext = "ködös idő";
                break;
            case R.drawable.image13:
                cloudtext = " derült, párás idő";
                break;
            case R.drawable.image14:
                cloudtext = " derült, párás idő";
                break;
            case R.drawable.image15:
                cloudtext = "közepesen felhős, párás idő";
                break;
            case R.drawable.image16:
                cloudtext = "közepesen felhős, párás idő";
                break;
            case R.drawable.image17:
                cloudtext = "borult, párás idő";
                break;
            case R.drawable.image18:
                cloudtext = "erősen fátyolfelhős idő";
                break;
            case R.drawable.image19:
                cloudtext = "erősen fátyolfelhős idő";
                break;
            case R.drawable.image20:
                cloudtext = "szitálás";
                break;
            case R.drawable.image21:
                cloudtext = "eső";
                break;
            case R.drawable.image22:
                cloudtext = "kiadós eső";
                break;
            case R.drawable.image23:
                cloudtext = "zápor";
                break;
            case R.drawable.image24:
                cloudtext = "zápor";
                break;
            case R.drawable.image25:
                cloudtext = "erős zápor";
                break;
            case R.drawable.image26:
                cloudtext = "erős zápor";
                break;
            case R.drawable.image27:
                cloudtext = "zivatar esővel";
                break;
            case R.drawable.image28:
                cloudtext = "zivatar záporral";
                break;
            case R.drawable.image29:
                cloudtext = "zivatar záporral";
                break;
            case R.drawable.image30:
                cloudtext = "ónos szitálás";
                break;
            case R.drawable.image31:
                cloudtext = "ónos eső";
                break;
            case R.drawable.image32:
                cloudtext = "hószállingózás";
                break;
            case R.drawable.image33:
                cloudtext = "havazás";
                break;
            case R.drawable.image34:
                cloudtext = "erős havazás";
                break;
            case R.drawable.image35:
                cloudtext = "erős havazás";
                break;
            case R.drawable.image36:
                cloudtext = " hózápor";
                break;
            case R.drawable.image37:
                cloudtext = " hózápor";
                break;
            case R.drawable.image38:
                cloudtext = "erős hózápor";
                break;
            case R.drawable.image39:
                cloudtext = "erős hózápor";
                break;
            case R.drawable.image40:
                cloudtext = "havaseső ";
                break;
            case R.drawable.image41:
                cloudtext = "havaseső záporral";
                break;
            case R.drawable.image42:
                cloudtext = "havaseső záporral";
                break;
            case R.drawable.image43:
                cloudtext = "hózivatar";
                break;
            case R.drawable.image44:
                cloudtext = "hófúvás";
                break;


            default:
                break;
        }
        // The suffix is appended in every case, after the chosen phrase and any leading or
        // trailing space it carries, so an id with no case yields only the suffix with its leading
        // space.
        cloudtext += " várható";


        return cloudtext;
    }

    /**
     * Rates a whole day by scoring each record with getSprayingIcon in short-term mode. Level 1
     * weighs 1, level 2 weighs 2 and any other value weighs 4, and the sum is bucketed: below 7
     * gives 1, below 13 gives 2, otherwise 3. For records rated 1, 2, 2 and 3 the sum is 1+2+2+4 =
     * 9, giving 2. The sum is not averaged, so seven green records also reach 7 and give 2. An
     * empty list sums to 0 and returns 1.
     */
    public int getDailySprayingIcon(List<WeekWeatherData> daydata) {

        int tempValue = 0;
        for (int index = 0; index < daydata.size(); index++) {
            int value = getSprayingIcon(daydata.get(index), false);
            Log.v("colour", String.valueOf(value));
            if (value == 1) tempValue += 1;
            else if (value == 2) tempValue += 2;
            else tempValue += 4;
        }
        Log.v("----", "----------");
        if (tempValue < 7) {
            return 1;
        } else if (tempValue < 13) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Rates one record: 3 when the temperature is below 0 or above 27, when last4 and next12 are
     * both set, or when wind is 21.6 or more. Otherwise it is 2 when wind is from 10.8 up to but
     * not including 21.6, when last4 is set without next12, or when RHU2 is below 40, and 1 when
     * none of these hold. longTime selects T2 and WSpeed10; otherwise Tmin6h, Tmax6h and WSpeed6h
     * are read. last4, next12 and RHU2 are read in both modes.
     */
    public int getSprayingIcon(WeekWeatherData myData, boolean longTime) {
        int getIcon = 1;
        if (longTime) {

            // For example, T2 = 20, WSpeed10 = 15, RHU2 = 60 and last4 false pass every red test
            // but fall in the wind band, so the result is 2. The same record with WSpeed10 = 21.6
            // gives 3, because the red wind bound is inclusive.
            if (myData.T2 < 0 || (myData.T2) > 27 || (myData.last4 && myData.next12) || myData.WSpeed10 >= 21.6)
                getIcon = 3;// red icon disable
            else {
                if ((myData.WSpeed10 >= 10.8 && myData.WSpeed10 < 21.6)
                        || (!myData.next12 && myData.last4) || (myData.RHU2 < 40))
                    getIcon = 2;// yellow
                else getIcon = 1;// green
            }
        } else {
            // In this mode the six-hour minimum is tested against 0 and the six-hour maximum
            // against 27, so Tmin6h = 2 with Tmax6h = 28 gives 3 even when the other values are
            // mild.
            if (myData.Tmin6h < 0 || (myData.Tmax6h) > 27 || (myData.last4 && myData.next12) || myData.WSpeed6h >= 21.6)
                getIcon = 3;// red icon disable
            else {
                if ((myData.WSpeed6h >= 10.8 && myData.WSpeed6h < 21.6)
                        || (!myData.next12 && myData.last4) || (myData.RHU2 < 40))
                    getIcon = 2;// yellow
                else getIcon = 1;// green
            }
        }
        return getIcon;
    }

    /**
     * Level 0 gives the protected icon whatever status is. Levels 1 to 4 give the pest icon of
     * that level when status is true and the morbific icon when it is false. Any other value falls
     * through to R.color.transparent, which is a color resource id. status is unboxed only for
     * levels 1 to 4.
     */
    public int getHarmIcon(Boolean status, int harm_val) {
        // -1 is folded into level 1, so harm_val = -1 with status true returns the same icon as
        // harm_val = 1.
        if (harm_val == -1) harm_val = 1;

        switch (harm_val) {
            case 0: return R.drawable.mf_ikon_protected;
            case 1: return status ? R.drawable.mf_ikon_pest1 : R.drawable.mf_ikon_morbific1;
            case 2: return status ? R.drawable.mf_ikon_pest2 : R.drawable.mf_ikon_morbific2;
            case 3: return status ? R.drawable.mf_ikon_pest3 : R.drawable.mf_ikon_morbific3;
            case 4: return status ? R.drawable.mf_ikon_pest4 : R.drawable.mf_ikon_morbific4;
        }
        return R.color.transparent;

    }

    /**
     * Builds a Hungarian popup sentence around name. When name equals one of the two literal words
     * tested below, the plural table is used, indexed by type from 0 to 4. Otherwise pestorMorbit
     * picks either the singular table, also indexed 0 to 4, or the three-entry table, indexed by
     * type - 1, so type must run from 1 to 3 there. All three tables are built on every call, and
     * name must be non-null for the equals test.
     */
    public String getPopupMessage(int type, boolean pestorMorbit, String name) {
        String[] popupMessagesSingular = {
                "A(z) " + name + " permetezve van",
                "A(z) " + name + " nem aktív",
                "A(z) " + name + " aktív, opcionális",
                "A(z) " + name + " aktív lesz pár napon belül",
                "A(z) " + name + " aktív"
        };
        String[] popupMessagesPlural = {
                "A " + name + "i permetezve vannak",
                "Nincs aktív " + name + "ja",
                "A " + name + "i aktívak, de esetleges a fenyegetettség ",
                "A " + name + "i aktívak lesznek pár napon belül",
                "Vannak aktív " + name + "i"
        };
        String[] popupMessages = {
                name + " alkalmas", name + " korlátozottan alkalmas", name + " nem alkalmas"};
        if (name.equals("kártevő") || name.equals("kórokozó")) {
            return popupMessagesPlural[type];
        } else {
            if (pestorMorbit) {
                return popupMessagesSingular[type];
            } else {
                // The shift makes type 1 select the first entry and type 3 the last.
                return popupMessages[type - 1];
            }
        }
    }

    /**
     * Maps a numeric weather code to a drawable id. For codes with two drawables, daynumber 0 or 3
     * selects the higher-numbered one and any other daynumber the lower, so code 2 gives image4
     * with daynumber 3 and image3 with daynumber 1. Codes such as 5, 7, 11, 101 and 500 ignore
     * daynumber. Codes are matched exactly, and a code with no case returns the initial value 1.
     */
    public int getCloudImage(int imageId, int daynumber) {
        int imageIcon = 1;
        switch (imageId) {
            case 1:
                if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image2;
                else imageIcon = R.drawable.image1;
                break;
            case 2:
                if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image4;
                else imageIcon = R.drawable.image3;
                break;
            case 3:
                if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image6;
                else imageIcon = R.drawable.image5;
                break;
            case 4:
                if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image8;
                else imageIcon = R.drawable.image7;
                break;
            case 5:
                imageIcon = R.drawable.image9;
                break;
            case 6:
                if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image11;
                else imageIcon = R.drawable.image10;
                break;
            case 7:
                imageIcon = R.drawable.image12;
                break;
            case 9:
                if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image14;
                else imageIcon = R.drawable.image13;
                break;
            case 10:
                if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image16;
                else imageIcon = R.drawable.image15;
                break;
            case 11:
                imageIcon = R.drawable.image17;
                break;
            case 12:
                if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image19;
                else imageIcon = R.drawable.image18;
                break;
            case 101:
                imageIcon = R.drawable.image20;
                break;
            case 102:
                imageIcon = R.drawable.image21;
                 break;
            case 202:
                imageIcon = R.drawable.image22;
                break;
            case 103:
                if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image24;
                else imageIcon = R.drawable.image23;
                break;
             case 203:
                if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image26;
                 else imageIcon = R.drawable.image25;
                break;
                case 104:
                    imageIcon = R.drawable.image27;
                     break;
                case 105:
                    imageIcon = R.drawable.image30;
                     break;
                case 106:
                    imageIcon = R.drawable.image31;
                     break;
                case 107:
                    imageIcon = R.drawable.image32;
                     break;
                case 108:
                    imageIcon = R.drawable.image33;
                     break;
                case 208:
                    imageIcon = R.drawable.image35;
                     break;
                case 209:
                    if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image39;
                    else imageIcon = R.drawable.image38;
                    break;
                case 109:
                    if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image37;
                    else imageIcon = R.drawable.image36;
                    break;
                case 110:
                    imageIcon = R.drawable.image40;
                     break;
                case 310:
                    if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image42;
                    else imageIcon = R.drawable.image41;
                    break;

                case 304:
                    if (daynumber == 0 || daynumber == 3) imageIcon = R.drawable.image29;
                    else imageIcon = R.drawable.image28;
                    break;

                case 112:
                    imageIcon = R.drawable.image43;
                    break;
                case 500:
                    imageIcon = R.drawable.image44;
                    break;
            default:
                break;
        }
        return imageIcon;

    }

    /**
     * Rates ground-work conditions: 3 when cRain is negative or rHum lies outside 35 to 95.
     * Otherwise it is 2 when cRain is at most 4, when rHum is from 35 up to but not including 50,
     * or when rHum is above 85 up to 95, and 1 when none of these hold.
     */
    public int getGroundWorkIcon(double cRain, double rHum) {

        // Once the first test fails, cRain is already non-negative, so the rain part of the second
        // test reduces to cRain <= 4. For example, cRain 6 with rHum 60 gives 1, cRain 2 with rHum
        // 60 gives 2, and cRain 6 with rHum 30 gives 3. rHum of exactly 50 or 85 with cRain 6
        // gives 1.
        return (cRain < 0 || rHum < 35 || rHum > 95)?3:
                ((cRain >= 0 && cRain <= 4) || (rHum >= 35 && rHum < 50) ||
                (rHum > 85 && rHum <= 95))?2:1;

    }




}
