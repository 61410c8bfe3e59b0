/*
 * Answers whether any installed activity can handle a given Intent, taking the context from
 * GeoZoneApplication so callers need not pass one.
 */
package nz.co.zenteto.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import nz.co.zenteto.GeoZoneApplication;

public class DeviceUtil {

	//---------------------------------------------------------------------------------------------
	public static boolean isIntentSupported ( Intent intent ) {
		PackageManager packageManager =
			GeoZoneApplication.getAppContext ().getPackageManager ();
		List<ResolveInfo> activities = packageManager.queryIntentActivities ( intent, 0 );
		// True when at least one activity resolves; flags 0 means no filter such as
		// MATCH_DEFAULT_ONLY is applied.
		return activities.size () > 0;
	}
	

}
