/*
 * Turns a point-of-interest record from the server's JSON import data into a PointOfInterest
 * subclass with a major category and a list of further category ids, and writes it to an Android
 * Parcel. The JSON constructor reads the action and id first and stops there for deletions; other
 * records fill the rest of the fields from their JSON keys. writeToParcel writes a subset of the
 * fields in a fixed order.
 */
package nz.co.zenteto.poi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.util.JSONArrayIterator;
import nz.co.zenteto.util.JSONHelper;
import nz.co.zenteto.util.SharedConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores POIs received from the server for import.
 */
public class ImportableInputPoi extends PointOfInterest implements Parcelable {

	private int majorCategoryId;
	/**
	 * Ids from the "category_others" array. This can be null until it is set, which the getter
	 * guards against.
	 */
	private List<Integer> categroyOthersIds;


	public ImportableInputPoi() {}

	public ImportableInputPoi(long id) {
		setId(id);
	}

	/**
	 * Most keys are read through JSONHelper's safe getters. The directory id and the video pair
	 * are set only when their keys exist, so otherwise they keep the inherited values.
	 */
	public ImportableInputPoi(JSONObject json) throws JSONException {
		setImportAction(JSONHelper.getStringSafe(json, "action"));
		setId(JSONHelper.getLongSafe(json, "_id"));

		// For a DELETE action only the action and id are set; every other field keeps its default.
		if (getImportAction() == SharedConstants.ImportAction.DELETE) {
			return;
		}

		setIconId(JSONHelper.getIntSafe(json, "poi_icon_id"));

		setLatitude(JSONHelper.getDoubleSafe(json, "latitude"));
		setLongitude(JSONHelper.getDoubleSafe(json, "longitude"));
        setPriority(JSONHelper.getDoubleSafe(json, "priority"));

		setName(JSONHelper.getStringSafe(json, "name"));

		setEmailAddress(JSONHelper.getStringSafe(json, "contact_email_address"));

		setMobileNumber(JSONHelper.getStringSafe(json, "contact_mobile_number"));
		setPhoneNumber(JSONHelper.getStringSafe(json, "contact_phone_number"));
		setAddress(JSONHelper.getStringSafe(json, "address"));
		setHours(JSONHelper.getStringSafe(json, "hours"));
		setFees(JSONHelper.getStringSafe(json, "fees"));
		setDetailsEn(JSONHelper.getStringSafe(json, "details_en"));
		setDetailsFr(JSONHelper.getStringSafe(json, "details_fr"));
		setDetailsDe(JSONHelper.getStringSafe(json, "details_de"));
		setDetailsZh(JSONHelper.getStringSafe(json, "details_zh"));
		setDirections(JSONHelper.getStringSafe(json, "directions"));
		setComment(JSONHelper.getStringSafe(json, "comment"));
		setWebsite(JSONHelper.getStringSafe(json, "website"));
		setImage(JSONHelper.getStringSafe(json, "image"));

		setRating(JSONHelper.getIntSafe(json, "rating"));
		setBegins(JSONHelper.getIntSafe(json, "begins"));
		setEnds(JSONHelper.getIntSafe(json, "ends"));
		setExpires(JSONHelper.getIntSafe(json, "expires"));
		setDisabled(JSONHelper.getBooleanSafe(json, "disabled"));

		setShowBooking(JSONHelper.getBooleanSafe(json, "show_booking_link"));

		setMajorCategoryId(JSONHelper.getIntSafe(json, "category_major"));

		setShowContactDetails(JSONHelper.getBooleanSafe(json, "show_contact_details"));
		setCountryId(JSONHelper.getIntSafe(json, "country_id"));
		setShowSocialMediaLinks(JSONHelper.getBooleanSafe(json, "show_social_media_links"));
		setFacebookUrl(JSONHelper.getStringSafe(json, "facebook_url"));
		setTwitterUrl(JSONHelper.getStringSafe(json, "twitter_url"));
        setInstagramUrl(JSONHelper.getStringSafe(json, "instagram_url"));

		// A new list is filled from the array, so the object holds its own ids rather than the
		// JSON array.
		List<Integer> categroyOthersIds = new ArrayList<>();
		JSONArray categoryOthers = JSONHelper.getArraySafe(json, "category_others");
		for (Integer id : new JSONArrayIterator<Integer>(categoryOthers)) {
			categroyOthersIds.add(id);
		}
		setCategroyOthersIds(categroyOthersIds);

		if (json.has("nzmca_directory_id")) {
			setNzmcaDirectoryId(JSONHelper.getIntSafe(json, "nzmca_directory_id"));
		}

		setShowTripAdvisorReviews(JSONHelper.getBooleanSafe(json, "show_trip_advisor"));

		// Both keys must be present; if only one is, neither the flag nor the URL is set.
		if (json.has("show_profile_video") && json.has("profile_video_url")) {
			setShowProfileVideo(JSONHelper.getBooleanSafe(json, "show_profile_video"));
			setProfileVideoUrl(JSONHelper.getStringSafe(json, "profile_video_url"));
		}

        setFeatured(JSONHelper.getBooleanSafe(json, "featured"));
        setRecommended(JSONHelper.getBooleanSafe(json, "recommended"));
        setMaximumStay(JSONHelper.getStringSafe(json, "maximum_stay"));
        setPromoText(JSONHelper.getStringSafe(json, "promotional_text"));
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
		dest.writeString(getName());
		dest.writeDouble(getLongitude());
		dest.writeDouble(getLatitude());
		dest.writeString(getEmailAddress());
		dest.writeString(getMobileNumber());
		dest.writeString(getPhoneNumber());
		dest.writeString(getAddress());
		dest.writeString(getHours());
		dest.writeString(getFees());
		dest.writeString(getDetailsEn());
		dest.writeString(getComment());
		dest.writeInt(getMajorCategoryId());
		// The getter is used here, so a null list is written as an empty one.
		dest.writeList(getCategroyOthersIds());
	}

	public ImportableInputPoi(Parcel in){}
	/**
	 * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays of
	 * them.
	 */
	public static final Parcelable.Creator<ImportableInputPoi> CREATOR = new Parcelable.Creator<ImportableInputPoi>() {
		public ImportableInputPoi createFromParcel(Parcel in) {
			return new ImportableInputPoi(in);
		}

		public ImportableInputPoi[] newArray(int size) {
			return new ImportableInputPoi[size];
		}
	};

	public int getMajorCategoryId() {
		return majorCategoryId;
	}

	public void setMajorCategoryId(int majorCategoryId) {
		this.majorCategoryId = majorCategoryId;
	}

	/**
	 * Creates and keeps an empty list on the first call when none is set, so callers never get
	 * null.
	 */
	public List<Integer> getCategroyOthersIds() {
		if (categroyOthersIds == null){
			categroyOthersIds =  new ArrayList<>();
		}
		return categroyOthersIds;
	}

	public void setCategroyOthersIds(List<Integer> categroyOthersIds) {
		this.categroyOthersIds = categroyOthersIds;
	}
}
