/*
 * Turns the download service's local broadcasts into calls on a FileDownloadStatusListener for an
 * activity. register and unregister both use the one lazily created BroadcastReceiver, so the
 * instance removed is the one that was added. register should therefore be paired with unregister
 * on the same object. Each broadcast's action picks one listener method, and the DownloadDetails
 * comes from the DOWNLOAD_DETAILS extra.
 */
package nz.co.zenteto.util.filedownloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import static nz.co.zenteto.util.filedownloader.FileDownloaderService.DOWNLOAD_COMPLETED;
import static nz.co.zenteto.util.filedownloader.FileDownloaderService.DOWNLOAD_DETAILS;
import static nz.co.zenteto.util.filedownloader.FileDownloaderService.DOWNLOAD_FAILED;
import static nz.co.zenteto.util.filedownloader.FileDownloaderService.DOWNLOAD_PROGRESS;
import static nz.co.zenteto.util.filedownloader.FileDownloaderService.DOWNLOAD_STARTED;
import static nz.co.zenteto.util.filedownloader.FileDownloaderService.DOWNLOAD_UNPACK;

public class FileDownloadNotificationReceiver {
    private Activity activity;
    private BroadcastReceiver notificatonBroadcastReceiver;
    private FileDownloadStatusListener downloadStatusListener;

    public FileDownloadNotificationReceiver(Activity activity, FileDownloadStatusListener downloadStatusListener) {
        this.activity = activity;
        this.downloadStatusListener = downloadStatusListener;
    }

    /**
     * Each callback runs once per matching broadcast and gets the details object the service
     * attached to it, e.g. carrying current progress and batch position.
     */
    public interface FileDownloadStatusListener {
        void onDownloadStarted(DownloadDetails downloadDetails);

        void onDownloadProgress(DownloadDetails downloadDetails);

        void onDownloadCompleted(DownloadDetails downloadDetails);

        void onDownloadUnpack(DownloadDetails downloadDetails);

        void onDownloadFailed(DownloadDetails downloadDetails);
    }

    /**
     * Uses the activity as context. Only broadcasts sent through LocalBroadcastManager with the
     * five service actions are received.
     */
    public void register() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                getNotificatonBroadcastReceiver(), getNotificationFilter());
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(
                getNotificatonBroadcastReceiver());
    }

    /**
     * Lists the five service actions; DOWNLOAD_DETAILS is an extra key, not an action, so it is
     * left out.
     */
    public IntentFilter getNotificationFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DOWNLOAD_STARTED);
        filter.addAction(DOWNLOAD_PROGRESS);
        filter.addAction(DOWNLOAD_COMPLETED);
        filter.addAction(DOWNLOAD_FAILED);
        filter.addAction(DOWNLOAD_UNPACK);
        return filter;
    }

    public BroadcastReceiver getNotificatonBroadcastReceiver() {
        // Created once and kept, so later calls return the same receiver and unregister matches
        // the registered one.
        if (notificatonBroadcastReceiver == null) {

            notificatonBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    // getParcelableExtra returns null when the extra is missing, and that null is
                    // passed on to the listener.
                    DownloadDetails downloadDetails = intent.getParcelableExtra(DOWNLOAD_DETAILS);

                    // The actions are distinct strings, so at most one of these checks fires per
                    // broadcast.
                    if (DOWNLOAD_STARTED.equals(action))
                        downloadStatusListener.onDownloadStarted(downloadDetails);

                    if (DOWNLOAD_PROGRESS.equals(action))
                        downloadStatusListener.onDownloadProgress(downloadDetails);

                    if (DOWNLOAD_COMPLETED.equals(action))
                        downloadStatusListener.onDownloadCompleted(downloadDetails);

                    if (DOWNLOAD_FAILED.equals(action))
                        downloadStatusListener.onDownloadFailed(downloadDetails);

                    if (DOWNLOAD_UNPACK.equals(action))
                        downloadStatusListener.onDownloadUnpack(downloadDetails);
                }
            };
        }
        return notificatonBroadcastReceiver;
    }
}
