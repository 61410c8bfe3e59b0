/*
 * Points the backend host property at a loopback port nothing listens on, and makes AsyncTasks run
 * inline on the calling thread. The start must still reach the terms screen with the database
 * installed, while no user is stored as registered. tearDown clears the property after each test.
 */
package nz.co.zenteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import nz.co.zenteto.db.update.DatabaseUpdater;
import nz.co.zenteto.disclaimer.DisclaimerActivity;
import nz.co.zenteto.util.AppSettings;

/**
 * The start on a fresh install when the backend cannot be reached: the failed registration does
 * not hold it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        System.clearProperty(AppSettings.BACKEND_HOST_PROPERTY);
    }

    @Test
    public void freshInstallWithoutServerInstallsDatabaseAndShowsTerms() throws Exception {
        int closedPort;
        // Port 0 asks the system for a free port; the try block closes the socket again, so the
        // port is most likely refusing connections when the app calls it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(AppSettings.BACKEND_HOST_PROPERTY, "http://127.0.0.1:" + closedPort);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Activity screen = AppDriver.start();

        assertEquals(DisclaimerActivity.class, screen.getClass());
        assertFalse(DatabaseUpdater.needsUpgrade(AppDriver.app()));
        assertFalse(AppSettings.isUserAlreadyRegistered(AppDriver.app()));
    }
}
