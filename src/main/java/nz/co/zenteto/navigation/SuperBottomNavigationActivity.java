/*
 * Hosts a bottom navigation bar over one fragment container that holds every tab's fragment at
 * once. Switching tabs only shows one fragment and hides the others. Subclasses supply the tab
 * fragments through getTabFragments. onCreate either adds those fragments fresh or takes back the
 * restored instances by their menu ids, and then selects the starting tab, which runs
 * onNavigationItemSelected and showFragment. Intent extras can choose the tab, open a web link or
 * show a suggestion. A notification receiver is registered in onCreate and unregistered in
 * onDestroy; it refreshes the deals badge and passes suggestions to the map tab.
 */
package nz.co.zenteto.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nispok.snackbar.Snackbar;

import java.util.LinkedHashMap;
import java.util.Map;

import nz.co.zenteto.R;
import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.Suggestion.SuggestionDetailsDialogFragment;
import nz.co.zenteto.Suggestion.SuggestionInteractor;
import nz.co.zenteto.Suggestion.SuggestionTranslationUtil;
import nz.co.zenteto.broadcast.CamperMateNotificationBroadcaster;
import nz.co.zenteto.broadcast.CampermateNotificationBroadcastReceiver;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.navigation.tabs.MainMapFragment;
import nz.co.zenteto.util.UnitUtil;
import nz.co.zenteto.util.UriUtil;

import org.codechimp.apprater.AppRater;

