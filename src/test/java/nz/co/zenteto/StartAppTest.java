/*
 * Runs the launcher start on a fresh install against the StubServer backend, with native graphics
 * and a fixed w360dp-h640dp xhdpi screen. It checks the database needs an upgrade before the start
 * and not after it. It then draws the reached window into target/screen.png, prints its class, and
 * checks the terms screen, the status update id of 0 and that the server knows the stored user id.
 */
package nz.co.zenteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import nz.co.zenteto.db.StatusDAO;
import nz.co.zenteto.db.update.DatabaseUpdater;
import nz.co.zenteto.disclaimer.DisclaimerActivity;
import nz.co.zenteto.util.AppSettings;
import stubs.server.StubServer;

/**
 * The program's start (README's start command runs this class): the launcher's MAIN/LAUNCHER
 * intent on a fresh install, with the backend stand-in running; writes target/screen.png of the
 * screen reached and prints its class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void freshInstallInstallsDatabaseRegistersAndShowsTerms() throws Exception {
        assertTrue(DatabaseUpdater.needsUpgrade(AppDriver.app()));

        Activity screen = AppDriver.start();

        View decor = screen.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the run's working directory; the target folder must exist, or the stream
        // throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + screen.getClass().getName() + " (" + png.getAbsolutePath() + ")");

        assertEquals(DisclaimerActivity.class, screen.getClass());
        assertFalse(DatabaseUpdater.needsUpgrade(AppDriver.app()));
        assertEquals(0, new StatusDAO(AppDriver.app()).getStatus().getUpdateId());
        long userId = AppSettings.getUserId(AppDriver.app());
        // The user id saved in settings must be a key among the users the server received, which
        // ties the registration to it.
        assertTrue(StubServer.users().containsKey(userId));
    }
}
