/*
 * Maps each geofence transition back to the suggestions whose ids were used as geofence request
 * ids, then handles each active suggestion. On entry it tracks the event and, if the translated
 * title is non-empty, shows the suggestion in the app or as a system notification. On exit it
 * tracks the event and saves the current time as the suggestion's activation date.
 */
package nz.co.zenteto.geofence;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.Suggestion.SuggestionDAO;
import nz.co.zenteto.Suggestion.SuggestionTranslationUtil;
import nz.co.zenteto.app.AppStateObserver;
import nz.co.zenteto.broadcast.CamperMateNotificationBroadcaster;
import nz.co.zenteto.broadcast.NotificationService;
import nz.co.zenteto.util.EventTracker;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Creates a notification
 * as the output.
 */
public class GeofenceTransitionsJobIntentService extends JobIntentService {

    /**
     * JobIntentService requires the same job id for all work enqueued to one service class, so
     * 9234 must stay fixed for this class.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GeofenceTransitionsJobIntentService.class, 9234, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // On an error only the numeric error code is logged, and no suggestion is read or changed.
        if (geofencingEvent.hasError()) {
            String errorMessage = String.valueOf(geofencingEvent.getErrorCode());
            Log.e("geofence", errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only enter and exit transitions are handled; any other transition type is dropped
        // silently.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

            // The request ids are the ids of the suggestions the geofences were built from.
            ArrayList<String> triggeredIds = new ArrayList<>();
            for (Geofence g : triggeredGeofences) {
                triggeredIds.add(String.valueOf(g.getRequestId()));
            }
            SuggestionDAO suggestionDAO = new SuggestionDAO(this);
            try {
                List<Suggestion> triggeredSuggestions = suggestionDAO.getSuggestionsByIDs(triggeredIds);
                for (Suggestion suggestion : triggeredSuggestions) {

                    // A suggestion that is no longer active is skipped for both transition types,
                    // so it is neither tracked nor updated.
                    if (!(suggestion.isActive(this))) {
                        continue;
                    }

                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        
                        EventTracker.trackGeofenceEvent(this, "geofence_entered", suggestion.getId(), geofencingEvent.getTriggeringLocation());
                        SuggestionTranslationUtil util = new SuggestionTranslationUtil(this, suggestion);

                        // A suggestion with a missing or empty translated title is still tracked
                        // as entered but produces no notification.
                        if (util.getTitle() != null && !util.getTitle().isEmpty()) {
                            handleNotificationToDisplay(suggestion);
                        }


                    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        
                        EventTracker.trackGeofenceEvent(this, "geofence_exited", suggestion.getId(), geofencingEvent.getTriggeringLocation());

                        // The exit time is saved as the activation date through updateHelper, so
                        // the change persists in the database.
                        suggestion.setDateActivated(new Date());
                        suggestionDAO.updateHelper(suggestion);
                    }
                }
            } catch (Exception e) { // failures while handling a transition are ignored
            }
        }

    }

    /**
     * In the foreground the suggestion is sent as a local broadcast for the running UI to show,
     * with no cool-down or seen check. In the background a system notification is posted only if
     * the cool-down time is non-zero or the suggestion is unseen. For example, a suggestion with
     * cool-down 0 that has already been seen produces nothing.
     */
    private void handleNotificationToDisplay(Suggestion suggestion) {
        int appState = AppStateObserver.getAppState(this);
        if (appState == AppStateObserver.STATE_FOREGROUND) {
            Intent intent = new Intent();
            intent.setAction(CamperMateNotificationBroadcaster.ACTION_SUGGESTION);
            intent.putExtra("suggestion", suggestion);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            boolean hasCoolDown = suggestion.getCoolDownTime() != 0;
            if (hasCoolDown || !suggestion.isSeen()) {
                NotificationService.notifySuggestion(this, suggestion);
            }
        }
    }

}
