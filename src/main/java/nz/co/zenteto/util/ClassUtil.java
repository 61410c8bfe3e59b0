package nz.co.zenteto.util;

public class ClassUtil {

    /**
     * Returns null for a null name instead of throwing; otherwise Class.forName's
     * ClassNotFoundException reaches the caller.
     */
    public static Class getClassByName(String className) throws ClassNotFoundException {
        if (className != null) {
            return Class.forName(className);
        } else {
            return null;
        }
    }

}
