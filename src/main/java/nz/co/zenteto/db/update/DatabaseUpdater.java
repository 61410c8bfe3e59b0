/*
 * Background job that replaces the on-device points database with the copy bundled in the app
 * assets when the stored database version differs from the version in resources. It stops
 * location, geofence and polling work first, swaps the file under a static semaphore, and checks
 * integrity. It then broadcasts a DatabaseUpdateResult. Only on success does it record the new
 * version and restart the services. A shared-preferences flag marks the swap as in progress so
 * other code can query isUpdateRunning.
 */
package nz.co.zenteto.db.update;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import nz.co.zenteto.R;
import nz.co.zenteto.alarm.GeozoneAlarmManager;
import nz.co.zenteto.db.CamperMateDBConnectionHelper;
import nz.co.zenteto.db.StatusDAO;
import nz.co.zenteto.geofence.GeofenceRegisterIntentService;
import nz.co.zenteto.location.FusedLocationProvider;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.SharedPreferencesHelper;

public class DatabaseUpdater extends JobIntentService {
    /**
     * One permit, fair ordering: within the process, only one database swap runs at a time, and
     * waiting callers proceed in arrival order.
     */
    private static Semaphore lock = new Semaphore(1, true);

    public static String ACTION_DATABASE_UPDATE_PROGRESS = "nz.co.zenteto.database_update_complete";

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService requires the same job id on every enqueue for this class.
        enqueueWork(context, DatabaseUpdater.class, 8800, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        startUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the in-progress flag if the service is destroyed, in addition to the clear in
        // doDBUpdate.
        setIsRunning(false);
    }

    /**
     * Starts as a success, so when no upgrade is needed the broadcast still reports success and
     * services are restarted.
     */
    private void startUpdate() {
        DatabaseUpdateResult updateResult = new DatabaseUpdateResult(true, null);
        if (needsUpgrade(this)) {
            stopServices();
            try {
                updateResult = doDBUpdate();
            } catch (Exception e) {
                e.printStackTrace();
                updateResult = new DatabaseUpdateResult(false, e);
            }
        }
        updateComplete(updateResult);
    }

    /**
     * The broadcast goes out in every case, but the version is stored only on success, so a failed
     * update is tried again on the next run.
     */
    private void updateComplete(DatabaseUpdateResult updateResult) {
        sendCompletionBroadcast(updateResult);
        if (updateResult.isSuccess()) {
            AppSettings.setCurrentDBVersion(this, getResources().getInteger(R.integer.dbVersion));
            startServices();
        }
    }

    private void stopServices() {
        stopGeofenceObservation();
        FusedLocationProvider.stopLocationUpdates(this);
        PollService.cancelAlarm(this);
    }

    private void startServices() {
        // Background work resumes only once the user has agreed to the terms.
        if (AppSettings.isTermsAgreedTo(this)) {
            PollService.setAlarmFreq(PollService.BACKGROUND_USAGE_POLL_PERIOD);
            FusedLocationProvider.enqueueWork(this, new Intent(this, FusedLocationProvider.class));
            GeozoneAlarmManager.scheduleMidnightAlarm(this);
        }
    }

    private void setIsRunning(final boolean isRunning) {
        SharedPreferencesHelper.storeSetting(this, "database_update_in_progress", isRunning);
    }

    public static boolean isUpdateRunning(Context context) {
        return SharedPreferencesHelper.getSettingBool(context, "database_update_in_progress");
    }

    /**
     * Defaults to true. If reading the status table throws SQLiteException, the database is
     * treated as not installed and an upgrade is needed; otherwise the stored version is compared
     * with the resource version.
     */
    public static boolean needsUpgrade(Context context) {
        boolean needsUpgrade = true;
        try {
            StatusDAO statusDAO = new StatusDAO(context);
            statusDAO.getStatus();
            needsUpgrade = AppSettings.getCurrentDBVersion(context) != (context.getResources().getInteger(R.integer.dbVersion));
        } catch (SQLiteException sqle) {
            // DB hasn't been installed yet.
        }
        return needsUpgrade;
    }

    private void sendCompletionBroadcast(DatabaseUpdateResult result) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DATABASE_UPDATE_PROGRESS);
        intent.putExtra("data", result);
        sendBroadcast(intent);
    }

    private void stopGeofenceObservation() {
        Intent geofenceIntent = new Intent();
        geofenceIntent.putExtra("action", "remove");
        GeofenceRegisterIntentService.enqueueWork(this, geofenceIntent);
    }

    /**
     * The flag is set before waiting on the lock and cleared in finally, whether the swap succeeds
     * or throws. The open connection is closed before the file is deleted and overwritten. The
     * helper is then re-created so later callers open the new file.
     */
    private DatabaseUpdateResult doDBUpdate() throws Exception {

        try {
            setIsRunning(true);

            lock.acquire();
            CamperMateDBConnectionHelper.getInstance(this).getDB().close();
            File dbFile = getDatabasePath("geozonepois.db");

            if (dbFile.exists()) {
                deleteDatabase("geozonepois.db");
            }

            copyDatabase(dbFile);
            CamperMateDBConnectionHelper.reinstatiateInstance(this);
            checkDatabaseIntegrity();

        } finally {
            lock.release();
            setIsRunning(false);
        }

        return new DatabaseUpdateResult(true, null);
    }

    private void copyDatabase(File dbFile) throws IOException {

        // Try-with-resources closes both streams even if a read or write fails; the asset is
        // copied in 4096-byte chunks until read returns -1.
        try (InputStream is = this.getAssets().open("geozonepois.db");
             OutputStream os = new FileOutputStream(dbFile)) {
            byte[] b = new byte[4096];
            int read;
            while ((read = is.read(b)) != -1) {
                os.write(b, 0, read);
            }

            os.flush();
        }
    }

    /**
     * A failed check throws DatabaseIntegrityException, which startUpdate turns into a failed
     * result. A passed check closes the connection the check opened.
     */
    private void checkDatabaseIntegrity() throws Exception {

        boolean integrityIsOkay = CamperMateDBConnectionHelper.getInstance(this).getDB().isDatabaseIntegrityOk();
        if (!integrityIsOkay) {
            //database integrity must be fine...
            throw new DatabaseIntegrityException();
        }

        //Now close the database:
        CamperMateDBConnectionHelper.getInstance(this).getDB().close();
    }

    public static class DatabaseIntegrityException extends Exception {
        public DatabaseIntegrityException() {
            super("Database integrity is compromised. Please make sure you have enough disc space (recommended min.200MB)");
        }
    }

}
