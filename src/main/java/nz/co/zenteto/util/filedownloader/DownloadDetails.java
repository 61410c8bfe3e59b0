/*
 * Carries one file download's settings and results between the caller, the download service and
 * listeners, as a Parcelable so it can travel in intents, bundles and ResultReceiver results. The
 * caller supplies the URL, name, payload object and destination directories. The service fills in
 * batch position, percent progress, extracted file name and final path as it works. The archive
 * name and extension are both derived from the URL. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package nz.co.zenteto.util.filedownloader;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadDetails<E extends Parcelable, T extends ResultReceiver> implements Parcelable {

    /**
     * The service only accepts downloads whose getFileExtension result equals this value.
     */
    public static String FILE_EXTENSION_TAR = "tar.gz";

    /**
     * Set by the service: the last extracted entry's path after unpacking, or the downloaded
     * file's own path when no unpacking is done.
     */
    private String finalFilePath;
    /**
     * Name of the most recent tar entry seen while unpacking.
     */
    private String fileName;
    private String downloadURL;
    private String unarchiveDestination;
    private boolean requiresUnarchive;
    private E baseObject;
    /**
     * Whole percent of bytes received; it starts at 0 and the service raises it only when it
     * grows.
     */
    private int downloadProgress;
    private String downloadName;
    /**
     * Optional; when set, the service sends the finished details to it with a success code.
     */
    private T resultReceiver;

    //total number of downloads in the batch
    private int totalDownloads;
    //current download number
    private int currentDownloadIndex;
    /**
     * Holds a directory only; getDownloadDestination appends the archive file name.
     */
    private String downloadDestination;

    public DownloadDetails(E baseObject, String downloadName, String downloadURL) {
        this.downloadURL = downloadURL;
        // Unpacking is on by default but only takes effect once an unarchive destination is set;
        // see isRequiresUnarchive.
        this.requiresUnarchive = true;
        this.baseObject = baseObject;
        this.downloadProgress = 0;
        this.downloadName = downloadName;
    }

    /**
     * Returns the text after the last slash, e.g. .../maps/a.tar.gz gives a.tar.gz. A URL with no
     * slash is returned whole, because lastIndexOf gives -1.
     */
    public String getArchiveFileName() {
        return downloadURL.substring(downloadURL.lastIndexOf("/") + 1);
    }

    public String getFileExtension() {
        String extension = "";

        // The lazy prefix stops as early as it can, so the group keeps up to two trailing dot-led
        // segments: .../a.tar.gz captures .tar.gz and .../a.zip captures .zip. matches() must
        // cover the whole URL; with no match the result stays empty.
        Pattern p = Pattern.compile(".*/.*?((\\.[^.]*)?\\.[^.]*)");
        Matcher m = p.matcher(this.downloadURL);

        if (m.matches()) {
            extension = m.group(1);
        }

        // Drops the leading dot so the result compares directly with FILE_EXTENSION_TAR, e.g.
        // tar.gz.
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }

        return extension;
    }

    public boolean isRequiresUnarchive() {
        // True only when the flag is set and a non-empty unarchive destination exists, so the
        // default flag alone never triggers unpacking.
        return requiresUnarchive && unarchiveDestination != null && !unarchiveDestination.isEmpty();
    }

    public void setRequiresUnarchive(boolean requiresUnarchive) {
        this.requiresUnarchive = requiresUnarchive;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getUnarchiveDestination() {
        return unarchiveDestination;
    }

    public void setDownloadDestination(String downloadDestination) {
        this.downloadDestination = downloadDestination;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public E getBaseObject() {
        return baseObject;
    }

    public void setBaseObject(E baseObject) {
        this.baseObject = baseObject;
    }

    public String getDownloadName() {
        return downloadName;
    }

    public void setDownloadName(String downloadName) {
        this.downloadName = downloadName;
    }

    public void setUnarchiveDestination(String unarchiveDestination) {
        this.unarchiveDestination = unarchiveDestination;
    }

    public int getTotalDownloads() {
        return totalDownloads;
    }

    public void setTotalDownloads(int totalDownloads) {
        this.totalDownloads = totalDownloads;
    }

    public int getCurrentDownloadIndex() {
        return currentDownloadIndex;
    }

    public void setCurrentDownloadIndex(int currentDownloadIndex) {
        this.currentDownloadIndex = currentDownloadIndex;
    }

    public String getDownloadDestination() {
        // Gives the full path of the downloaded file, e.g. directory /data/maps and URL
        // .../a.tar.gz give /data/maps/a.tar.gz.
        return downloadDestination + "/" + getArchiveFileName();
    }

    public static Creator<DownloadDetails> getCreator() {
        return CREATOR;
    }

    public String getDownloadsOfTotal() {
        // Batch position for notification titles, e.g. (2/3) for the second of three.
        return "(" + currentDownloadIndex + "/" + totalDownloads + ")";
    }

    public T getResultReceiver() {
        return resultReceiver;
    }

    public void setResultReceiver(T resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    public String getFinalFilePath() {
        return finalFilePath;
    }

    public void setFinalFilePath(String finalFilePath) {
        this.finalFilePath = finalFilePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go as a byte. The Parcel constructor reads the fields back in exactly this
        // order, so both lists must change together.
        dest.writeByte(this.requiresUnarchive ? (byte) 1 : (byte) 0);
        dest.writeString(this.downloadURL);
        dest.writeString(this.unarchiveDestination);
        dest.writeParcelable(this.baseObject, flags);
        dest.writeInt(this.downloadProgress);
        dest.writeString(this.downloadName);
        dest.writeInt(this.totalDownloads);
        dest.writeInt(this.currentDownloadIndex);
        dest.writeString(this.downloadDestination);
        dest.writeParcelable(this.resultReceiver, flags);
        dest.writeString(this.finalFilePath);
        dest.writeString(this.fileName);
    }

    protected DownloadDetails(Parcel in) {
        this.requiresUnarchive = in.readByte() != 0;
        this.downloadURL = in.readString();
        this.unarchiveDestination = in.readString();
        // Both parcelables are read with this class's class loader, so their types must be
        // loadable by it.
        this.baseObject = in.readParcelable(getClass().getClassLoader());
        this.downloadProgress = in.readInt();
        this.downloadName = in.readString();
        this.totalDownloads = in.readInt();
        this.currentDownloadIndex = in.readInt();
        this.downloadDestination = in.readString();
        this.resultReceiver = in.readParcelable(getClass().getClassLoader());
        this.finalFilePath = in.readString();
        this.fileName = in.readString();
    }

    /**
     * The platform uses this to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DownloadDetails> CREATOR = new Parcelable.Creator<DownloadDetails>() {
        @Override
        public DownloadDetails createFromParcel(Parcel source) {
            return new DownloadDetails(source);
        }

        @Override
        public DownloadDetails[] newArray(int size) {
            return new DownloadDetails[size];
        }
    };
}
