/*
 * Holds app-wide constants: keys read from server JSON responses, category flag bits, Intent extra
 * keys, fallback map locations, and production and _DEV service addresses. The two default
 * Location objects are created in their field initializers and get their coordinates in the static
 * block at the end. That block runs after those initializers because they come first in the
 * source, so both objects exist when it runs.
 */
package nz.co.zenteto.util;

import android.location.Location;
import android.location.LocationManager;

public class SharedConstants {
    // Response JSON Keys
    public static final String JSON_RESPONSE_KEY_CATEGORYs = "cat";
    /**
     * Keys into parsed JSON responses; changing a value changes which field is read, so each value
     * must match what the server sends.
     */
    public static final String JSON_RESPONSE_KEY_POIs = "poi";
    public static final String JSON_RESPONSE_KEY_DEALS = "deal";
    public static final String JSON_RESPONSE_KEY_SUGGESTION = "suggestion";
    public static final String JSON_RESPONSE_KEY_COMMENT = "user_comment";
    public static final String JSON_RESPONSE_KEY_BUFFER_FULL = "buffer_full";
    public static final String JSON_RESPONSE_KEY_UPDATE_ID  = "update_id";
    public static final String JSON_RESPONSE_KEY_USER_ID = "user_id";
    public static final String JSON_RESPONSE_KEY_MESSAGE = "message";

    /**
     * Each mask is a distinct power of two, so any set of them fits in one int. Test a flag with
     * (flags & cat_flag_is_facility) != 0. For example, flags 13 = 8 + 4 + 1 sets accommodation,
     * facility and add-major.
     */
    public static final int cat_flag_add_major = 1;         // 2^0 (bit 0)
    public static final int cat_flag_add_other = 2;         // 2^1 (bit 1)
    public static final int cat_flag_is_facility = 4;       // 2^2 (bit 2)
    public static final int cat_flag_is_accomodation = 8;   // 2^3 (bit 3)
    public static final int cat_flag_display_as_major = 16; // 2^4 (bit 4)
    public static final int cat_flag_do_not_show = 32;      // 2^5 (bit 5)

    /**
     * Each further mask is again a single bit, so ORing it with the masks above never collides.
     */
    public static final int cat_flag_hide_something_wrong = 128;    // 2^7 (bit 7)
    public static final int cat_flag_edit = 256;                    // 2^8 (bit 8)
    public static final int cat_flag_can_comment = 512;             // 2^9 (bit 9)
    public static final int cat_flag_show_on_menu = 1024;           // 2^10 (bit 10)
    public static final int cat_flag_use_child_icon = 2048;         // 2^11 (bit 11)
    public static final int cat_flag_add_facility = 4096;           // 2^12 (bit 12)
    public static final int cat_flag_is_business = 8192;            // 2^13 (bit 13)

    /**
     * Keys for Intent extras; the sender and the receiver must use the same constant for a value
     * to arrive.
     */
    public static final String INTENT_EXTRA_KEY_ACTIVITY_ORIGIN = "origin";
    public static final String INTENT_EXTRA_KEY_POI = "poi";
    public static final String INTENT_EXTRA_KEY_DEAL = "deal";
    public static final String INTENT_EXTRA_KEY_POI_ID = "poiId";
    public static final String INTENT_EXTRA_KEY_DEAL_ID = "dealId";
    public static final String INTENT_EXTRA_KEY_IS_DEAD_END = "isDeadEnd";
    public static final String INTENT_EXTRA_KEY_SKIP_LOCATION_SELECT = "skipLocationSelect";
    public static final String INTENT_EXTRA_KEY_PROBLEM = "problem";

    /**
     * final fixes only the reference; the Location object itself is mutable, so any caller that
     * changes it alters the default for the whole app.
     */
    public static final Location DEFAULT_LOCATION = new Location(LocationManager.PASSIVE_PROVIDER);
    public static final Location DEFAULT_LOCATION_AU = new Location(LocationManager.PASSIVE_PROVIDER);

