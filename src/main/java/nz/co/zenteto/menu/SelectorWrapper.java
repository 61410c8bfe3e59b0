package nz.co.zenteto.menu;

/**
 * Wraps an object shown in a selectable list together with its selected state.
 */
public class SelectorWrapper<T> {

    private T baseObject;
    private boolean selected;

    /**
     * A new wrapper starts unselected; the wrapped object is held by reference.
     */
    public SelectorWrapper(T baseObject) {
        this.baseObject = baseObject;
    }

    public T getBaseObject() {
        return baseObject;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
