/*
 * Base for tab fragments that share a toolbar and a navigation drawer; subclasses supply only the
 * content layout through getContentViewLayout. onCreateView inflates that layout, installs its
 * toolbar as the activity's action bar and wires an ActionBarDrawerToggle. It then fills the
 * drawer with fixed entries (offline maps, favourites, claimed deals, settings, FAQ, sync) plus
 * entries built from MenuCategroyDAO rows, hiding some fixed entries according to AppSettings
 * flags. The last-sync line is refreshed when the view is built and again each time the drawer
 * opens, and tapping the sync row queues a manual PollService run.
 */
package nz.co.zenteto.navigation;

import android.content.Intent;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.db.Status;
import nz.co.zenteto.db.StatusDAO;
import nz.co.zenteto.deals.DealClaimedListActivity;
import nz.co.zenteto.deals.SettingDealDialogFragment;
import nz.co.zenteto.faq.FaqActivity;
import nz.co.zenteto.favourite.FavouritesActivity;
import nz.co.zenteto.map.offline.OfflineMapSettingsActivity;
import nz.co.zenteto.menu.MenuCategory;
import nz.co.zenteto.menu.MenuCategroyDAO;
import nz.co.zenteto.navigation.tabs.BottomNavigationTabBaseFragment;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.search.Search;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.DeviceUtil;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.TimeUtil;

