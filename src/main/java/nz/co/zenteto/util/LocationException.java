/*
 * A checked exception that carries only a message; LocationHelper catches it around
 * AppSettings.getLastFetchedLocation.
 */
package nz.co.zenteto.util;

public class LocationException extends Exception {
	public LocationException(String description) {
		super(description);
	}
}
