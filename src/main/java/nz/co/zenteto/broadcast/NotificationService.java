/*
 * Posts system notifications, either from queued work or from direct calls. Queued work chooses a
 * branch by a string extra. The deal branch shows one summary of deals not yet notified and marks
 * the shown ones as notified. The message branch drains the stored messages into a single
 * notification ID, so each one replaces the one before it. notifySuggestion runs on the caller's
 * thread and posts one notification per POI. Each path creates its channel before calling notify,
 * and enqueueWork is the entry point that feeds intents into onHandleWork.
 */
package nz.co.zenteto.broadcast;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.Suggestion.Message;
import nz.co.zenteto.Suggestion.MessageDAO;
import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.Suggestion.SuggestionHelperDAO;
import nz.co.zenteto.Suggestion.SuggestionTranslationUtil;
import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.navigation.SuperBottomNavigationActivity;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.NotificationUtil;

public class NotificationService extends JobIntentService {
    private static final String TAG = "NotificationService";
    /**
     * The value of this extra is compared with the broadcaster's action constants, so senders must
     * put one of those exact strings here; any other value does nothing.
     */
    public static final String NOTIFICATION_KEY_TYPE = "notification_type";
    public static int NOTIFICATION_ID_ALERT = 3334;
    /**
     * Suggestions use this number only as a string tag, paired with the POI id as the numeric ID,
     * so suggestions for different POIs sit side by side rather than replacing each other.
     */
    private static int NOTIFICATION_ID_SUGGESTION = 3333;
    /**
     * Deal notifications also use this value as the PendingIntent request code, which keeps the
     * deal intent apart from the suggestion intents keyed by POI id.
     */
    int NOTIFICATION_ID_DEAL = 3331;
    int NOTIFICATION_ID_MESSAGE = 3332;
    private static final String NOTIFICATION_GROUP_SUGGESTION = "notification_group_suggestion";
    private static final String NOTIFICATION_GROUP_DEAL = "notification_group_deal";
    private static final String NOTIFICATION_GROUP_MESSAGE = "notification_group_message";
    @Override
    protected void onHandleWork(Intent aIntent) {
        // A null intent, such as a restarted job with no work, or an intent without the type extra
        // is ignored.
        if (aIntent != null && aIntent.hasExtra(NOTIFICATION_KEY_TYPE)) {
            String type = aIntent.getStringExtra(NOTIFICATION_KEY_TYPE);
            if (type.equals(CamperMateNotificationBroadcaster.ACTION_DEAL)) {
                // The opt-out is checked on every run, so turning it off stops the next summary,
                // while deals already stored stay unmarked.
                if (!AppSettings.isDealNotificatonsDisabled(this)) {
                    DealDAO dealDAO = new DealDAO(getApplicationContext());
                    List<Deal> deals = dealDAO.getDealsNotNotified();
                    int numDeals = deals.size();
                    // With no pending deals, the method returns before the channel is created or
                    // anything is posted.
                    if (numDeals == 0)
                        return;
                    NotificationUtil.NotificationChannelType channelType = NotificationUtil.NotificationChannelType.DEAL;
                    NotificationUtil.createNotificationChannel(this, channelType);
                    // The collapsed text always shows the first deal's title, even when several
                    // deals are pending; the others appear only in the expanded inbox lines.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this, channelType.getChannelId())
                                    .setContentText(deals.get(0).getTitle())
                                    .setSmallIcon(R.drawable.ic_stat_notification)
                                    .setColor(getResources().getColor(R.color.secondaryColor))
                                    .setAutoCancel(true)
                                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                                    .setGroup(NOTIFICATION_GROUP_DEAL)
                    .setTicker(getResources().getString(R.string.deal_nearby));

                    // The count badge is set only for two or more deals; a single deal shows no
                    // number.
                    if (numDeals > 1)
                        mBuilder.setNumber(numDeals);
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_deal));
                    if (numDeals > 1) {
                        NotificationCompat.InboxStyle inboxStyle =
                                new NotificationCompat.InboxStyle();
                        inboxStyle.setBigContentTitle(getResources().getString(R.string.deal_nearby_long,numDeals));
                        mBuilder.setContentTitle(getResources().getString(R.string.deal_nearby_long,numDeals));
                        // Example: with 8 pending deals, the summary text reads "+3 more" and the
                        // first five get lines. Only those five are marked, saved and tracked, so
                        // the other three are returned by getDealsNotNotified on a later run.
                        int limit = 5;
                        if (numDeals > limit)
                            inboxStyle.setSummaryText("+" + (numDeals - limit) + " more");
                        int i = 0;
                        for (Deal deal : deals) {
                            if (i >= limit) {
                                break;
                            }
                            // Each deal is marked and saved one at a time, inside the loop, so a
                            // deal counts as notified as soon as it gets an inbox line.
                            deal.setHasNotifiedUser(true);
                            dealDAO.insertOrUpdate(deal);
                            inboxStyle.addLine(deal.getTitle());
                            i++;

                            EventTracker.trackDealEvent(this,"deal_notification",null,deal,deal.getDealLanguage());
                        }
                        mBuilder.setStyle(inboxStyle);
                    } else {
                        // The single-deal path marks, saves and tracks that one deal and uses the
                        // short title instead of the counted one.
                        deals.get(0).setHasNotifiedUser(true);
                        dealDAO.insertOrUpdate(deals.get(0));
                        EventTracker.trackDealEvent(this,"deal_notification",null,deals.get(0),deals.get(0).getDealLanguage());
                        mBuilder.setContentTitle(getResources().getString(R.string.deal_nearby));
                    }
                    // The app's launch intent is reused, with extras that carry a class name; one
                    // deal adds its id for the detail screen, while several deals point at the
                    // navigation screen with the deals tab.
                    Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (numDeals == 1) {
                        i.putExtra("from_notification_start_class", DealActivity.class.getName());
                        i.putExtra("dealId", deals.get(0).getId());

                    } else {
                        i.putExtra("from_notification_start_class", BottomNavigationActivity.class.getName());
                        i.putExtra(SuperBottomNavigationActivity.KEY_TAB_ID,R.id.tab_deals);
                    }
                    // CLEAR_TOP with SINGLE_TOP removes activities above an existing instance and
                    // hands it the new intent, instead of stacking a fresh copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("origin", "deal_notification");


                    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code,
                    // so a tap always carries the extras from the latest summary.
                    mBuilder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID_DEAL, i, PendingIntent.FLAG_CANCEL_CURRENT));


                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The fixed ID means each new summary replaces the previous deal notification
                    // instead of adding another one.
                    mNotifyMgr.notify(NOTIFICATION_ID_DEAL, mBuilder.build());
                }
            } else if (type.equals(CamperMateNotificationBroadcaster.ACTION_DELETE_DEAL)) {
                // nothing to do
            } else if (type.equals(CamperMateNotificationBroadcaster.ACTION_MESSAGE)) {
                // Unlike deals, messages are posted with no opt-out check.
                NotificationUtil.NotificationChannelType channelType = NotificationUtil.NotificationChannelType.MESSAGE;
                NotificationUtil.createNotificationChannel(this,channelType);
                // Each message is removed from the store before it is shown, so it is posted at
                // most once. All of them share one ID, so after the loop only the last message is
                // visible.
                for (Message m : MessageDAO.getMessages()) {
                    MessageDAO.remove(m);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this, channelType.getChannelId())
                                    .setContentTitle(getResources().getString(R.string.message_from_geozone))
                                    .setContentText(m.getText())
                                    .setTicker(getResources().getString(R.string.message_from_geozone_long))
                                    .setGroup(NOTIFICATION_GROUP_MESSAGE)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(m.getText()))
                                    .setSmallIcon(R.drawable.ic_stat_notification)
                                    .setColor(getResources().getColor(R.color.secondaryColor))
                                    .setAutoCancel(true)
                                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_message));
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(NOTIFICATION_ID_MESSAGE, mBuilder.build());
                }

            }

        }
    }

    /**
     * A null suggestion is a no-op. A warning switches to the warning channel, adds sound to the
     * lights and puts "Warning! " before the title; any other type uses the recommendation channel
     * with lights only.
     */
    public static void notifySuggestion(Context c, Suggestion s) {
        if (s != null) {
            NotificationUtil.NotificationChannelType channelType = NotificationUtil.NotificationChannelType.RECOMMENDATION;
            if (s.isTypeWarning())
                channelType = NotificationUtil.NotificationChannelType.WARNING;
            SuggestionTranslationUtil translationUtil = new SuggestionTranslationUtil(c,s);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(c, channelType.getChannelId())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(translationUtil.getNotificationTitle()))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setGroup(NOTIFICATION_GROUP_SUGGESTION)
                    .setColor(c.getResources().getColor(R.color.secondaryColor))
                    .setAutoCancel(true) .setTicker(String.format(c.getResources().getString(R.string.suggestion_nearby_long),c.getResources().getString(R.string.appShortName)));
            if (s.isTypeWarning()) {
                mBuilder.setContentTitle("Warning! " + translationUtil.getTitle());
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_notification_warning));
               mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);

            } else {
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_notification_tip));
                mBuilder.setContentTitle(translationUtil.getTitle());
                mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
            }
            // Empty details leave the content text unset, so only the title and the big text show.
            if (!translationUtil.getDetails().isEmpty())
                mBuilder.setContentText(translationUtil.getDetails());


            Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            i.putExtra("from_notification_start_class", BottomNavigationActivity.class.getName());
            i.putExtra("origin","suggestion_notification");
            i.putExtra("suggestion",s);
            i.putExtra("custom_action", "suggestion");
            // One request code per POI, so a later POI's suggestion leaves this intent in place.
            mBuilder.setContentIntent(PendingIntent.getActivity(c, (int) s.getPoiId(), i, PendingIntent.FLAG_CANCEL_CURRENT));
            // The channel only has to exist before notify, so creating it after the builder is set
            // up is enough.
            NotificationUtil.createNotificationChannel(c,channelType);
            NotificationManager mNotifyMgr =
                    (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
            // A tag plus the POI id makes the pair unique per POI: a second suggestion for the
            // same POI replaces the first, while other POIs keep their own entries.
            mNotifyMgr.notify(String.valueOf(NOTIFICATION_ID_SUGGESTION),(int)s.getPoiId(),mBuilder.build());
            // The suggestion is marked seen and saved only after it has been posted, and tracking
            // uses the language that the translation helper chose.
            s.setSeen(true);
            SuggestionHelperDAO dao = new SuggestionHelperDAO(c);
            dao.insertOrUpdate(s);
            EventTracker.trackSuggestionEvent(c,"suggestion_notification",null,s,translationUtil.getSuggestionLanguage());

        }
    }
    /**
     * Job ID 2000 ties queued work to this class; it must stay fixed and differ from the IDs used
     * by the app's other JobIntentServices.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NotificationService.class, 2000, work);
    }
}
