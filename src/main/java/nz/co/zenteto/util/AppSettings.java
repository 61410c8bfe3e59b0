/*
 * Keeps the app's settings behind one static facade: build-time flags and numbers read from
 * resources, user, session and map values saved through the inherited storeSetting and getSetting
 * helpers, and backend URLs picked by the isDevMode resource flag. Every URL getter passes its
 * choice through backend(), so one system property can point all requests at another host while
 * each path and query stays as written. Four location slots (poll, fetched, tracked, geofence) are
 * each saved as provider, latitude and longitude strings and rebuilt into Location objects, with a
 * LocationException when the saved numbers cannot be parsed. Some getters turn a stored zero into
 * a default.
 */
package nz.co.zenteto.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.map.MapType;

/**
 * Global application settings
 */
public class AppSettings extends SharedPreferencesHelper {

    /**
     * Preference keys used by the getters and setters below; changing a value leaves anything
     * already saved under the old key unread.
     */
    protected static final String USER_SESSION_KEY = "user_session_key",
            USER_PUSH_TOKEN = "user_push_token",
            USER_ID_KEY = "355",
            THL_BOOKING_ID_KEY = "bookthl";

    /**
     * System property naming a scheme and host (e.g. "http://127.0.0.1:8080") that replaces the
     * host of every backend URL below; unset, the URLs stand as written.
     */
    public static final String BACKEND_HOST_PROPERTY = "zenteto.backend";

    /**
     * Rewrites a backend URL only when the system property is set, so with no property every
     * getter returns its literal URL unchanged.
     */
    private static String backend(String url) {
        String host = System.getProperty(BACKEND_HOST_PROPERTY);
        // The search for '/' starts after the eight characters of the https prefix, so it finds
        // the first slash after the host; the result is the property value followed by the
        // original path, query and any format placeholders. This offset holds because every URL
        // passed in here starts with https.
        return host == null ? url : host + url.substring(url.indexOf('/', "https://".length()));
    }

    public static String getAPIPath(Context context) {

        // The dev flag comes from a resource, so the build, not anything stored at runtime,
        // decides which server is polled.
        return backend(isDevMode(context) ? "https://dev-server.example/appserver/poll.php" : "https://live-server.example/appserver/poll.php");

    }

    public static String getUserAgent(Context context) {

        // Produces appAgentName, a slash, the versionName and " Android"; if the version lookup
        // fails the middle part is the empty string that getAppVersion returns.
        return context.getString(R.string.appAgentName) + "/" + getAppVersion(context) + " Android";

    }

    public static boolean getHasFAQ(Context context) {
        return context.getResources().getBoolean(R.bool.has_faq);
    }

    public static boolean hasTiakiPromise(Context context){
        return context.getResources().getBoolean(R.bool.hasTiakiPromise);
    }

    public static int getLibraryVersion(Context context) {

        return context.getResources().getInteger(R.integer.library_version);

    }

    public static boolean canSubmitPhoto(Context context){
        return context.getResources().getBoolean(R.bool.canSubmitPhoto);
    }

    public static boolean showCampResponsibleVideo(Context context){
        return context.getResources().getBoolean(R.bool.showCampResponsibleVideo);
    }

    public static boolean isNZMCAApp(Context context){

        // Exact, case-sensitive comparison with one fixed package id, so any build with a
        // different application id returns false.
        return context.getPackageName().equals("nz.org.nzmca");

    }

    public static boolean hasOfflineMaps(Context context){
        return context.getResources().getBoolean(R.bool.hasOfflineMaps);
    }

