/*
 * Converts a whole-number distance given in metres or kilometres to metres.
 */
package nz.co.zenteto.util;

public class DistanceUtil {	//----------------------------------------------------------------------

    public enum DistanceUnit { METERS, KILOMETERS }

	//------------------------------------------------------------------------------------------
	public final static int meters ( int distance, DistanceUnit distanceUnit ) {
		int dist = 1 * distance;

		switch ( distanceUnit ) {
			// E.g. 3 km gives 3000; values above 2,147,483 km overflow int, and a null unit makes
			// the switch throw NullPointerException.
			case KILOMETERS: dist = dist * 1000; break;
			case METERS: break;
		}

		return dist;
	}
}
