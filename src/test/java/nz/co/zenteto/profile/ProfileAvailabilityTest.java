/*
 * Checks the availability panel on the details tab for three places: a bookable driveway with four
 * day cells and a booking button, a driveway with no availability data, and a smart-parking place
 * with a single line for today. Each test opens a profile by id through ProfileDriver.open and
 * takes its PoiDetailsFragment with AppDriver.fragment. It then reads views by id, and follows a
 * button click through the intent the app started next.
 */
package nz.co.zenteto.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.profile.details.PoiDetailsFragment;

/**
 * Driveway and smart-parking availability on the details tab, loaded from the stand-in for the
 * places the details tab picks (driveways with booking, places in the smart-parking category).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAvailabilityTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        // Every test begins from this call, so place data a test needs must be in place on the
        // server before it runs.
        ProfileDriver.startAndPoll();
    }

    @Test
    public void drivewayShowsFourDaysAndBookNowOpensTheBookingLink() throws Exception {
        // Place 611 is the bookable driveway; all the checks below read views of its details
        // fragment.
        PoiDetailsFragment details = AppDriver.fragment(ProfileDriver.open(611), PoiDetailsFragment.class);

        assertEquals(View.VISIBLE, ProfileDriver.view(details, R.id.wrapperDriveway).getVisibility());
        ViewGroup days = ProfileDriver.view(details, R.id.llAvailavilityDaysWrapper);
        assertEquals(4, days.getChildCount());
        // The expected day label is built at assertion time with the same pattern, so it follows
        // the default locale and time zone rather than a fixed string.
        assertEquals(new SimpleDateFormat("EE dd").format(new Date()), text(days.getChildAt(0), R.id.tvDay));
        assertEquals("$35.00", text(days.getChildAt(0), R.id.tvPrice));
        // Both sites are booked today, one tomorrow.
        assertEquals("Sold out", text(days.getChildAt(0), R.id.tvAvailable));
        assertEquals("Available", text(days.getChildAt(1), R.id.tvAvailable));
        // The fourth cell is also sold out, so the test rules out showing "Available" for every
        // day after today.
        assertEquals("Sold out", text(days.getChildAt(3), R.id.tvAvailable));

        TextView book = ProfileDriver.view(details, R.id.btCheckAvailability);
        assertEquals(View.VISIBLE, book.getVisibility());
        assertEquals("Book now", book.getText().toString());
        // performClick runs the listener at once; the intent it started is then read and must be a
        // VIEW intent whose URI carries the place id as poi_id.
        book.performClick();
        Intent intent = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("611", intent.getData().getQueryParameter("poi_id"));
    }

    @Test
    public void drivewayWithoutAvailabilityShowsNoAvailabilityAndHidesBooking() throws Exception {
        // Place 612 is still a driveway, so its wrapper shows, but the message replaces both the
        // day strip and the booking button.
        PoiDetailsFragment details = AppDriver.fragment(ProfileDriver.open(612), PoiDetailsFragment.class);

        assertEquals(View.VISIBLE, ProfileDriver.view(details, R.id.wrapperDriveway).getVisibility());
        TextView message = ProfileDriver.view(details, R.id.tvNoAvailabilty);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("No availability information.", message.getText().toString());
        assertEquals(View.GONE, ProfileDriver.view(details, R.id.availbilityScroll).getVisibility());
        assertEquals(View.GONE, ProfileDriver.view(details, R.id.btCheckAvailability).getVisibility());
    }

    @Test
    public void smartParkingShowsTodaysSpacesAndCheckAvailability() throws Exception {
        PoiDetailsFragment details = AppDriver.fragment(ProfileDriver.open(613), PoiDetailsFragment.class);

        ViewGroup days = ProfileDriver.view(details, R.id.llAvailavilityDaysWrapper);
        assertEquals(1, days.getChildCount());
        // Only the end of the day text is fixed; the full text is passed as the failure message so
        // a mismatch shows what was rendered.
        assertTrue(text(days.getChildAt(0), R.id.tvDay), text(days.getChildAt(0), R.id.tvDay).endsWith(": 28 of 40 spaces available"));
        assertEquals("$4 per hour, 8am - 6pm", text(days.getChildAt(0), R.id.tvPrice));
        assertEquals("Check availability", ((TextView) ProfileDriver.view(details, R.id.btCheckAvailability)).getText().toString());
        // The place's other category shows in the category panel.
        ViewGroup rows = ProfileDriver.view(details, R.id.lvCategories);
        // Row 0 of the category list, not the header, holds the other category's name.
        assertEquals("Smart parking", text(rows.getChildAt(0), R.id.tvCategroyName));
    }

    private static String text(View row, int id) {
        // Assumes the id names a TextView inside the given row; otherwise the cast, or a null from
        // findViewById, fails the test.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
