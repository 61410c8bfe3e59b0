/*
 * Outcome of a database update: a success flag plus the exception that caused a failure, if any.
 * It is Parcelable so DatabaseUpdater can place it in the completion broadcast Intent as the
 * "data" extra.
 */
package nz.co.zenteto.db.update;

import android.os.Parcel;
import android.os.Parcelable;

public class DatabaseUpdateResult implements Parcelable {
    /**
     * Null on success; on failure it holds the exception thrown during the update.
     */
    public Exception exception;
    private boolean isSuccess;

    public DatabaseUpdateResult(final boolean isSuccess, final Exception exception) {
        this.exception = exception;
        this.isSuccess = isSuccess;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(final boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order (exception, then flag byte) must match the read order in the Parcel
        // constructor below.
        dest.writeSerializable(this.exception);
        dest.writeByte(isSuccess ? (byte) 1 : (byte) 0);
    }

    protected DatabaseUpdateResult(Parcel in) {
        // The exception travels as a Serializable, so its class must be serializable to survive
        // the round trip.
        this.exception = (Exception) in.readSerializable();
        this.isSuccess = in.readByte() != 0;
    }

    public static final Parcelable.Creator<DatabaseUpdateResult> CREATOR = new Parcelable.Creator<DatabaseUpdateResult>() {
        @Override
        public DatabaseUpdateResult createFromParcel(Parcel source) {
            return new DatabaseUpdateResult(source);
        }

        @Override
        public DatabaseUpdateResult[] newArray(int size) {
            return new DatabaseUpdateResult[size];
        }
    };
}
