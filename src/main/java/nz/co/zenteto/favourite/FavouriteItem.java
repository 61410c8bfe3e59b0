package nz.co.zenteto.favourite;

import java.util.Date;

import nz.co.zenteto.poi.PointOfInterest;

/**
 * A point of interest the user marked as favourite, with the date it was marked.
 */
public class FavouriteItem {

    private PointOfInterest poi;
    private Date dateCreated;

    /**
     * dateCreated is when the place was marked; neither argument is checked for null here.
     */
    public FavouriteItem(PointOfInterest poi, Date dateCreated) {
        this.poi = poi;
        this.dateCreated = dateCreated;
    }

    public PointOfInterest getPoi() {
        return poi;
    }

    public Date getDateCreated() {
        return dateCreated;
    }
}
