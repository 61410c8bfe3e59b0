/*
 * Receives the DatabaseUpdateResult once an update task finishes.
 */
package nz.co.zenteto.db.update;

public interface DatabaseUpdateTaskCallback {
    void taskComplete(DatabaseUpdateResult result);
}
