package nz.co.zenteto.util;

import android.os.Parcel;

/**
 * Null-safe string helpers for Parcelables: a presence flag is written before each value, so a
 * null string reads back as null. write and readString must be used as a pair.
 */
public class ParcelableUtils {

    public static void write(Parcel dest, String value) {
        dest.writeByte(value == null ? (byte) 0 : (byte) 1);
        if (value != null) {
            dest.writeString(value);
        }
    }

    public static String readString(Parcel source) {
        if (source.readByte() == 0) {
            return null;
        }
        return source.readString();
    }
}
