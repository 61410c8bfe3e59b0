/*
 * Holds one shared map from an Integer key to a list of Integer category ids, created lazily
 * through double-checked locking on a private lock object. The setter swaps in a whole new map,
 * and the getter returns the live map, so changes a caller makes to it are seen by every other
 * caller.
 */
package nz.co.zenteto.util;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CategoryCache {
    private static final Object mutex  = new Object();
    private static volatile CategoryCache instance;
    private ConcurrentHashMap<Integer, List<Integer>> cachedMenuCategoriesIds = new ConcurrentHashMap<>();

    public static CategoryCache getInstance(){
        if (instance ==null){
            synchronized (mutex) {
                if (instance ==null){
                    instance = new CategoryCache();
                }
            }
        }
        return instance;
    }

    public void setCachedMenuCategoriesIds(ConcurrentHashMap<Integer, List<Integer>> cachedMenuCategoriesIds) {
        this.cachedMenuCategoriesIds = cachedMenuCategoriesIds;
    }

    public ConcurrentHashMap<Integer, List<Integer>> getCachedMenuCategoriesIds() {
        return cachedMenuCategoriesIds;
    }
}
