package nz.co.telvelix.arrayadapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An adaption of {@link android.widget.ArrayAdapter} to accept data
 * that is divided into groups. Like the above class, this adapter accepts an
 * array or list of objects. These row objects are themselves lists of objects
 * that must be displayed together.
 * 
 * The views for group headings and group items are created by the builders
 * set on each {@link Group}.
 */
public class GroupedArrayAdapter extends ArrayAdapter<Group<?>> {

    private List<Group<?>> groups;
    private SparseArray<GroupChild> groupChildrenMap;
    private int totalCount;

    public GroupedArrayAdapter(Context context, List<Group<?>> groups) {
        super(context, 0, groups);
        this.groups = groups;

        // we iterate through the groups creating a SparseArray
        // that tells us, for every row number in the list,
        // what GroupChild it represents

        groupChildrenMap = new SparseArray<GroupChild>();
        // The row layout is fixed here from the group and child counts at construction; later
        // changes to the lists are not reflected in getCount() or row lookup.
        totalCount = 0;
        for (int i = 0; i < groups.size(); i++) {
            if (this.groups.get(i).hasHeading()) { // add row for group
                groupChildrenMap.put(totalCount, new GroupChild(i, 0));
                ++totalCount;
            }
            // An empty group still gets one row, so a group with heading and no children takes 2
            // rows.
            if (this.groups.get(i).getChildren().size() == 0) {
                // display a row for when there are no items
                groupChildrenMap.put(totalCount, new GroupChild(i, 1));
                ++totalCount;
            } else { // add rows for the children
                // Example: groups of sizes 2 (with heading) and 0 (no heading) give rows 0
                // heading, 1 and 2 children, 3 "no items"; totalCount is 4.
                for (int j = 0; j < this.groups.get(i).getChildren().size(); j++) {
                    // j + 1, not j, because 0 is reserved to represent the group
                    // heading
                    groupChildrenMap.put(totalCount, new GroupChild(i, j + 1));
                    ++totalCount;
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupChild child = groupChildrenMap.get(position);
        return getGroupView(child, convertView, parent);
    }

    @Override
    public int getCount() {
        return totalCount;
    }

    private View getGroupView(GroupChild point, View convertView,
            ViewGroup parent) {
        Group<?> group = groups.get(point.getGroupPosition());
        // Subtracting 1 turns the stored one-based child position back into a list index, leaving
        // -1 for a heading row.
        int itemPosition = point.getChildPosition() - 1;
        // if itemPosition is less than 0, then call buildGroupHeading
        // else call buildChildItem (passing zero-based item position)

        boolean displayGroupHeading = itemPosition < 0 && group.hasHeading();
        if (displayGroupHeading) {
            return group.buildGroupHeading(convertView, parent);
        } else {
            // The "no items" row was stored with child position 1, so it reaches this branch by
            // the child count rather than by itemPosition.
            if(group.getChildren().size() == 0) {
                return group.buildNoItemsRow(convertView, parent);
            } else {
                return group.buildChildItem(itemPosition, convertView, parent);
            }
        }
    }

}
