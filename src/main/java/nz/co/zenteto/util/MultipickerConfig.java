package nz.co.zenteto.util;

/**
 * This to add custom configurations to Android Multipicker
 */

public class MultipickerConfig {
    /**
     * Its meaning depends on how Android Multipicker reads it.
     */
    public static int STORAGE_LOCATION = 200;
}
