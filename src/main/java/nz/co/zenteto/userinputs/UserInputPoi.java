/*
 * Represents a user's proposed point of interest, or a change or problem report for one, and turns
 * it into the JSON sent as a user input. Categories are cached in local fields: a value set
 * through a setter is used, and otherwise the parent's lookup fills the cache on first request.
 * The point-of-interest id doubles as the UserInputable poiId. When there is no positive id, a
 * remote id made from the clock identifies the item instead.
 */
package nz.co.zenteto.userinputs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.category.Category;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInputPoi extends PointOfInterest implements Parcelable, UserInputable{

    public static final String PROBLEM_TYPE_NOT_HERE = "not_here";
    public static final String PROBLEM_TYPE_LOCATION = "change_location";
    public static final String PROBLEM_TYPE_COMPLICATED = "complicated";
    public static final String PROBLEM_TYPE_EDIT = "edit";
    private long remoteID;
    private String problemType;

    /**
     * Null means not loaded yet, and the getters below then fill these from PointOfInterest.
     */
    private List<Category> otherCategories;
    private Category mainCategory;

    /**
     * Returns the cached list, which may be empty or set from outside, and loads from the parent
     * only while the cache is null.
     */
    @Override
    public List<Category> getAllCategories(Context context) {
        if (otherCategories == null) {
            otherCategories = super.getAllCategories(context);
        }
        return otherCategories;
    }

    public void setOtherCategories(List<Category> categories) {
        this.otherCategories = categories;
    }

    @Override
    public Category getMainCategory(Context context) {
        if (mainCategory == null) {
            mainCategory = super.getMainCategory(context);
        }
        return mainCategory;
    }

    @Override
    public void setMainCategory(Category category) {
        this.mainCategory = category;
    }

    public UserInputPoi(){ // empty constructor

    }

    public UserInputPoi(long id){
        setId(id);
    }

    /**
     * Copies only the name, contact details, address, fees, hours, comment and website. The id,
     * coordinates, categories and problem type are left as they are.
     */
    public void copyValuesFromPoi(PointOfInterest poi){
        setName(poi.getName());
        setPhoneNumber(poi.getPhoneNumber());
        setEmailAddress(poi.getEmailAddress());
        setMobileNumber(poi.getMobileNumber());
        setAddress(poi.getAddress());
        setFees(poi.getFees());
        setHours(poi.getHours());
        setComment(poi.getComment());
        setWebsite(poi.getWebsite());
    }

    @Override
    public JSONObject toJSON(Context context) throws JSONException {
        JSONObject returnJSON = new JSONObject();

        // A positive id names an existing point of interest. Otherwise the generated remote id is
        // sent, and repeated calls send the same value.
        if (getId() > 0) {
            returnJSON.put("poi_id", getId());
        } else {
            returnJSON.put("remote_id", getRemoteID());
        }

        // The edit problem type is not sent as a problem, so an edit goes out as plain field
        // values.
        if (getProblemType() != null && !getProblemType().isEmpty() && !getProblemType().equals(PROBLEM_TYPE_EDIT)) {
            returnJSON.put("problem", getProblemType());
        }

        if (getName() != null && !getName().isEmpty()) {
            returnJSON.put("name", getName());
        }

        // A coordinate of exactly zero is treated as unset and left out.
        if (getLongitude() != 0) {
            returnJSON.put("longitude", getLongitude());
        }

        if (getLatitude() != 0) {
            returnJSON.put("latitude", getLatitude());
        }

        if (getEmailAddress() != null && getEmailAddress().length() > 0) {
            returnJSON.put("contact_email_address", getEmailAddress());
        }

        if (getPhoneNumber() != null && getPhoneNumber().length() > 0) {
            returnJSON.put("contact_phone_number", getPhoneNumber());
        }

        if (getDetailsEn() != null && !getDetailsEn().isEmpty()) {
            returnJSON.put("details", getDetailsEn());
        }

        if (getComment() != null && !getComment().isEmpty()) {
            returnJSON.put("comment", getComment());
        }

        if (getMainCategory(context) != null) {
            returnJSON.put("category_major", getMainCategory(context).getId());
        }

        // Every category id in the full list, the main one too if the list holds it, goes into
        // category_others in list order.
        if (getAllCategories(context) != null && getAllCategories(context).size() > 0) {
            JSONArray categoryIds = new JSONArray();
            for (Category c : getAllCategories(context)) {
                categoryIds.put(c.getId());
            }
            returnJSON.put("category_others", categoryIds);
        }

        // Seconds since the epoch, truncated: 5999 ms gives 5.
        returnJSON.put("timestamp", new Date().getTime() / 1000L);

        return returnJSON;
    }

    @Override
    public long getPoiId() {
        return getId();
    }

    @Override
    public void setPoiId(long poiId) {
        setId(poiId);
    }


    public String getProblemType(){
        return problemType;
    }

    public void setProblemType(String problemType){
        this.problemType = problemType;
    }

    /**
     * Prefers the main category, then the first business category in the full list, and otherwise
     * returns null. getMainCategory must not return null here.
     */
    public Category getBusinessCategory(Context context) {
        if(getMainCategory(context).isBusinessCagetory()) {
            return getMainCategory(context);
        }
        for(Category c : getAllCategories(context)) {
            if(c.isBusinessCagetory()) {
                return c;
            }
        }
        return null;
    }

    public long getRemoteID(){
        return generateRemoteID();
    }

    /**
     * Set once from the current time in milliseconds and reused afterwards. The parcel carries it,
     * so a copy made from a parcel keeps the same value.
     */
    public long generateRemoteID(){
        if(remoteID == 0){
            remoteID = System.currentTimeMillis();
        }
        return remoteID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Appends this class's fields after the parent's, in the order the parcel constructor reads
     * them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(problemType);
        dest.writeTypedList(otherCategories);
        dest.writeParcelable(mainCategory, flags);
        dest.writeLong(remoteID);
    }

    protected UserInputPoi(Parcel in) {
        super(in);
        problemType = in.readString();
        otherCategories = in.createTypedArrayList(Category.CREATOR);
        mainCategory = in.readParcelable(Category.class.getClassLoader());
        remoteID = in.readLong();
    }

    public static final Parcelable.Creator<UserInputPoi> CREATOR = new Parcelable.Creator<UserInputPoi>() {
        @Override
        public UserInputPoi createFromParcel(Parcel in) {
            return new UserInputPoi(in);
        }

        @Override
        public UserInputPoi[] newArray(int size) {
            return new UserInputPoi[size];
        }
    };
}
