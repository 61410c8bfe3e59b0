/*
 * Reads typed values out of org.json objects and treats a missing key or a JSON null as absent. In
 * that case reference getters return null, numeric getters return zero and getBooleanSafe returns
 * false. Numbers are read through getString and then parsed, so both JSON numbers and numeric
 * strings such as "42" work, while non-numeric text raises NumberFormatException. The date getters
 * each parse one fixed pattern and return null when parsing fails, and loadJSONFromAsset reads a
 * whole asset file as UTF-8 text.
 */
package nz.co.zenteto.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.zenteto.GeoZoneApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	public static String getStringSafe(JSONObject json, String name) throws JSONException {
		String string = null;
		if(!json.isNull(name)){
			string = json.getString(name);
		}
		return string;
	}

	public static JSONArray getArraySafe(JSONObject json, String name) throws JSONException {
		JSONArray jsonArray = null;
		if(!json.isNull(name)){
			jsonArray = json.getJSONArray(name);
		}
		return jsonArray;
	}

	public static JSONObject getJsonObjectSafe(JSONObject json, String name) throws JSONException {
		JSONObject childJsonObject = null;
		// getString on a nested object returns its JSON text, so this only filters a value that is
		// an empty string; an empty object {} still passes and is returned.
		if(!json.isNull(name) && !json.getString(name).isEmpty()){
			childJsonObject = json.getJSONObject(name);
		}

		return childJsonObject;
	}

	/**
	 * A JSON boolean is returned as is. Anything else goes through getIntSafe, so 0 or "0" gives
	 * false and any other integer gives true, while quoted text such as "true" throws
	 * NumberFormatException.
	 */
	public static boolean getBooleanSafe(JSONObject json, String name) throws JSONException{
		if(!json.isNull(name)) {
			if(json.get(name) instanceof  Boolean){
				return json.getBoolean(name);
			}
			if (getIntSafe(json, name) == 0) {
				return false;
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * The stored value is in seconds and Date takes milliseconds, so 60 becomes 60000 ms after the
	 * epoch.
	 */
	public static Date getUNIXDateTimeSafe(JSONObject json, String name) throws JSONException {
		long unixTime = 0L;
		if(!json.isNull(name)){
			unixTime = json.getLong(name);
		}
		else {
			return null;
		}

		return new Date(unixTime*1000);
	}


	/**
	 * The text carries no offset and is read as GMT, so the same string gives the same instant on
	 * every device.
	 */
	public static Date getDateTimeSafe(JSONObject json, String name) throws JSONException {
		if(!json.isNull(name)){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				return sdf.parse(json.getString(name));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Z matches an RFC 822 offset such as +1200, so the text must contain exactly this layout,
	 * with three fraction digits followed by an offset.
	 */
	public static Date getDateTimeWithTimeZoneSafe(JSONObject json, String name) throws JSONException {
		if(!json.isNull(name)){
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
			try {
				return sdf.parse(json.getString(name));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same as the pattern above but without fraction digits, so text that has them fails to parse
	 * and yields null.
	 */
	public static Date getDateTimeWithTimeZoneSafeWithoutMicroseconds(JSONObject json, String name) throws JSONException {
		if(!json.isNull(name)){
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
			try {
				return sdf.parse(json.getString(name));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same pattern as getDateTimeSafe but with no time zone set, so the text is read in the
	 * device's default zone.
	 */
	public static Date getDateTimeUgly(JSONObject json, String name) throws JSONException {
		if(!json.isNull(name)){
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			try {
				return sdf.parse(json.getString(name));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * getString turns a JSON number into its text, so 42 parses while 3.5 throws
	 * NumberFormatException.
	 */
	public static int getIntSafe(JSONObject json, String name) throws NumberFormatException, JSONException{
		int value = 0;
		if(!json.isNull(name)){
			value = Integer.parseInt(json.getString(name));
		}
		return value;
	}

	public static long getLongSafe(JSONObject json, String name) throws NumberFormatException, JSONException{
		long value = 0L;
		if(!json.isNull(name)){
			value = Long.parseLong(json.getString(name));
		}
		return value;
	}

	public static float getFloatSafe(JSONObject json, String name) throws NumberFormatException, JSONException{
		float value = 0.0f;
		if(!json.isNull(name)){
			value = Float.parseFloat(json.getString(name));
		}
		return value;
	}

	public static double getDoubleSafe(JSONObject json, String name) throws NumberFormatException, JSONException{
		double value = 0.0d;
		if(!json.isNull(name)){
			value = Double.parseDouble(json.getString(name));
		}
		return value;
	}

	/**
	 * Always opens the asset through the application context rather than the context argument.
	 * Returns null if the file can't be opened or read.
	 */
	public static String loadJSONFromAsset(Context context, String path) {
		String json = null;
		try {
			InputStream is = GeoZoneApplication.getAppContext().getAssets().open(path);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}
}