public abstract class DrawerBaseFragment extends BottomNavigationTabBaseFragment implements Search.SearchTaskCallback {
    /**
     * Kept across onCreateView calls so it can be detached from its old parent and reused if
     * re-inflation fails.
     */
    private View contentView;
    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent, so the old contentView is removed from its container
        // first. This lets it be returned again without the already-has-a-parent error when it is
        // added back.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) parent.removeView(contentView);
        }

        // If inflation fails, the view inflated earlier is reused. On the very first call there is
        // none, so the inflation error is thrown on.
        try {
            contentView = inflater.inflate(getContentViewLayout(), container, false);
        } catch (InflateException e) {
            if (contentView == null) throw e;
            /* keep the previously inflated view */
        }

        // Must run before the toggle is built below, because the toggle is constructed with the
        // toolbar this call assigns.
        initToolBar();

        loadCustomIconMenuItems();

        drawerLayout = (DrawerLayout) contentView.findViewById(R.id.drawer_layout);

        // Tying the toggle to the toolbar makes the toolbar's navigation button open and close the
        // drawer and show its indicator state.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Refreshing here keeps the last-sync text current whenever the drawer is opened,
                // not only when the view was built.
                updateLastSyncInfo();
            }
        };
        // syncState aligns the toolbar indicator with the drawer's current open or closed state.
        // onStart calls it again.
        mDrawerToggle.syncState();
        drawerLayout.addDrawerListener(mDrawerToggle);

        View menuOfflineMaps = contentView.findViewById(R.id.menuOfflineMaps);
        // Hidden when there are no offline maps. The click listener below is attached either way.
        if (!AppSettings.hasOfflineMaps(getContext())) {
            menuOfflineMaps.setVisibility(View.GONE);
        }
        menuOfflineMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                intent = new Intent(getActivity(), OfflineMapSettingsActivity.class);
                startActivity(intent);
            }
        });

        View menuFavourite = contentView.findViewById(R.id.menuFavourite);
        menuFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.trackSimpeleEvent(getContext(), "favourite_list_shown");
                Intent intent;
                intent = new Intent(getActivity(), FavouritesActivity.class);
                startActivity(intent);
            }
        });

        View menuDeals = contentView.findViewById(R.id.menuDeals);
        menuDeals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.trackSimpeleEvent(getContext(), "claimed_deal_list_shown");
                Intent intent;
                intent = new Intent(getActivity(), DealClaimedListActivity.class);
                startActivity(intent);
            }
        });

        // A value of 0 hides the claimed-deals entry; any other value leaves the visibility from
        // the layout.
        if (AppSettings.pollDealsEnabled(getContext()) == 0) {
            contentView.findViewById(R.id.menuDeals).setVisibility(View.GONE);
        }

        View menuSettings = contentView.findViewById(R.id.menuSettings);
        menuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialogFragment = new SettingDealDialogFragment();
                dialogFragment.show(getActivity().getSupportFragmentManager(), "DealSettingsDialog");
            }
        });


        final TextView menuFaq = (TextView) contentView.findViewById(R.id.menuFaq);
        // When the flag is off, the FAQ entry keeps the layout's visibility and gets no click
        // listener.
        if (AppSettings.getHasFAQ(getContext())) {
            menuFaq.setVisibility(View.VISIBLE);
            menuFaq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    intent = new Intent(getActivity(), FaqActivity.class);
                    startActivity(intent);
                }
            });
        }

        loadCustomTextMenuItems();

        View syncClickable = contentView.findViewById(R.id.syncLayout);
        syncClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Queues the poll work with POLL_REASON set to MANUAL.
                Intent poolServiceIntent = new Intent(getActivity(), PollService.class);
                poolServiceIntent.putExtra("POLL_REASON", "MANUAL");
                PollService.enqueueWork(getActivity(), poolServiceIntent);
                ImageView ivSyncIcon = (ImageView) contentView.findViewById(R.id.ivSyncIcon);
                // Spins the sync icon two full turns (0 to 720 degrees) about its own centre,
                // once, over the two seconds from TimeUtil. The animation runs on the tap alone
                // and does not follow the queued work.
                RotateAnimation rotate = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(TimeUtil.milliseconds(2, TimeUtil.TimeUnit.SECONDS));
                rotate.setRepeatCount(0);
                ivSyncIcon.startAnimation(rotate);
            }
        });

        updateLastSyncInfo();
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mDrawerToggle.syncState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Closes the start drawer whenever the fragment is hidden or shown again, so switching
        // tabs does not leave a drawer open.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    protected abstract int getContentViewLayout();

    private void initToolBar() {
        toolbar = (Toolbar) contentView.findViewById(R.id.tbToolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // In dev mode the toolbar icon gets a red background.
        if (AppSettings.isDevMode(getContext())) {
            toolbar.findViewById(R.id.toolbarIcon).setBackgroundColor(Color.RED);
        }
    }

    private void loadCustomTextMenuItems() {
        LinearLayout layMenu = (LinearLayout) contentView.findViewById(R.id.wrapperCustomMenu);
        // Clearing first makes a repeated call replace the text items rather than add to them.
        layMenu.removeAllViews();
        MenuCategroyDAO menuCategroyDAO = new MenuCategroyDAO(getContext());
        final List<MenuCategory> categoriesWithTextTitles = menuCategroyDAO.getTextMenuCategories();
        for (final MenuCategory cat : categoriesWithTextTitles) {
            TextView menuTextView = new TextView(getActivity());
            menuTextView.setTextAppearance(getActivity(), R.style.CamperMateText_Light);
            menuTextView.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.axiforma));
            menuTextView.setText(cat.getTitle());

            // setPadding takes raw pixels, so this is 16 px on every side whatever the screen
            // density.
            int padding = 16;
            menuTextView.setPadding(padding, padding, padding, padding);
            menuTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            menuTextView.setAlpha(0.5f);
            menuTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getMenuIntent may yield null. The activity starts, and the drawer closes,
                    // only for a non-null intent that DeviceUtil reports as supported; otherwise a
                    // toast is shown.
                    Intent intent = cat.getMenuIntent(getContext());
                    if (intent != null && DeviceUtil.isIntentSupported(intent)) {
                        EventTracker.trackMenuEvent(getContext(), "menu_tap", cat);
                        startActivity(intent);
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        Toast callNotSupportedToast = Toast.makeText(getActivity(), R.string.call_not_supported, Toast.LENGTH_LONG);
                        // Toast.getView returns null for text toasts on newer Android versions, so
                        // the red background is applied only when a view exists.
                        if (callNotSupportedToast.getView() != null)
                            callNotSupportedToast.getView().setBackgroundColor(Color.RED);
                        callNotSupportedToast.show();
                    }
                }
            });
            layMenu.addView(menuTextView);
        }
    }


    private void loadCustomIconMenuItems() {
        LinearLayout layMenuIcons = (LinearLayout) contentView.findViewById(R.id.wrapperMenuIcons);
        MenuCategroyDAO menuCategroyDAO = new MenuCategroyDAO(getContext());
        final List<MenuCategory> categoriesWithIconList = menuCategroyDAO.getIconMenuCategories();
        for (final MenuCategory cat : categoriesWithIconList) {
            ImageView iconView = new ImageView(getActivity());
            // Each icon gets weight 1/n of the row, so 4 icons get 0.25 each and share the width
            // equally. With no categories the loop body, and this division, never runs.
            iconView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            getResources().getDimensionPixelSize(R.dimen.icon_size),
                            1f / categoriesWithIconList.size()
                    )
            );

            iconView.setImageResource(cat.getIconResourceId());
            // mutate gives this view its own drawable state, so the colour filter below does not
            // tint other uses of the same resource.
            iconView.getDrawable().mutate();
            // MULTIPLY blends the icon's colours with the secondary colour.
            iconView.getDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.secondaryColor), PorterDuff.Mode.MULTIPLY);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = cat.getMenuIntent(getContext());
                    // Uses the same launch-or-toast handling as the text items.
                    if (intent != null && DeviceUtil.isIntentSupported(intent)) {
                        EventTracker.trackMenuEvent(getContext(), "menu_tap", cat);
                        startActivity(intent);
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        Toast callNotSupportedToast = Toast.makeText(getActivity(), R.string.call_not_supported, Toast.LENGTH_LONG);
                        if (callNotSupportedToast.getView() != null)
                            callNotSupportedToast.getView().setBackgroundColor(Color.RED);
                        callNotSupportedToast.show();
                    }
                }
            });
            layMenuIcons.addView(iconView);
        }
    }

    private void updateLastSyncInfo() {
        Status status = null;
        // An SQLException is swallowed and treated like a missing status, so the line shows NA.
        try {
            status = new StatusDAO(getActivity()).getStatus();
        } catch (SQLException e) {
        }
        if (status == null) {
            TextView syncLast = (TextView) contentView.findViewById(R.id.tvSyncLast);
            syncLast.setText(String.format(getResources().getString(R.string.sync_last), "NA"));
        } else {
            TextView syncLast = (TextView) contentView.findViewById(R.id.tvSyncLast);
            syncLast.setText(String.format(getResources().getString(R.string.sync_last), status.getLastUpdatedString()));
            // The warning icon is shown only when a status exists and PollService reports the poll
            // out of date.
            if (PollService.isPollOutOfDate(getContext())) {
                contentView.findViewById(R.id.ivUpdateWarning).setVisibility(View.VISIBLE);
            } else {
                contentView.findViewById(R.id.ivUpdateWarning).setVisibility(View.GONE);
            }
        }
    }
}
