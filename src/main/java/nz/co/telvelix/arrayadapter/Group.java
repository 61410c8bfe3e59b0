package nz.co.telvelix.arrayadapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * This class represents the objects in a grouped list
 * 
 * @param <C> The type of objects managed by this group
 */
public class Group<C> {
    private GroupHeadingBuilder<C> headingBuilder;
    private GroupChildBuilder<C> childBuilder;
    private List<C> children;
    private String groupHeading;

    /**
     * Constructor
     * 
     * @param groupHeading The group heading text.
     * @param headingBuilder Builds the heading row; if null, the group has no
     * heading row.
     * @param children
     * @param childBuilder
     */
    public Group(String groupHeading, GroupHeadingBuilder<C> headingBuilder,
            List<C> children, GroupChildBuilder<C> childBuilder) {
        this.headingBuilder = headingBuilder;
        this.childBuilder = childBuilder;
        this.children = children;
        this.groupHeading = groupHeading;
    }

    /**
     * @return Objects contained in the Group
     */
    public List<C> getChildren() {
        return this.children;
    }
    
    /**
     * Builds the view for the group heading by invoking the
     * GroupHeadingBuilder set for this object.
     * 
     * @param convertView
     * @param parent
     * 
     * @return The View to be used as the group heading
     */
    public View buildGroupHeading(View convertView, ViewGroup parent) {
        // Throws NullPointerException when the group has no heading builder; callers check
        // hasHeading() first, as the adapter does.
        return this.headingBuilder.buildGroupHeading(this, convertView, parent);
    }

    /**
     * Builds the view for the group child by invoking the GroupChildBuilder.
     * 
     * @param childPosition
     * @param convertView
     * @param parent
     * 
     * @return The View to be used for the group child
     */
    public View buildChildItem(int childPosition, View convertView,
            ViewGroup parent) {
        // childPosition is zero-based here, unlike the one-based child position the adapter
        // stores, where 0 means the heading.
        return childBuilder.buildChild(this, childPosition, convertView, parent);
    }

    /**
     * Called instead of buildChildItem when children is empty, so the group still takes one row.
     */
    public View buildNoItemsRow(View convertView, ViewGroup parent) {
        return childBuilder.buildNoItemsRow(this, convertView, parent);
    }

    /**
     * @return The group heading
     */
    public String getHeading() {
        return this.groupHeading;
    }

    /**
     * Package-private: the adapter uses it to decide whether the group gets a heading row at all.
     */
    boolean hasHeading() {
        return this.headingBuilder != null;
    }
}
