/*
 * Tests DealDAO.importDeals on a DAO built in setUp for a new app process. Each test imports deal
 * lists shaped like a poll answer, edits stored deals through getDealById and update, then imports
 * again. It checks which fields an import overwrites and what its boolean result reports.
 */
package nz.co.zenteto.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.deals.model.DealDAO;

/**
 * DealDAO.importDeals, the reconciliation of the stored deals with the deals of a poll answer.
 */
@RunWith(RobolectricTestRunner.class)
public class DealImportTest {

    private DealDAO dao;

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
        // The DAO takes AppDriver.app(), so newProcess has to run first.
        dao = new DealDAO(AppDriver.app());
    }

    /** A deal as a poll answer carries it (Deal(JSONObject) marks it in range). */
    private static Deal fromServer(long id, String title) {
        Deal deal = new Deal();
        deal.setId(id);
        deal.setTitle(title);
        // The in-range flag matters: the second test expects a change when a stored out-of-range
        // deal arrives in range again.
        deal.setInRange(true);
        return deal;
    }

    private boolean importDeals(Deal... deals) {
        // The varargs become a mutable ArrayList, since Arrays.asList alone is fixed-size. With no
        // arguments this passes an empty list, which stands for an answer with no deals.
        return dao.importDeals(new ArrayList<>(Arrays.asList(deals)));
    }

    @Test
    public void newDealsAreStoredKnownOnesUpdatedKeepingUserStateMissingOnesOutOfRange() throws Exception {
        // Returns true because both deals are new.
        assertTrue(importDeals(fromServer(1, "Free coffee"), fromServer(2, "Half price")));

        Deal claimed = dao.getDealById(1);
        claimed.setClaimed(true);
        dao.update(claimed);
        Deal seen = dao.getDealById(2);
        seen.setSeen(true);
        dao.update(seen);

        // Returns false even though both titles differ. Claimed deal 1 keeps its stored title,
        // while deal 2 takes the new title and keeps its seen flag.
        assertFalse(importDeals(fromServer(1, "Two coffees"), fromServer(2, "Third off")));
        assertEquals("Free coffee", dao.getDealById(1).getTitle());
        assertEquals("Third off", dao.getDealById(2).getTitle());
        assertTrue(dao.getDealById(2).isSeen());

        // An empty answer returns true: deal 2 leaves range, while claimed deal 1 stays in range.
        assertTrue(importDeals());
        assertFalse(dao.getDealById(2).isInRange());
        assertTrue(dao.getDealById(1).isInRange());
    }

    @Test
    public void aStoredDealComingBackIntoRangeIsAChange() throws Exception {
        importDeals(fromServer(3, "Family pass"));
        importDeals();
        assertFalse(dao.getDealById(3).isInRange());

        // Deal 3 was put out of range by the empty import, so sending it in range again must count
        // as a change.
        assertTrue(importDeals(fromServer(3, "Family pass")));
        assertTrue(dao.getDealById(3).isInRange());
    }
}
