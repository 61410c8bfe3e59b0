/*
 * Shows one deal's description, promotion lines and expiry countdown, with buttons for the point
 * of interest's profile, map directions and TripAdvisor reviews, as one tab in a host that shares
 * a scrolling header across tabs. The deal and tab position travel in the arguments bundle built
 * by newInstance and are read in onCreate, before onCreateView uses them. Scroll events are
 * forwarded with the tab position to the host, and adjustScroll receives the host's header offset
 * back. The review lookup runs as a task that reports to taskComplete, which fills the review
 * section only while the fragment is still added. The countdown timer starts in onStart and is
 * cancelled in onStop.
 */
package nz.co.zenteto.deals.details;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import nz.co.zenteto.R;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.profile.tripadvisor.GetTripAdvisorReviesTask;
import nz.co.zenteto.profile.tripadvisor.TripAdvisorReview;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.ui.NotifyingScrollView;
import nz.co.zenteto.ui.ScrollTabFragment;
import nz.co.zenteto.ui.ScrollTabFragmentInteraction;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.ImageLoaderConfig;
import nz.co.zenteto.util.UriUtil;

public class DealInfoFragment extends Fragment implements
        NotifyingScrollView.OnScrollChangedListener, ScrollTabFragment,
        TaskCallback {

    /**
     * Key for the tab position in the arguments bundle; the deal is stored under the literal key
     * "deal", which onCreate must match.
     */
    private static final String ARG_POSITION = "position";

    /**
     * Tab index sent to the host with every scroll event so it can tell which tab scrolled.
     */
    private int mPosition;
    private Deal deal;
    private ScrollTabFragmentInteraction activityInteractionCallback;
    private NotifyingScrollView scrollView;
    private TextView expieryText;
    /**
     * A new timer is built on each onStart with the time remaining at that moment, and onStop
     * cancels it.
     */
    private CountDownTimer timer;
    /**
     * Kept so taskComplete, which can run well after onCreateView returns, can still find the
     * review views.
     */
    private View rootView;

    /**
     * Arguments go in a Bundle so the platform can recreate the fragment with the same deal and
     * position; the deal is stored as a Parcelable.
     */
    public static Fragment newInstance(int position, Deal deal) {
        DealInfoFragment f = new DealInfoFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putParcelable("deal", deal);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must implement ScrollTabFragmentInteraction; the cast failure is rethrown with
        // the host's name so a wrong host fails at attach time rather than on the first scroll.
        try {
            activityInteractionCallback = (ScrollTabFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ScrollTabFragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance; both values are read from them here.
        mPosition = getArguments().getInt(ARG_POSITION);
        deal = (Deal) getArguments().getParcelable("deal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_deal_info, container, false);
        scrollView = (NotifyingScrollView) rootView.findViewById(R.id.svMain);
        expieryText = (TextView) rootView.findViewById(R.id.tvExpiry);
        // The directions wrapper is shown regardless, but its button only gets a click listener
        // when the point of interest is found below.
        rootView.findViewById(R.id.wrapperDirections).setVisibility(View.VISIBLE);

        TextView desc = (TextView) rootView.findViewById(R.id.tvDescription);
        desc.setText(deal.getDescription());

        final PointOfInterestDAO dao = new PointOfInterestDAO(getActivity());
        // Looks up the deal's point of interest by id; when none is found, the profile and
        // directions buttons get no listeners and no reviews are requested.
        final PointOfInterest poi = dao.getPointOfInterestById(deal.getPoiId());
        if (poi != null) {
            rootView.findViewById(R.id.btViewPoi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ProfileActivity.class);
                    i.putExtra("poiId", poi.getId());
                    i.putExtra("origin", "deal");
                    startActivity(i);
                }
            });
            // Reviews are fetched only for points of interest flagged to show them, and the result
            // comes back to taskComplete.
            if (poi.isShowTripAdvisorReviews()) {
                GetTripAdvisorReviesTask reviewTask = new GetTripAdvisorReviesTask(getContext(), this);
                reviewTask.execute(poi.getId());
            }

            Button dirButton = (Button) rootView.findViewById(R.id.btDirections);
            dirButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The event is tracked before the intent is launched, so it is recorded
                        // even when the maps app is missing.
                        EventTracker.trackPoiEvent( getContext(), "profile_directions", null, poi.getId(), null);
                        Intent intentOpenMaps = new Intent(Intent.ACTION_VIEW, UriUtil.directionsURI(poi.getLatitude(), poi.getLongitude(), poi.getName()));
                        // Pins the intent to the Google Maps activity by class name; without that
                        // app startActivity throws ActivityNotFoundException, caught below to show
                        // a toast.
                        intentOpenMaps.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startActivity(intentOpenMaps);
                    } catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(getActivity(), "Can't open directions. GoogleMaps application not found.", Toast.LENGTH_LONG);
                        // Toast.getView can return null, so the red background is set only when a
                        // view exists.
                        if (toast.getView() != null)
                            toast.getView().setBackgroundColor(getResources().getColor(R.color.action_red));
                        toast.show();
                    }
                }
            });
        }

        // The promotion section shows only for an unclaimed deal with non-empty promo lines; a
        // claimed deal, or null or empty lines, hides the whole wrapper.
        if (!deal.isClaimed() && deal.getPromoLines() != null && !deal.getPromoLines().isEmpty()) {
            TextView promotions = (TextView) rootView.findViewById(R.id.tvPromotion);
            promotions.setText(deal.getPromoLines());
        } else {
            rootView.findViewById(R.id.wrapperPromo).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public <E> void taskComplete(TaskResult<E> result) {
        // isAdded keeps a late result from touching resources after the fragment is detached; a
        // failed result leaves the review wrapper as the layout defines it.
        if (result.isSuccess() && isAdded()) {
            rootView.findViewById(R.id.wrapperTripAdvisor).setVisibility(View.VISIBLE);
            // Assumes the review task returns a TripAdvisorReview.
            final TripAdvisorReview review = (TripAdvisorReview) result.getResult();
            final TextView basedOn = (TextView) rootView.findViewById(R.id.tvReviewBased);
            basedOn.setText(String.format(getResources().getString(R.string.tripadvisor_review_overall), review.getTotalReviews()));
            basedOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Tapping the review count opens the review profile address with ACTION_VIEW.
                    i.setData(UriUtil.webSiteURI(review.getProfileUrl()));
                    getActivity().startActivity(i);
                }
            });
            ImageView rating = (ImageView) rootView.findViewById(R.id.ivRating);
            ImageLoader.getInstance().displayImage(review.getRatingImageUrl(), rating, ImageLoaderConfig.getOptions());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // scrollView is assigned in onCreateView, which runs before this callback, so the listener
        // can be attached here.
        scrollView.setOnScrollChangedListener(this);
    }

    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl,
                                int oldt) {
        // Passes the raw scroll positions plus this tab's position so the host can move the shared
        // header.
        activityInteractionCallback.onScroll(who, l, t, oldl, oldt, mPosition);
    }

    @Override
    public String getTabTitle(Context c) {
        return c.getString(R.string.deal_info);
    }

    /**
     * Scrolls to the difference of the header height and the scroll height, so every tab's
     * content lines up with the shared header.
     */
    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        // Calls made before onCreateView has set scrollView are ignored; for example a header
        // height of 400 and a scroll height of 150 give 250.
        if (scrollView != null) {
            scrollView.setScrollYx(headerHeight - scrollHeight);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // diff is the milliseconds from now to the deal's end; if the end has passed,
        // CountDownTimer finishes at once without a tick, leaving the label's text from the
        // layout.
        if (deal.getEndsAt() != null && !deal.isClaimed()) {
            Date currentTiem = new Date();
            long diff = deal.getEndsAt().getTime() - currentTiem.getTime();
            startTimer(diff);
            expieryText.setVisibility(View.VISIBLE);
        } else {
            expieryText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops ticks while the fragment is not visible; onStart builds a fresh timer from the
        // current time.
        if (timer != null) timer.cancel();
    }

    private void startTimer(long millis) {
        // Ticks every 60000 ms, one minute, matching the minute resolution of the text.
        timer = new CountDownTimer(millis, 60000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into whole days, leftover hours and leftover minutes;
                // for 90,061,000 ms, days is 1, hours is 25 - 24 = 1 and mins is 1501 - (1440 +
                // 60) = 1, giving "1d 01h:01m".
                long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(days);
                long mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - (TimeUnit.DAYS.toMinutes(days) + TimeUnit.HOURS.toMinutes(hours));

                String hmsText = String.format("%02dh:%02dm", hours, mins);
                // With under a day left dText is empty, so the combined text starts with a space,
                // such as " 05h:30m".
                String dText = days > 0 ? String.format("%dd", days) : "";
                expieryText.setText(String.format(getResources().getString(R.string.deal_expires_on), String.format("%s %s", dText, hmsText)));
            }

            // Nothing runs at the end, so the label keeps the last tick's text.
            public void onFinish() {
            }
        }.start();
    }
}
