/*
 * Lets a JSONArray be walked in a for-each loop by acting as its own Iterable and Iterator over
 * the wrapped array, casting each element to E. Because iterator() returns this and the position
 * is never reset, an instance can be traversed only once. The length is fixed when the instance is
 * built.
 */
package nz.co.zenteto.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayIterator<E> extends JSONArray implements Iterable<E>, Iterator<E> {


    private JSONArray array;
    private int size, pointerIndex;

    public JSONArrayIterator(JSONArray array){
        this.array = array;
        this.size = this.array.length();
        this.pointerIndex = 0;
    }

    @Override
    public boolean hasNext() {
        return pointerIndex < size;
    }

    @Override
    public E next() {
        // The cast is unchecked, so a wrong E fails only where the caller uses the element. A
        // failed get returns null and leaves the position unchanged.
        try {
            Object current = this.array.get(pointerIndex);
            pointerIndex++;
            return (E) current;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation not Supported");
    }

    @Override
    public Iterator<E> iterator() {
        return this;
    }
}
