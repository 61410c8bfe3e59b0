/*
 * Maps between the app's numeric country ids and two-letter country codes, and turns a code into a
 * country name for display.
 */
package nz.co.zenteto.util;

import java.util.Locale;

/**
 * Util class for country codes and ids
 */
public class CountryUtil {

    public static String NZ = "NZ", AU = "AU";

    /**
     * Only 1 and 2 are known; any other id gives the text "NA".
     */
    public static String getCountryById(int countryId){

        switch(countryId){

            case 1: return NZ;

            case 2: return AU;

            default: return "NA";

        }

    }

    /**
     * Matching is exact and case-sensitive, so "nz" returns 0 like any unknown name; a null name
     * throws on equals.
     */
    public static int getCountryIdByName(String countryName){

        if(countryName.equals(NZ))
            return 1;

        if(countryName.equals(AU))
            return 2;

        return 0; //default

    }

    public static String getCountryNameByCode(String countryCode) {

        // The display name comes in the device's default locale, so the same code can give
        // different text on different devices.
        Locale loc = new Locale("", countryCode);

        return loc.getDisplayCountry();

    }

}
