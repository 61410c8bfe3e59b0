/*
 * Records app usage events as JSON objects stored through UserInputDAO. Each public method follows
 * the same path. basicJsonParameter builds the common fields: event name, source, time and
 * location. The method then adds its own keys, and the object is wrapped in a UserInput of type
 * "event_tracking" and inserted. A JSON failure while building the object is caught and the event
 * is dropped; trackLocationEvent and trackGeofenceEvent catch every Exception instead. When no
 * Location is passed, the last fetched location from AppSettings is used.
 */
package nz.co.zenteto.util;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.menu.MenuCategory;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryTranslationUtil;
import nz.co.zenteto.search.Search;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

	//---------------------------------------------------------------------------------------------
	public static void trackPoiEvent ( Context ctx, String newEvent, String fromWhere, long poiID, String locale ) {
		try {
			// POI id and language are added only for a positive poiID; otherwise the event is
			// still stored with just the common fields.
			JSONObject json = basicJsonParameter ( ctx, newEvent, fromWhere );

			
			if ( poiID > 0 ) {
				json.put ( "poi_id", poiID );

				// Underscores are stripped from the locale, so "en_US" is stored as "enUS".
				if ( locale != null )
					json.put ( "language", locale.replace("_", "") );
			}

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
		catch ( JSONException ex ) {
			// event is not tracked
        }

	}

    //---------------------------------------------------------------------------------------------
	public static void trackDetailedPoiEvent ( Context ctx, String newEvent, String fromWhere, long poiID, String locale,
                                               int selectedCategoryId, int iconId ) {
		try {
			JSONObject json = basicJsonParameter ( ctx, newEvent, fromWhere );

			if ( poiID > 0 ) {
				json.put ( "poi_id", poiID );

				if ( locale != null )
					json.put ( "language", locale.replace("_", "") );

                // Category and icon ids are added only when positive, and only inside the
                // positive-poiID branch.
                if ( selectedCategoryId > 0 )
                    json.put ( "selected_category_id", selectedCategoryId );

                if ( iconId > 0 )
                    json.put ( "display_icon_id", iconId );
			}

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
		catch ( JSONException ex ) {
			// event is not tracked
		}

	}

    //---------------------------------------------------------------------------------------------
	public static void trackCategoryEvent ( Context ctx, String newEvent, Category category ) {
		try {
			JSONObject json = basicJsonParameter ( ctx, newEvent, null );

			// menu_option joins the English name and subtitle with a colon, e.g. "Food:Cafes".
			json.put ( "menu_option", category.getNameEn () + ":" + category.getSubtitleEn () );
			json.put ( "category_id", category.getId () );
			// Language comes from CategoryTranslationUtil for this category, not from a
			// caller-supplied locale.
			json.put (
				"language",
				new CategoryTranslationUtil(
					ctx, category
				).getCategoryLanguage ()
			);

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
		catch ( JSONException ex ) {
			// event is not tracked
		}
	}

    //---------------------------------------------------------------------------------------------
    // Tracks menu option in the main menu
	public static void trackMenuEvent ( Context ctx, String newEvent, MenuCategory menuCategory ) {
		try {
			JSONObject json = basicJsonParameter ( ctx, newEvent, null );

			// The trailing colon keeps the name:subtitle shape of category events, with an empty
			// subtitle.
			json.put ( "menu_option", menuCategory.getTitleDefault() + ":" );
			// org.json removes a key when it is put with null, so menu events carry no category_id
			// at all.
			json.put ( "category_id", null );
			json.put ( "language", menuCategory.getCategoryLanguage() );

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
		catch ( JSONException ex ) {
			// event is not tracked
		}
	}

    //---------------------------------------------------------------------------------------------
	public static void trackLocationEvent ( Context ctx, String newEvent, Location location ) {
		// Catches every Exception, so a failure in the connectivity or telephony calls also drops
		// the event silently.
		try {
			// The passed location supplies latitude, longitude, accuracy and age instead of the
			// stored last location.
			JSONObject json = basicJsonParameter ( ctx, newEvent, null, location );

			String networkType = ConnectivityUtil.getConnectionType ( ctx, true );
            // Network details are added only when a connection exists: Wi-Fi adds the SSID, and
            // any other type adds the carrier name when it is non-empty.
            if ( networkType != null && !networkType.equals( ConnectivityUtil.NETWORK_NONE ) ) {
                json.put ( "internet", networkType );
                if ( networkType.equals( ConnectivityUtil.NETWORK_WIFI ) ) {
                    addWifiInformation ( ctx, json );
                } else {
                    TelephonyManager telephonyManager = ( (TelephonyManager) ctx.getSystemService ( Context.TELEPHONY_SERVICE ) );
                    if ( telephonyManager != null ) {
                        if ( ! telephonyManager.getNetworkOperatorName().isEmpty() )
                            json.put ( "network", telephonyManager.getNetworkOperatorName() );
                    }
                }
            }

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
		catch ( Exception e ) {
			// event is not tracked
		}
	}

    //----------------------------------------------------------------------------------------------
    private static JSONObject addWifiInformation ( Context ctx, JSONObject json ) {
        // Adds the SSID as "network" with its double quotes stripped; a missing WifiInfo or SSID,
        // or a JSON failure, leaves the object as it was, and it is returned either way.
        WifiInfo wifiInfo = ConnectivityUtil.getWifiInfo ( ctx );

        if ( wifiInfo != null ) {
            try {
                if ( wifiInfo.getSSID() != null ) {
                    json.put ( "network", wifiInfo.getSSID().replace( "\"", "" ) );
                }
            } catch ( JSONException e ) {
                // didn't work --> do nothing
            }
        }

        return json;
    }

    //---------------------------------------------------------------------------------------------
	public static void trackGeofenceEvent ( Context ctx, String newEvent, long suggestionId, Location location ) {
		try {
			JSONObject json = basicJsonParameter ( ctx, newEvent, null, location );

			// Geofence events record which suggestion triggered them, next to the passed location.
			json.put ( "suggestion_id", suggestionId );

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
		catch ( Exception e ) {
			// event is not tracked
		}
	}
	
    //---------------------------------------------------------------------------------------------
	public static void trackDealEvent ( Context ctx, String newEvent, String fromWhere, Deal deal, String locale ) {
		try {
			JSONObject json = basicJsonParameter ( ctx, newEvent, fromWhere );


			// POI id, deal id and language are added only when the deal has a positive POI id.
			if ( deal.getPoiId() > 0 ) {
				json.put ( "poi_id", deal.getPoiId() );
				json.put ( "deal_id", deal.getId() );

				if ( locale != null )
					json.put ( "language", locale.replace("_", "") );
			}

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
		catch ( JSONException ex ) {
			// event is not tracked
        }

	}

    //---------------------------------------------------------------------------------------------
	public static void trackSuggestionEvent ( Context ctx, String newEvent, String fromWhere,
                                              Suggestion suggestion, String locale ) {
		try {
			JSONObject json = basicJsonParameter ( ctx, newEvent, fromWhere );


			// The suggestion id and language are written only when the suggestion's POI id is
			// positive.
			if ( suggestion.getPoiId() > 0 ) {
				json.put ( "suggestion_id", suggestion.getId() );

				if ( locale != null )
					json.put ( "language", locale.replace("_", "") );
			}

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
		catch ( JSONException ex ) {
			// event is not tracked
        }

	}

    //---------------------------------------------------------------------------------------------
	public static void trackMapEvent ( Context ctx, String newEvent, String mapType ) {
		try {
			JSONObject json = basicJsonParameter ( ctx, newEvent, null );

			json.put ( "map_type", mapType );

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
		catch ( JSONException ex ) {
			// event is not tracked
        }

	}

    //---------------------------------------------------------------------------------------------
	public static void trackMapDownloadEvent ( Context ctx, String newEvent, String mapName ) {
		try {
			JSONObject json = basicJsonParameter ( ctx, newEvent, null );

			json.put ( "map_name", mapName );

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
        catch ( JSONException ex ) {
            // event is not tracked
        }
	}

    //---------------------------------------------------------------------------------------------
	public static void trackSearchEvent ( Context ctx, Search search ) {
		// A null search records nothing.
		if ( search == null )
			return;

		try {
			JSONObject json = basicJsonParameter ( ctx, "search", null );

			json.put ( "search_text", search.getSearchTerm() );
			// Only the first category to search is recorded; an empty list throws
			// IndexOutOfBoundsException, which reaches the caller because only JSONException is
			// caught.
			json.put (
				"category_id",
				search.getCategoriesToSearch().get( 0 ).getId()
			);

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
        catch ( JSONException ex ) {
            // event is not tracked
        }

	}

    //---------------------------------------------------------------------------------------------
	public static void trackSimpeleEvent ( Context ctx, String event ) {
		try {
			// Stores only the common fields; a null or empty event name makes basicJsonParameter
			// throw, so nothing is stored.
			JSONObject json = basicJsonParameter ( ctx, event, null );

			UserInput input = new UserInput ( json, "event_tracking" );
			UserInputDAO dao = new UserInputDAO ( ctx );
			dao.insertUserInput ( input );
		}
        catch ( JSONException ex ) {
            // event is not tracked
        }
	}

    //---------------------------------------------------------------------------------------------
    public static void trackSocialMediaClick ( Context ctx, long poiId, String socialMediaType ) {
        try {
            // The event name is "profile_" plus the media type, lowercased later, e.g. "Blog"
            // gives "profile_blog".
            JSONObject json = basicJsonParameter ( ctx, "profile_" + socialMediaType, null );

            // Without a positive poiId the method returns before inserting, so no event is stored.
            if ( poiId > 0 )
                json.put( "poi_id", poiId );
            else
                // poi id is required for social media click
                return;

            UserInput input = new UserInput ( json, "event_tracking" );
            UserInputDAO dao = new UserInputDAO ( ctx );
            dao.insertUserInput ( input );
        }
        catch ( JSONException ex ) {
            // event is not tracked
        }
    }

	//---------------------------------------------------------------------------------------------
	private static JSONObject basicJsonParameter ( Context ctx, String newEvent, String fromWhere )
		throws JSONException {

		// Passing a null location makes the four-argument version fall back to the last fetched
		// location.
		return basicJsonParameter ( ctx, newEvent, fromWhere, null );
	}

    //---------------------------------------------------------------------------------------------
	private static JSONObject basicJsonParameter ( Context ctx, String newEvent, String fromWhere, Location location )
		throws JSONException {

		// An empty name is reported as JSONException so that each caller's existing catch drops
		// the event.
		if ( newEvent == null || newEvent.isEmpty() )
			throw new JSONException ( "eventName can't be empty" );

		JSONObject json = new JSONObject ();
		// Event names are lowercased, so "Search" and "search" are stored alike.
		json.put ( "what", newEvent.toLowerCase () );

		if ( fromWhere != null && ! fromWhere.isEmpty() )
			json.put ( "from_where", fromWhere );

		// Every event carries the current time in seconds and active set to 1.
		json.put ( "timestamp", TimeUtil.getCurrentTimeInSeconds () );
		json.put ( "active", 1 );
	
		if ( location != null ) {
			json.put ( "latitude", location.getLatitude () );
			json.put ( "longitude", location.getLongitude () );
			json.put ( "accuracy", NumberUtil.roundTwoDecimals( location.getAccuracy() ) );

            // Location age needs elapsed-realtime timestamps, available from API 17; on older
            // devices location_age is left out.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                long locationAge = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                // The nanosecond difference is truncated to whole seconds, e.g. 2,500,000,000 ns
                // gives 2.
                json.put ( "location_age", TimeUnit.SECONDS.convert( locationAge, TimeUnit.NANOSECONDS ) );
            }
		}
		else {
			try {
				// A stored fallback location adds latitude, longitude and age, but no accuracy.
				Location lastLocation = AppSettings.getLastFetchedLocation ( ctx );

				json.put ( "latitude", lastLocation.getLatitude() );
				json.put ( "longitude", lastLocation.getLongitude() );

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1  ) {
                    long locationAge = SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos();
                    json.put ( "location_age", TimeUnit.SECONDS.convert( locationAge, TimeUnit.NANOSECONDS ) );
                }
			}
			catch ( LocationException e ) {
				// Putting null removes the keys, so an event with no known location has no
				// latitude or longitude fields.
				json.put ( "latitude", null );
				json.put ( "longitude", null );
			}

		}

		return json;
	}

}
