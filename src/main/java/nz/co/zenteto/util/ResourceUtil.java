/*
 * Turns numeric icon and category ids into Android resource ids by building a name such as
 * poi_icon_5 and finding the matching generated R field by reflection. The drawable lookups catch
 * a missing name and fall back to a fixed default drawable. The layout, string and class helpers
 * pass the exception up to the caller instead. getPointerIconByIconId does the same name lookup
 * through Resources.getIdentifier and decodes the result into a Bitmap.
 */
package nz.co.zenteto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;

import nz.co.zenteto.R;

public class ResourceUtil {

    public static final int CATEGORY_ICON_TYPE_POINTER = 0;
    public static final int CATEGORY_ICON_TYPE_SLIDER = 1;

    private static final String RESOURCE_PREFIX_POINTER = "poi_icon_";
    private static final String RESOURCE_PREFIX_SLIDER = "menu_icon_";

    private static final int DEFAULT_POINTER_IMAGE = R.drawable.poi_icon_2;
    private static final int DEFAULT_MENU_IMAGE = R.drawable.menu_icon_2;

    public static int getPointerIconResourceId(int iconId) {
        try {
            String fieldName = RESOURCE_PREFIX_POINTER + iconId;
            return getDrawableResourceId(fieldName);
        } catch (Exception e){
            return DEFAULT_POINTER_IMAGE;
        }
    }

    public static int getSliderIconResourceId(int iconId) {
        // Id 0 means no slider icon, so 0 is returned instead of the default menu image.
        if(iconId == 0){
            return 0;
        }
        try {
            String fieldName = RESOURCE_PREFIX_SLIDER + iconId;
            return getDrawableResourceId(fieldName);
        } catch (Exception e){
            return DEFAULT_MENU_IMAGE;
        }
    }

    public static int getPlaceholderImageId(int categoryId) {
        try {
            String fieldName = "default_cat_" + categoryId;
            return getDrawableResourceId(fieldName);
        } catch (Exception e){
            return R.drawable.default_cat_109;
        }
    }

    private static int getDrawableResourceId(String name) throws NoSuchFieldException, IllegalAccessException {
        // getField finds only public fields, a static field is read with a null instance, and an
        // unknown name throws NoSuchFieldException.
        Field field = R.drawable.class.getField(name);
        return field.getInt(null);
    }

    public static int getLayoutResourceId(String name) throws NoSuchFieldException, IllegalAccessException {
        Field field = R.layout.class.getField(name);
        return field.getInt(null);
    }

    public static int getStringResourceId(String name) throws NoSuchFieldException, IllegalAccessException {
        Field field = R.string.class.getField(name);
        return field.getInt(null);
    }

    public static Class<?> getClassFromString(String className) throws ClassNotFoundException {
        // A null name gives null instead of an exception, while an unknown name still throws
        // ClassNotFoundException.
        if(className != null) {
            return Class.forName(className);
        }
        return null;
    }

    public static Bitmap getPointerIconByIconId(Context context, int iconId) {
        String resourceName = RESOURCE_PREFIX_POINTER + iconId;
        int resourceId = context.getResources().getIdentifier(resourceName,"drawable",context.getPackageName());
        // getIdentifier returns 0 for a name it cannot find, so an unknown icon id decodes the
        // default pointer image.
        if(resourceId == 0){
            return BitmapFactory.decodeResource(context.getResources(),DEFAULT_POINTER_IMAGE);
        }
        return BitmapFactory.decodeResource(context.getResources(),resourceId);
    }

}
