/*
 * Builds a group's list rows: one per child, or a single placeholder row when the group has no
 * children.
 */
package nz.co.telvelix.arrayadapter;

import android.view.View;
import android.view.ViewGroup;

public interface GroupChildBuilder<E> {
    /**
     * childPosition is zero-based; the adapter subtracts one from its stored index before calling.
     */
    public View buildChild(Group<E> group,
            int childPosition, View convertView, ViewGroup parent);

    /**
     * The adapter calls this instead of buildChild when the group's child list is empty.
     */
    public View buildNoItemsRow(Group<E> group, View convertView, ViewGroup parent);
}
