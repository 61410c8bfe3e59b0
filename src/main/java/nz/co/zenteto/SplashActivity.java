package nz.co.zenteto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import nz.co.zenteto.app.AppRegistration;
import nz.co.zenteto.app.AppRegistrationTask;
import nz.co.zenteto.db.update.DatabaseUpdateResult;
import nz.co.zenteto.db.update.DatabaseUpdateTaskCallback;
import nz.co.zenteto.db.update.DatabaseUpdater;
import nz.co.zenteto.disclaimer.DisclaimerActivity;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.AppSettings;

/**
 * The launcher. Installs or upgrades the bundled POI database, registers the user when no user is
 * registered yet, then opens the terms screen until the current terms are agreed to, otherwise
 * the screen a notification asked for (with the notification's extras) or the main screen.
 */
public class SplashActivity extends AppCompatActivity implements DatabaseUpdateTaskCallback, TaskCallback {

    /**
     * Class name of the screen to open, put on the launch intent by the notifications.
     */
    private static final String KEY_START_CLASS = "from_notification_start_class";

    private BroadcastReceiver databaseUpdateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (DatabaseUpdater.needsUpgrade(this)) {
            // DatabaseUpdater reports every attempt with a broadcast carrying the result.
            databaseUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A receiver registered without a handler runs on the main thread, so the
                    // dialog or the next screen can open here.
                    taskComplete((DatabaseUpdateResult) intent.getParcelableExtra("data"));
                }
            };
            // Registered before the work is queued, so the result broadcast cannot arrive before a
            // receiver exists.
            registerReceiver(databaseUpdateReceiver, new IntentFilter(DatabaseUpdater.ACTION_DATABASE_UPDATE_PROGRESS));
            DatabaseUpdater.enqueueWork(this, new Intent(this, DatabaseUpdater.class));
        } else {
            registerUser();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when no upgrade ran or the result already arrived; unregistering a receiver twice
        // throws IllegalArgumentException.
        if (databaseUpdateReceiver != null) {
            unregisterReceiver(databaseUpdateReceiver);
            databaseUpdateReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void taskComplete(DatabaseUpdateResult result) {
        // Only one result is awaited, so the receiver goes before acting on it and onDestroy then
        // skips it.
        unregisterReceiver(databaseUpdateReceiver);
        databaseUpdateReceiver = null;
        if (result.isSuccess()) {
            registerUser();
        } else {
            // The stored database version is left unchanged, so the next start tries again.
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.start_database_failed)
                    .setMessage(result.exception.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    private void registerUser() {
        if (AppSettings.isUserAlreadyRegistered(this)) {
            openNextScreen();
        } else {
            new AppRegistrationTask(this, this).execute(new AppRegistration(this, AppSettings.getPushToken(this)));
        }
    }

    /**
     * Registration result. A failed registration does not hold up the start; it is tried again on
     * the next start, as the user is still not registered.
     */
    @Override
    public <E> void taskComplete(TaskResult<E> result) {
        openNextScreen();
    }

    private void openNextScreen() {
        Intent intent;
        // The terms screen comes first, even when a notification asked for another screen.
        if (!AppSettings.isTermsAgreedTo(this)) {
            intent = new Intent(this, DisclaimerActivity.class);
        } else if (getIntent().hasExtra(KEY_START_CLASS)) {
            intent = new Intent();
            // The class name comes as a string, so any screen of this app can be named without a
            // compile-time reference.
            intent.setClassName(this, getIntent().getStringExtra(KEY_START_CLASS));
            // All the launch extras are copied, the class name key included, so the target gets
            // the notification's data.
            intent.putExtras(getIntent());
        } else {
            intent = new Intent(this, BottomNavigationActivity.class);
        }
        startActivity(intent);
        // The splash finishes, so Back from the next screen does not come back here.
        finish();
    }
}
