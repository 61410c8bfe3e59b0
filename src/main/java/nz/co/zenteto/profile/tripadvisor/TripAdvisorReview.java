/*
 * Models a review summary built from a JSON object: profile and review links, an overall rating
 * with its image, a review count and a list of comments. The constructor reads each field through
 * JSONHelper and builds the comment list from the "reviews" array through the private getComments
 * helper. After construction the fields change only through the setters.
 */
package nz.co.zenteto.profile.tripadvisor;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripAdvisorReview {

    private String profileUrl;
    private float rating;
    private String ratingImageUrl;
    private int totalReviews;
    private List<TripAdvisorComment> comments;

    private String reviewUrl;

    /**
     * The constructor reads the fields in a fixed order; the comments come from the "reviews"
     * array, and "url" becomes the profile link while "review_url" is kept separately.
     */
    public TripAdvisorReview(JSONObject jo) throws JSONException {

        setProfileUrl(JSONHelper.getStringSafe(jo,"url"));
        setRating(JSONHelper.getFloatSafe(jo,"rating"));
        setRatingImageUrl(JSONHelper.getStringSafe(jo,"rating_image_png"));

        setTotalReviews(JSONHelper.getIntSafe(jo,"total_reviews"));

        JSONArray reviews= JSONHelper.getArraySafe(jo, "reviews");
        setComments(getComments(reviews));
        setReviewUrl(JSONHelper.getStringSafe(jo,"review_url"));
    }



    /**
     * This private overload takes the array, unlike the public no-argument getter, and always
     * returns a new non-null list.
     */
    private List<TripAdvisorComment> getComments(JSONArray reviews) {
        List<TripAdvisorComment> comments=new ArrayList<>();
        for (int i=0;i<reviews.length();i++) {
            {
                try {
                    // An element that throws JSONException, either while being read from the array
                    // or inside the TripAdvisorComment constructor, is dropped silently. So five
                    // reviews with one bad entry give four comments.
                    TripAdvisorComment comment = new TripAdvisorComment(reviews.getJSONObject(i));
                    comments.add(comment);
                } catch (JSONException e) {

                }

            }
        }
        return comments;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getRatingImageUrl() {
        return ratingImageUrl;
    }

    public void setRatingImageUrl(String ratingImageUrl) {
        this.ratingImageUrl = ratingImageUrl;
    }

    public int getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }

    public List<TripAdvisorComment> getComments() {
        return comments;
    }

    public void setComments(List<TripAdvisorComment> comments) {
        this.comments = comments;
    }

    public String getReviewUrl() {
        return reviewUrl;
    }

    public void setReviewUrl(String reviewUrl) {
        this.reviewUrl = reviewUrl;
    }
}
