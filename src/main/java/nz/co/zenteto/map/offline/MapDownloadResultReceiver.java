/*
 * Handles a FileDownloaderService result on the given Handler's thread. On success it records the
 * downloaded Mapsforge map in the offline map table and logs an analytics event.
 */
package nz.co.zenteto.map.offline;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.filedownloader.DownloadDetails;
import nz.co.zenteto.util.filedownloader.FileDownloaderService;

@SuppressLint("ParcelCreator")
public class MapDownloadResultReceiver extends ResultReceiver {

    public MapDownloadResultReceiver(Handler handler) { super(handler); }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // 0 signals a finished download
        if (resultCode == FileDownloaderService.SUCCESS_RESULT) {
            // The success bundle must carry DownloadDetails whose base object is a
            // MapsforgeMapSource, or this throws. The unarchive destination becomes the stored
            // path and the download's file name the stored file name, which MapFilesProvider later
            // matches against files on disk.
            DownloadDetails downloadDetails = resultData.getParcelable("downloader_result_key");
            MapsforgeMapSource map = (MapsforgeMapSource) downloadDetails.getBaseObject();
            map.setStoragePath(downloadDetails.getUnarchiveDestination());
            map.setFileName(downloadDetails.getFileName());
            MapsforgeOfflineMapDAO dao = new MapsforgeOfflineMapDAO(GeoZoneApplication.getAppContext());
            dao.insertOrUpdate(map);
            EventTracker.trackMapDownloadEvent(GeoZoneApplication.getAppContext(), "offline_map_downloaded", downloadDetails.getDownloadName());
        }
    }

}