public abstract class SuperBottomNavigationActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Intent extra holding the menu item id of the tab to open; onCreate and onNewIntent both read
     * it.
     */
    public static String KEY_TAB_ID = "key_tab_id";
    private static final String TAG = "SuperBottomNavigationAc";

    private BottomNavigationView bottomNavigationView;
    private FragmentManager fragmentManager;
    /**
     * Maps a menu item id to its tab fragment, in the order getTabFragments gives. The ids, as
     * strings, are also the keys under which the fragments are saved and restored.
     */
    private LinkedHashMap<Integer, Fragment> tabFrags = new LinkedHashMap<>();
    protected CampermateNotificationBroadcastReceiver receiver;

    /**
     * Id of the tab last shown by showFragment; it is saved as "shownFragment" and read back on
     * recreation.
     */
    private int shownFragment;
    private int tabID = R.id.tab_map;

    /**
     * Set by onNewIntent so that onPostResume reselects the tab once, and only after a new intent.
     */
    private boolean isNewIntent = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_main);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        bottomNavigationView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);

        fragmentManager = getSupportFragmentManager();

        // A null bundle means a fresh start, so the fragments are new and must be added to the
        // container. Otherwise the fragment manager already holds restored instances.
        if (savedInstanceState == null) {
            for (Map.Entry<Integer, Fragment> entry : getTabFragments().entrySet()) {
                tabFrags.put(entry.getKey(), entry.getValue());
            }
            addMainFragmentsToStack();
            tabID = R.id.tab_map;
        } else {
            // On recreation the map from getTabFragments is used only for its keys. Each value is
            // replaced by the instance the fragment manager restored under that key's string form,
            // so the freshly built fragments are dropped.
            for (Map.Entry<Integer, Fragment> entry : getTabFragments().entrySet()) {
                tabFrags.put(entry.getKey(), fragmentManager.getFragment(savedInstanceState, String.valueOf(entry.getKey())));
            }
            tabID = savedInstanceState.getInt("shownFragment");
        }

        // A tab extra wins over both the map default and the restored tab.
        if (getIntent().hasExtra(KEY_TAB_ID)) {
            tabID = getIntent().getIntExtra(KEY_TAB_ID, tabID);
        }

        if (getIntent().hasExtra("custom_action")) {
            // "web" opens the "url" extra in an external viewer as a new task, while this activity
            // carries on starting up.
            if (getIntent().getStringExtra("custom_action").equals("web")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, UriUtil.webSiteURI(getIntent().getExtras().getString("url")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            if (getIntent().getStringExtra("custom_action").equals("suggestion")) {
                // Any exception while reading or showing the suggestion is swallowed, so startup
                // goes on to select the tab.
                try {
                    Suggestion suggestion = getIntent().getParcelableExtra("suggestion");
                    SuggestionTranslationUtil suggestionTranslationUtil = new SuggestionTranslationUtil(this, suggestion);
                    // If the suggestion has translated details, they are shown in a dialog;
                    // otherwise its click action runs straight away.
                    if (!suggestionTranslationUtil.getDetails().isEmpty()) {
                        SuggestionDetailsDialogFragment dialogFragment = SuggestionDetailsDialogFragment.newInstance(suggestion);
                        dialogFragment.show(fragmentManager, "SuggestionDialog");
                    } else {
                        SuggestionInteractor.startActivityClickEvent(this, suggestion);
                    }
                } catch (Exception ex) {
                    // ignore a missing or unreadable suggestion extra
                }
            }
        }

        // With no reselect listener set, selecting the item runs onNavigationItemSelected, which
        // shows this tab's fragment and hides the rest.
        selectTab(tabID);

        initAppRater();
        initBroadcastReceivers();
        checkKeyBoardUp();
        updateDealBadgeCount();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Only the tab extra of the new intent is read, falling back to the current tab, and the
        // selection waits for onPostResume.
        isNewIntent = true;
        tabID = intent.getIntExtra(KEY_TAB_ID, tabID);
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();
        // Selecting the tab here, after the activity and its fragments have resumed, commits the
        // show/hide transaction outside the window in which state may already be saved.
        if (isNewIntent) {
            selectTab(tabID);
            isNewIntent = false;
        }
    }

    /**
     * Public so that tab fragments can switch tabs, as the explore page does for deals.
     */
    public void selectTab(int resId) {

        bottomNavigationView.setSelectedItemId(resId);
    }

    protected void initAppRater() {

        // Counts this launch for the rating prompt, asks again after 20 launches when the user
        // picks remind-later, and makes the dialog not cancelable.
        AppRater.app_launched(this);
        AppRater.setVersionCodeCheckEnabled(true);
        AppRater.setNumLaunchesForRemindLater(20);
        AppRater.setCancelable(false);
    }

    private void addMainFragmentsToStack() {

        // Every fragment is added to the same container in map order. executePendingTransactions
        // attaches them at once, before selectTab queues its own show/hide transaction.
        FragmentTransaction trans = fragmentManager.beginTransaction();
        for (Fragment f : tabFrags.values()) {
            trans.add(R.id.fragment_container, f);
        }
        trans.commit();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Shows the fragment whose key equals resID and hides every other one. If resID is not a key,
     * all fragments are hidden and shownFragment keeps its old value. The commit is asynchronous.
     */
    public void showFragment(final int resID) {

        FragmentTransaction trans = fragmentManager.beginTransaction();
        for (int id : tabFrags.keySet()) {
            if (id == resID) {
                trans.show(tabFrags.get(id));
                shownFragment = id;
            } else {
                trans.hide(tabFrags.get(id));
            }
        }
        trans.commit();
    }

    /**
     * The badge number is the count of unclaimed deals. Its colour is red when any deal is unseen
     * and the disabled colour otherwise; for example, 3 unclaimed and 0 unseen gives a grey badge
     * showing 3.
     */
    protected void updateDealBadgeCount() {

        DealDAO dealDAO = new DealDAO(this);
        int dealCount = dealDAO.getUnclaimedDealsCount();
        int newDeals = new DealDAO(this).getUnseenDealsCount();
        // Makes sure the badge exists, so the getBadge call below returns it.
        bottomNavigationView.getOrCreateBadge(R.id.tab_deals);
        BadgeDrawable badgeDrawable = bottomNavigationView.getBadge(R.id.tab_deals);
        badgeDrawable.setNumber(dealCount);
        if (newDeals > 0) {
            badgeDrawable.setBackgroundColor(ContextCompat.getColor(this, R.color.action_red));
        } else {
            badgeDrawable.setBackgroundColor(ContextCompat.getColor(this, R.color.disabled));
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // receiver is set in onCreate through initBroadcastReceivers, and it is unregistered
        // before the activity is torn down.
        receiver.unregister();
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        showFragment(item.getItemId());
        return true;
    }

    /**
     * A layout listener on the root view treats a height gap of more than 200dp, between the
     * window's root and this view, as the soft keyboard being open. It then hides the bar. At a
     * density of 3 the limit is 600px.
     */
    public void checkKeyBoardUp() {

        final View activityRootView = findViewById(R.id.rootView);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > UnitUtil.dpToPx(SuperBottomNavigationActivity.this, 200f)) {
                            bottomNavigationView.setVisibility(View.GONE);
                        } else {
                            bottomNavigationView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The tab id and each fragment, stored under its id as a string, are exactly what onCreate
        // reads back on recreation.
        outState.putInt("shownFragment", shownFragment);
        for (Map.Entry<Integer, Fragment> entry : tabFrags.entrySet()) {
            fragmentManager.putFragment(outState, String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Both snackbar callbacks do nothing. A deal action refreshes the badge, a recommendation
     * action does nothing, and a suggestion goes to the map tab's banner.
     */
    protected void initBroadcastReceivers() {

        receiver = new CampermateNotificationBroadcastReceiver(this, new CampermateNotificationBroadcastReceiver.CampermateNotificationBroadcastReceiverSnackbarEventCallback() {
            @Override
            public void onDismissSnackbarEvent(Snackbar snackbar) {

            }

            @Override
            public void onShowSnackbarEvent(Snackbar snackbar) {

            }
        }, new CampermateNotificationBroadcastReceiver.CampermateNotificationBroadcastReceiverUpdateMenuCallback() {
            @Override
            public void onUpdateMenu(String action) {

                if (action.equals(CamperMateNotificationBroadcaster.ACTION_DEAL)) {
                    updateDealBadgeCount();
                }
                if (action.equals(CamperMateNotificationBroadcaster.ACTION_RECOMMENDATION)) {
                }
            }
        }, new CampermateNotificationBroadcastReceiver.CampermateNotificationBroadcastReceiverSuggestionCallback() {
            // Casts the map tab's fragment to MainMapFragment, so a subclass must supply that type
            // under R.id.tab_map.
            @Override
            public void showSuggestion(Suggestion suggestion) {

                ((MainMapFragment) tabFrags.get(R.id.tab_map)).showSuggestionBanner(suggestion);
            }
        });
        receiver.register();
    }

    /**
     * Must return new fragments keyed by bottom-menu item ids. It is called on every onCreate, and
     * the insertion order sets the order in which fragments are added.
     */
    protected abstract LinkedHashMap<Integer, Fragment> getTabFragments();
}
