package nz.co.zenteto.profile.tripadvisor;

import java.util.Date;

import nz.co.zenteto.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One review from the "reviews" array of a TripAdvisor review summary: title, text, publication
 * date, a link to the full review and the URL of its rating image.
 */
public class TripAdvisorComment {

    private String title;
    private String comment;
    private Date date;
    private String url;
    private String ratingImageUrl;

    /**
     * The date is read as "yyyy-MM-dd'T'HH:mm:ssZ", e.g. "2019-03-05T04:37:57-0500"; a missing
     * date gives null.
     */
    public TripAdvisorComment(JSONObject jo) throws JSONException {
        this.title = JSONHelper.getStringSafe(jo, "title");
        this.comment = JSONHelper.getStringSafe(jo, "text");
        this.date = JSONHelper.getDateTimeWithTimeZoneSafeWithoutMicroseconds(jo, "published_date");
        this.url = JSONHelper.getStringSafe(jo, "url");
        this.ratingImageUrl = JSONHelper.getStringSafe(jo, "rating_image_png");
    }

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public String getRatingImageUrl() {
        return ratingImageUrl;
    }
}
