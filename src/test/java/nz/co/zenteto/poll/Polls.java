package nz.co.zenteto.poll;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.db.CamperMateDBConnectionHelper;
import nz.co.zenteto.db.update.DatabaseUpdater;
import nz.co.zenteto.util.AppSettings;

/**
 * Support for the poll tests: installs the bundled database as the launcher has it done, queues
 * PollService work the way its callers do and runs it, places the device, sets the hour of day.
 */
final class Polls {

    private Polls() {
    }

    static Context app() {
        return AppDriver.app();
    }

    /** Installs the bundled database, as the launcher has DatabaseUpdater do. */
    static void install() throws Exception {
        AppDriver.handleWork(DatabaseUpdater.class, new Intent(app(), DatabaseUpdater.class));
    }

    /** Queues PollService work with the given reason and runs it; true when a poll succeeded. */
    static boolean poll(String reason) throws Exception {
        // The stored last poll time is read before the work runs, so success means the work
        // changed it; a poll that leaves it as it was counts as failed.
        long before = AppSettings.getLastPollTime(app());
        Intent work = new Intent(app(), PollService.class).putExtra(PollService.EXTRA_POLL_REASON, reason);
        // The work is queued the way callers queue it and then run here, so both the queueing path
        // and the job body are exercised.
        PollService.enqueueWork(app(), work);
        AppDriver.runJob(PollService.class, work);
        return AppSettings.getLastPollTime(app()) != before;
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Sets the default time zone so that the local hour is now the given one. */
    static void hour(int hour) {
        int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Java's % keeps the dividend's sign; adding 36 keeps the sum non-negative, and the offset
        // ends in -12..+11. Example: hour 3 at 20 UTC gives (-17 + 36) % 24 - 12 = 7, and 20 + 7
        // wraps to 3.
        int offset = ((hour - utc) % 24 + 36) % 24 - 12;
        // "%+03d" always writes a sign and two digits, e.g. GMT+07:00 or GMT-04:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", offset)));
    }

    /** The first column of the first row of a query on the POI database. */
    static String poiDb(String sql, Object... args) {
        // rawQuery takes only string arguments, so each argument is turned into its text first.
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        try (Cursor cursor = CamperMateDBConnectionHelper.getInstance(app()).getDB().rawQuery(sql, values)) {
            // Gives null when the query returns no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
