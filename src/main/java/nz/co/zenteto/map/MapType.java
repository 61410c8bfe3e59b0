/*
 * Builds the list of labelled, iconed map views for a chooser such as a menu. getMapTypes always
 * returns Normal and Satellite, in that order, and adds Offline only when AppSettings reports
 * offline maps. Each entry comes from getMapType, which pairs a Type with a localized name from
 * resources and a drawable id. Instances are plain mutable holders.
 */
package nz.co.zenteto.map;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.util.AppSettings;

/**
 * MapType provides a model to use while displaying and selecting between map views,
 * e.g. show map views in the menu
 *
 */

public class MapType {

    private String typeName;
    private int imageResourceId;
    private Type type;

    /**
     * List order is the display order; Offline is last and may be absent, so callers should not
     * rely on its index.
     */
    public static List<MapType> getMapTypes(final Context context) {
        List<MapType> result = new ArrayList<>();
        result.add(MapType.getMapType(context, Type.NORMAL));
        result.add(MapType.getMapType(context, Type.SATELLITE));

        if (AppSettings.hasOfflineMaps(context)) result.add(MapType.getMapType(context, Type.OFFLINE));

        return result;
    }

    public MapType(String typeName, int imageResourceId, Type type) {
        this.typeName = typeName;
        this.imageResourceId = imageResourceId;
        this.type = type;
    }

    /**
     * Only the string is resolved here; the image stays a resource id, so the caller loads the
     * drawable itself.
     */
    public static MapType getMapType(Context context, Type type) {
        Resources resources = context.getResources();
        switch (type) {
            case NORMAL:
                return new MapType(resources.getString(R.string.normal), R.drawable.menu_icon_20020, type);
            case SATELLITE:
                return new MapType(resources.getString(R.string.satellite), R.drawable.menu_icon_20021, type);
            case OFFLINE:
                return new MapType(resources.getString(R.string.offline_map), R.drawable.menu_icon_20019, type);
            default:
                return new MapType(resources.getString(R.string.normal), R.drawable.menu_icon_20020, type);
        }
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * A new constant needs its own case in getMapType, or it gets the Normal label and icon.
     */
    public enum Type {
        NORMAL, SATELLITE,
        OFFLINE
    }

}