    /**
     * Each service has a production constant with a _DEV constant beside it, and in some pairs
     * both hold the same address.
     */
    public static final String URL_POST = "https://service.example/appserver/poll.php";                 // url to POST calls to
    public static final String URL_POST_DEV = "https://service-staging.example/appserver/poll.php";
    public static final String URL_OFFLINE_MAPS = "https://downloads.example/offline-maps";              // url to GET offline maps from
    public static final String URL_OFFLINE_MAPS_DEV = "https://downloads.example/offline-maps";
    public static final String URL_TRIPADVISOR = "https://service.example/api-v1/trip_advisor/poi";
    public static final String URL_TRIPADVISOR_DEV = "https://service-staging.example/api-v1/trip_advisor/poi";
    public static final String URL_EXPLORE = "https://service.example/api-v1/explore-feed/index";       // url to GET explore feed from
    public static final String URL_EXPLORE_DEV = "https://service.example/api-v1/explore-feed/index";
    public static final String URL_USER_REGISTER = "https://service.example/api-v1/user/register";
    public static final String URL_USER_REGISTER_DEV = "https://service-staging.example/api-v1/user/register";

    public static final String URL_POST_DEAL_RESERVE = "https://service.example/api-v1/deals/reserve";
    public static final String URL_POST_DEAL_RESERVE_DEV = "https://service-staging.example/api-v1/deals/reserve";
    public static final String URL_POST_DEAL_PAYMENT = "https://service.example/api-v1/deals/pay";
    public static final String URL_POST_DEAL_PAYMENT_DEV = "https://service-staging.example/api-v1/deals/pay";
    public static final String URL_DEAL_RELEASE = "https://service.example/api-v1/deals/release";       // release deal reservation
    public static final String URL_DEAL_RELEASE_DEV = "https://service-staging.example/api-v1/deals/release";

    public static final String URL_GET_PHOTOS = "https://service.example/api-v1/photos";
    public static final String URL_GET_PHOTOS_DEV = "https://service-staging.example/api-v1/photos";

    /**
     * Templates for String.format: %1$s takes a string, %2$d the POI id and %3$d the user id.
     * Passing (ua, 42, 7) fills poi_id=42 and user_id=7. The string is inserted as given, with no
     * URL encoding.
     */
    public static final String URL_AVAILABILITY_LINK = "https://service.example/api-v1/poi/link/redirect?ua=%1$s&poi_id=%2$d&type=booking&user_id=%3$d";
    public static final String URL_AVAILABILITY_LINK_DEV = "https://service-staging.example/api-v1/poi/link/redirect?ua=%1$s&poi_id=%2$d&type=booking&user_id=%3$d";
    /**
     * Single-placeholder templates where %1$d takes an integer id, so 42 yields a path ending in
     * /42/availability.
     */
    public static final String URL_DRIVEWAY_AVAILABILITY = "https://service.example/api-v1/driveway-camping/%1$d/availability";
    public static final String URL_DRIVEWAY_AVAILABILITY_DEV = "https://service-staging.example/api-v1/driveway-camping/%1$d/availability";
    public static final String URL_SMARTPARKING_AVAILABILITY = "https://service.example/api-v1/poi/smartparking/%1$d/availability";
    public static final String URL_SMARTPARKING_AVAILABILITY_DEV = "https://service.example/api-v1/poi/smartparking/%1$d/availability";

    public enum ImportAction {
        NEW,
        UPDATE,
        DELETE
    }

    static {
        // Coordinates are set here because the Location constructor used above takes only a
        // provider name.
        DEFAULT_LOCATION.setLatitude(-41.5);
        DEFAULT_LOCATION.setLongitude(172.833333);

        DEFAULT_LOCATION_AU.setLatitude(-24.994167);
        DEFAULT_LOCATION_AU.setLongitude(134.866944);
    }
}