    public static List<String> getSupportedCountries(Context context){

        // Arrays.asList gives a fixed-size view, so the values are copied into an ArrayList that
        // callers may add to or remove from without touching the resource array.
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.supportedCountries)));

    }

    public static boolean hasCampingFineGuarantee(Context context){
        return context.getResources().getBoolean(R.bool.hasCampingFineGuarantee);
    }

    public static int getCurrentWalkthoughVersion(Context context){

        return context.getResources().getInteger(R.integer.walkthrough_version);

    }

    public static boolean isDevMode(Context context) {
        return context.getResources().getBoolean(R.bool.isDevMode);
    }

    public static boolean isDisabledGalleryForCategory(Context context){
        return context.getResources().getBoolean(R.bool.disableGalleryForCategory);
    }

    public static int getDisabledGalleryCategoryId(Context context){
        return context.getResources().getInteger(R.integer.disabledGalleryCategory);
    }

    public static int getMaxIconId(Context context) {

        return context.getResources().getInteger(R.integer.max_icon_id);

    }

    public static int suggestionPollType(Context context){
        return context.getResources().getInteger(R.integer.pollSuggestionType);
    }

    public static int pollDealsEnabled(Context context) {
        // Returns 1 or 0 rather than a boolean; getExploreUrl checks for 0 to decide whether to
        // exclude nearby deals.
        return context.getResources().getBoolean(R.bool.pollDealsEnabled) ? 1 : 0;
    }

    public static boolean isLanguageSupported(Context context, String languageCode) {
        // Matching is exact and case-sensitive: "de", "zh" and "fr" read their own resource flags,
        // "en" is always true, and anything else, such as "EN" or "es", returns false. A null code
        // throws on the first equals call.
        if (languageCode.equals("de")) {
            return context.getResources().getBoolean(R.bool.isGermanSupported);
        } else if (languageCode.equals("zh")) {
            return context.getResources().getBoolean(R.bool.isChineseSupported);
        } else if (languageCode.equals("fr")) {
            return context.getResources().getBoolean(R.bool.isFrenchSupported);
        } else if(languageCode.equals("en")){
            return true; //EN is always supported
        }
        return false;
    }

    public static int getCurrentTermsVersionNumber(Context context){

        return context.getResources().getInteger(R.integer.termsVersionNumber);

    }

    public static String getAPIKey(Context context) {

        // Passes the api_key resource string through Cypher.cipher_it with the fixed arguments 99
        // and true and returns that result, so the resource value itself is never handed to
        // callers.
        return new Cypher().cipher_it(context.getString(R.string.api_key), 99L, true);

    }

    public static String getAppVersion(Context context) {

        try {

            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {

            // A failed package lookup is logged and not rethrown; callers get an empty version
            // string instead.
            Log.e("AppSettings", "Error getting app-package info"); e.printStackTrace();

            return "";

        }

    }

    /**
     * Read only by isTermsAgreedTo, which compares it with the version number in resources.
     */
    private static int getTermsVersionNumberAgreedTo(Context context){

        return getSettingInt(context, "TERMS_VERSION");

    }

    public static void setTermsVersionNumberAgreedTo(Context context, int versionNo){

        storeSetting(context, "TERMS_VERSION", versionNo);
    }

    public static boolean isTermsAgreedTo(Context context){

        // Needs strict equality, so raising termsVersionNumber in resources makes every user count
        // as not agreed until setTermsVersionNumberAgreedTo stores the new number; a stored number
        // higher than the resource also counts as not agreed.
        return getTermsVersionNumberAgreedTo(context) == getCurrentTermsVersionNumber(context);

    }

    public static void setCurrentDBVersion(Context context, int versionNo){

        storeSetting(context, "CURRENT_DB_VERSION", versionNo);

    }

    public static int getCurrentDBVersion(Context context){

        // A stored 0 is reported as version 1, so a fresh install with nothing saved reads as
        // database version 1.
        int version = getSettingInt(context, "CURRENT_DB_VERSION"); return version == 0 ? 1 : version;

    }

    public static void setUserId(Context context, long uid){

        storeSetting(context, USER_ID_KEY, uid);

    }
    public static long getUserId(Context context){

        return getSettingLong(context, USER_ID_KEY);

    }

    public static void setThirdPartyId(Context context, String uid){
        storeSetting(context, "third_party_id", uid);
    }
    public static String getThirdPartyId(Context context){
        return getSettingString(context, "third_party_id");
    }

    public static void setSessionKey(Context context, String sessionKey){

        storeSetting(context, USER_SESSION_KEY, sessionKey);

    }

    public static String getSessionKey(Context context){

        return getSettingString(context, USER_SESSION_KEY);

    }

    public static void setPushToken(Context context, String token){

        storeSetting(context, USER_PUSH_TOKEN, token);

    }

    public static String getPushToken(Context context){

        return getSettingString(context, USER_PUSH_TOKEN);

    }

    public static String getAPIPathDealReserve(Context context)
    {

        return backend(isDevMode(context) ? "https://dev-server.example/api-v1/deals/reserve" : "https://live-server.example/api-v1/deals/reserve");

    }

    public static String getAPIPathDealRelease(Context context)
    {

        return backend(isDevMode(context) ? "https://dev-server.example/api-v1/deals/release" : "https://live-server.example/api-v1/deals/release");

    }

    public static String getAPIPathDealPayment(Context context)
    {

        return backend(isDevMode(context) ? "https://dev-server.example/api-v1/deals/pay" : "https://live-server.example/api-v1/deals/pay");

    }

    /**
     * Synchronized on the class, like the other location getters and setters, so a reader never
     * sees a provider, latitude and longitude pair that a concurrent setter is halfway through
     * writing.
     */
    public synchronized static Location getLastPollLocation(Context context) throws LocationException {

        try {

            // Only a NumberFormatException from parsing the saved strings becomes a
            // LocationException; any other exception from these calls reaches the caller
            // unchanged.
            Location l = new Location(getSettingString(context, "POLL_LOCATION_PROVIDER"));

            l.setLatitude(Double.parseDouble(getSettingString(context, "POLL_LOCATION_LAT")));

            l.setLongitude(Double.parseDouble(getSettingString(context, "POLL_LOCATION_LNG")));

            return l;

        } catch (NumberFormatException e) {

            throw new LocationException("No record of a last known location exists");

        }

    }

    public synchronized static void setLastPollLocation(Context context, Location l){

        // Coordinates are saved as String.valueOf text so the getter can read them back exactly
        // with Double.parseDouble.
        storeSetting(context, "POLL_LOCATION_PROVIDER", l.getProvider());

        storeSetting(context, "POLL_LOCATION_LAT", String.valueOf(l.getLatitude()));

        storeSetting(context, "POLL_LOCATION_LNG", String.valueOf(l.getLongitude()));

    }

    @SuppressLint("MissingPermission")
    public synchronized static Location getLastFetchedLocation(Context context) throws LocationException {

        try {

            Location l = new Location(getSettingString(context, "LAST_FETCHED_LOCATION_PROVIDER"));

            l.setLatitude(Double.parseDouble(getSettingString(context, "LAST_FETCHED_LOCATION_LAT")));

            l.setLongitude(Double.parseDouble(getSettingString(context, "LAST_FETCHED_LOCATION_LNG")));

            // The elapsed-realtime timestamp is restored only on API 17 and later, matching
            // setLastFetchedLocation, which saves it only there; a value that fails parseLong also
            // sends control to the fallback below.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                l.setElapsedRealtimeNanos(Long.parseLong(getSettingString(context, "LAST_FETCHED_LOCATION_LNG_REALTIMENANO")));

            return l;

        } catch (NumberFormatException e) {

            // Unlike the other location getters, an unreadable saved fix falls back to the
            // system's last known network location before giving up.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            //Enabled providers
            List<String> providers = locationManager.getProviders(true);

            // Only the network provider is used, and only when it is in the list of enabled
            // providers; GPS is not consulted here.
            if (!providers.contains(LocationManager.NETWORK_PROVIDER))
                throw new LocationException("No record of a last known location exists");

            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // getLastKnownLocation can return null even for an enabled provider, so that case gets
            // the same exception as having no provider.
            if (location == null)
                throw new LocationException("No record of a last known location exists");

            return location;

        }

    }

    public synchronized static void setLastFetchedLocation(Context context, Location l){

        storeSetting(context, "LAST_FETCHED_LOCATION_PROVIDER", l.getProvider());

        storeSetting(context, "LAST_FETCHED_LOCATION_LAT", String.valueOf(l.getLatitude()));

        storeSetting(context, "LAST_FETCHED_LOCATION_LNG", String.valueOf(l.getLongitude()));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            storeSetting(context, "LAST_FETCHED_LOCATION_LNG_REALTIMENANO", String.valueOf(l.getElapsedRealtimeNanos()));

    }

    public synchronized static Location getLastTrackedLocation(Context context) throws LocationException {

        try {

            Location l = new Location(getSettingString(context, "LAST_TRACKED_LOCATION_PROVIDER"));

            l.setLatitude(Double.parseDouble(getSettingString(context, "LAST_TRACKED_LOCATION_LAT")));

            l.setLongitude(Double.parseDouble(getSettingString(context, "LAST_TRACKED_LOCATION_LNG")));

            return l;

        } catch (NumberFormatException e) {

            throw new LocationException("No record of a last tracked location exists");

        }

    }

    public synchronized static void setLastTrackedLocation(Context context, Location l){

        storeSetting(context, "LAST_TRACKED_LOCATION_PROVIDER", l.getProvider());

        storeSetting(context, "LAST_TRACKED_LOCATION_LAT", String.valueOf(l.getLatitude()));

        storeSetting(context, "LAST_TRACKED_LOCATION_LNG", String.valueOf(l.getLongitude()));

    }

    public synchronized static Location getLastGeoFenceScheduleLocation(Context context) throws LocationException {

        try {

            Location l = new Location(getSettingString(context, "LAST_GEOFENCE_SCHEDULED_LOCATION_PROVIDER"));

            l.setLatitude(Double.parseDouble(getSettingString(context, "LAST_GEOFENCE_SCHEDULED_LOCATION_LAT")));

            l.setLongitude(Double.parseDouble(getSettingString(context, "LAST_GEOFENCE_SCHEDULED_LOCATION_LNG")));

            return l;

        } catch (NumberFormatException e) {

            throw new LocationException("No record of a last geofence scheduled location exists");

        }

    }

    public synchronized static void setLastGeoFenceScheduleLocation(Context context, Location l){

        storeSetting(context, "LAST_GEOFENCE_SCHEDULED_LOCATION_PROVIDER", l.getProvider());

        storeSetting(context, "LAST_GEOFENCE_SCHEDULED_LOCATION_LAT", String.valueOf(l.getLatitude()));

        storeSetting(context, "LAST_GEOFENCE_SCHEDULED_LOCATION_LNG", String.valueOf(l.getLongitude()));

    }

    public static String getAPIPathPhotos(Context context)
    {

        return backend(isDevMode(context) ? "https://dev-server.example/api-v1/photos" : "https://live-server.example/api-v1/photos");

    }

    public static String getAPIPathOfflineMaps(Context context)
    {
        // Both branches name the same address, so dev mode does not change where offline maps come
        // from.
        return backend(isDevMode(context) ? "https://files-server.example/offline-maps" : "https://files-server.example/offline-maps");
    }

    public static String getAPIPathUserRegistration(Context context)
    {

        return backend(isDevMode(context) ? "https://dev-server.example/api-v1/user/register" : "https://live-server.example/api-v1/user/register");

    }

    public static String getExploreUrl(Context context){

        // In dev mode the query carries a fixed user id instead of the stored one.
        String url = backend(isDevMode(context) ? String.format("https://live-server.example/api-v1/explore-feed/index" + "?user_id=" + "545689") :
        String.format("https://live-server.example/api-v1/explore-feed/index" + "?user_id=" + getUserId(context)));

        // The query already holds user_id after '?', so the exclusion flag is appended with '&';
        // it is added only when pollDealsEnabled returns 0.
        return pollDealsEnabled(context) == 0 ? url + "&exclude=nearbydeals" : url;

    }

    public static String getAPIDrivewayAvailability(Context context) {

        // The path holds a %1$d placeholder, so callers must run the result through String.format
        // with an integer id; backend() keeps the placeholder intact.
        String apiPath = backend(isDevMode(context) ? "https://dev-server.example/api-v1/driveway-camping/%1$d/availability" : "https://live-server.example/api-v1/driveway-camping/%1$d/availability");

        // The user id query is appended after the placeholder path, using the fixed id in dev mode
        // and the stored id otherwise.
        return isDevMode(context) ? apiPath + "?user_id=545689" : apiPath + "?user_id=" + getUserId(context);

    }

    public static String getSmartParkingAvailability(Context context){

        // Both branches give the same address, so only the user id appended on the next line
        // depends on dev mode.
        String apiPath = backend(isDevMode(context) ? "https://live-server.example/api-v1/poi/smartparking/%1$d/availability" : "https://live-server.example/api-v1/poi/smartparking/%1$d/availability");

        return isDevMode(context) ? apiPath + "?user_id=545689" : apiPath + "?user_id=" + getUserId(context);

    }

    public static String getBookingLink(Context context) {

        // A format template with three placeholders: %1$s takes a string, then %2$d and %3$d take
        // integers, in that order.
        return backend(isDevMode(context) ? "https://dev-server.example/api-v1/poi/link/redirect?ua=%1$s&poi_id=%2$d&type=booking&user_id=%3$d" : "https://live-server.example/api-v1/poi/link/redirect?ua=%1$s&poi_id=%2$d&type=booking&user_id=%3$d");

    }

    public static int getWalkthoughVersionSeen(Context context){

        return getSettingInt(context, "walkthrough_version_seen");

    }

    public static void setWalkthroughVersionSeen(Context context, int version){

        storeSetting(context, "walkthrough_version_seen", version);

    }

    public static int getDealRadius(Context context){
        return getSettingInt(context, "deal_radius");
    }

    public static void setDealRadius(Context context, int radius){
        storeSetting(context, "deal_radius", radius);
    }

    public static boolean isDealNotificatonsDisabled(Context context){
        return getSettingBool(context, "deal_notifications_disabled");
    }

    public static void setDealNotificationDisabled(Context context, Boolean disabled){

        // The Boolean is unboxed, so passing null throws a NullPointerException before anything is
        // stored.
        storeSetting(context, "deal_notifications_disabled", disabled.booleanValue());

    }

    public static int getMapMaxZoomLevel(Context context){

        int zoom = getSettingInt(context, "map_max_zoom");
        // With nothing saved, both zoom settings default: coverage becomes 14, so the maximum
        // becomes 14 + 2 = 16.
        if(zoom == 0){
            zoom = getMapCoverageZoomLevel(context) + 2;
        } else {
            // Reads the same key a second time; the result equals the value already held in zoom.
            zoom = getSettingInt(context, "map_max_zoom");
        }
        return zoom;
    }

    public static int getMapCoverageZoomLevel(Context context) {

        int zoom = getSettingInt(context, "map_coverage_zoom");
        // A stored 0 counts as unset and is replaced with 14.
        if(zoom == 0) zoom = 14;
        else zoom = getSettingInt(context, "map_coverage_zoom");

        return zoom;
    }

    public static boolean isUserAlreadyRegistered(Context context){
        // Registration needs both a positive saved user id and a non-empty session key; either one
        // alone is not enough.
        return getUserId(context) > 0 && !getSessionKey(context).isEmpty();
    }

    public static String getTHLBookingId(Context context) {
        return getSettingString(context, THL_BOOKING_ID_KEY);
    }

    public static void setLastSelectedCategoryId(Context context, int categoryId) {
        storeSetting(context,"last_selected_category", categoryId);
    }

    public static int getLastSelectedCategoryId(Context context) {
        return getSettingInt(context, "last_selected_category");
    }

    public static String getCurrentMapsStorageLocation(Context context) {
        return getSettingString(context, "map_storage_location");
    }

    public static void setCurrentMapsStorageLocation(Context context, String absolutePath) {
        storeSetting(context, "map_storage_location", absolutePath);
    }

    public static MapType.Type getMapType(Context context) {
        try {
            // valueOf throws IllegalArgumentException for any string that names no constant, so an
            // unsaved or unknown value falls back to NORMAL.
            return MapType.Type.valueOf(getSettingString(context, "map_type"));
        } catch (IllegalArgumentException e) {
            //no previous type set so set default map type as normal
            return MapType.Type.NORMAL;
        }
    }

    public static void setMapType(Context context, MapType.Type type) {
        // The stored text is type.toString(), which getMapType turns back with valueOf, so the two
        // must produce matching names.
        storeSetting(context, "map_type", type.toString());
    }

    public static void setLastPollTime(Context context, long time){
        storeSetting(context, "LAST_POLL_TIME", time);
    }

    public static long getLastPollTime(Context context){
        return getSettingLong(context, "LAST_POLL_TIME");
    }

    public static String getAPITripAdvisor(Context context){
        // The one URL here that has no dev-mode branch; only the backend property can redirect it.
        return backend("https://live-server.example/api-v1/trip_advisor/poi");
    }
}
