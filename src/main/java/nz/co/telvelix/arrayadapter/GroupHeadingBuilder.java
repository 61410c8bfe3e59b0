package nz.co.telvelix.arrayadapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Interface defining the method required to implement a custom group heading.
 *
 * @param <C> The class managed by the group
 */
public interface GroupHeadingBuilder<C> {

    /**
     * The
     * {@link GroupedArrayAdapter#getView(int, View, android.view.ViewGroup)}
     * implementation delegates to this method to create a custom group heading.
     *
     * @param group
     * @param convertView
     * @param parent
     * @return The View to be used as the group heading
     */
    public View buildGroupHeading(Group<C> group, View convertView, ViewGroup parent);

}
