/*
 * Classifies one stored phone number, written in international form with a leading plus, by its
 * prefix. getCountry maps the first three characters to a country constant, and isFreePhone
 * matches fixed free-phone prefixes with their spaces included.
 */
package nz.co.zenteto.util;

public class PhoneNumberUtil {

    private String phoneNumber;

    public PhoneNumberUtil(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCountry() {
        // A number shorter than three characters makes substring throw, and a null number throws
        // on any call.
        String countryCode = phoneNumber.substring(0, 3);
        if (countryCode.equals("+64")) {
            return CountryUtil.NZ;
        }
        if (countryCode.equals("+61")) {
            return CountryUtil.AU;
        }
        return "";
    }

    public boolean isFreePhone() {
        // Matching is literal, so "+64800123" without the space does not count as free-phone.
        if (phoneNumber.startsWith("+64 800")) {
            return true;
        }
        if (phoneNumber.startsWith("+64 508")) {
            return true;
        }
        if (phoneNumber.startsWith("+61 1 800")) {
            return true;
        }
        return false;
    }
}
