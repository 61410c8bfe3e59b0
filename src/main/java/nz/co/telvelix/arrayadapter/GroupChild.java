package nz.co.telvelix.arrayadapter;

/**
 * Position of one list row inside the groups: the group index and the child position, where 0
 * stands for the group heading and children start at 1.
 */
public class GroupChild {

    private int groupPosition;
    private int childPosition;

    /**
     * A childPosition of 0 means the row is the group heading itself, not one of its children.
     */
    public GroupChild(int groupPosition, int childPosition) {
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    public int getChildPosition() {
        return childPosition;
    }
}
