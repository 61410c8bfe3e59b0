/*
 * Defines a raw user input that can be written into a parcel, turned into JSON with a Context, and
 * tied to a point of interest by its id.
 */
package nz.co.zenteto.userinputs;

import android.content.Context;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public interface UserInputable extends Parcelable {


    public static final String UPDATE_ACTION = "update";

    public JSONObject toJSON(Context context) throws JSONException;

    public long getPoiId();

    public void setPoiId(long id);
}
