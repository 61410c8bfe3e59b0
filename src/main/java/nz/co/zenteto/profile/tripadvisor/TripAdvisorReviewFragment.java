/*
 * Shows the review tab for a point of interest inside a host activity that shares a scrolling
 * header across tabs. newInstance packs the tab position and the POI into arguments, and onCreate
 * reads them back. onCreateView inflates the layout, lines the scroll offset up with the header,
 * hides the reviews and error views, and starts GetTripAdvisorReviesTask with the POI id. That
 * task calls taskComplete, which fills the summary and one row per comment, or else shows the
 * error view. Scroll changes go to the host together with the tab position so it can move the
 * header.
 */
package nz.co.zenteto.profile.tripadvisor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.ui.NotifyingScrollView;
import nz.co.zenteto.ui.ScrollTabFragment;
import nz.co.zenteto.ui.ScrollTabFragmentInteraction;
import nz.co.zenteto.util.UriUtil;

public class TripAdvisorReviewFragment extends Fragment
        implements TaskCallback, NotifyingScrollView.OnScrollChangedListener,ScrollTabFragment {


    private PointOfInterest poi;
    private static final String ARG_POSITION = "position";
    private View view;

    private int mPosition;

    protected NotifyingScrollView scrollView;
    private ScrollTabFragmentInteraction activityInteractionCallback;


    /**
     * The keys used here, ARG_POSITION and "poi", must match the ones onCreate reads.
     */
    public static Fragment newInstance(int position, PointOfInterest poi) {
        TripAdvisorReviewFragment f = new TripAdvisorReviewFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putParcelable("poi", poi);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ScrollTabFragmentInteraction; onCreateView and
            // onScrollChanged use it without a null check.
            activityInteractionCallback = (ScrollTabFragmentInteraction) (context);
        } catch (ClassCastException e) {
            // Rethrown with a message naming the context, so the failing host is easy to identify.
            throw new ClassCastException(context.toString()
                    + " must implement ScrollTabFragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt(ARG_POSITION);
        poi = getArguments().getParcelable("poi");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_tripadvisor_review, container, false);
        scrollView = (NotifyingScrollView) view.findViewById(R.id.svWrapper);

        // The visible part of the header is its height plus its translation, which is negative
        // once the header is pushed up. For example, a height of 300 and a translationY of -120
        // give 180.
        int scrollY = (int) (activityInteractionCallback.getHeaderView().getHeight() + activityInteractionCallback.getHeaderView().getTranslationY());

        // scrollView is assigned just above, so adjustScroll does not return early here. It
        // scrolls to 300 - 180 = 120 in the example, matching the header's offset.
        adjustScroll(scrollY, activityInteractionCallback.getHeaderView().getHeight());

        // Both views stay hidden until taskComplete decides which one to show; the progress view
        // remains visible until then.
        view.findViewById(R.id.wrapperReviews).setVisibility(View.GONE);
        view.findViewById(R.id.tvError).setVisibility(View.GONE);

        // The task reports back through this fragment's taskComplete.
        new GetTripAdvisorReviesTask(getContext(),this).execute(poi.getId());
        return view;
    }

    @Override
    public <E> void taskComplete(TaskResult<E> r) {
        // The task can finish after the fragment is detached; isAdded skips all view, resource and
        // activity access in that case.
        if(isAdded()) {
            view.findViewById(R.id.bpProgress).setVisibility(View.GONE);
            if (r.isSuccess()) {
                view.findViewById(R.id.wrapperReviews).setVisibility(View.VISIBLE);
                final TripAdvisorReview review = (TripAdvisorReview) r.getResult();
                view.findViewById(R.id.wrapperReviews).setVisibility(View.VISIBLE);

                TextView tvReviewBased = ((TextView) view.findViewById(R.id.tvReviewBased));
                // The resource string is a format pattern that receives the total review count.
                tvReviewBased.setText(String.format(getResources().getString(R.string.tripadvisor_review_overall), review.getTotalReviews()));
                tvReviewBased.setOnClickListener(v -> {
                    // The profile link here goes through UriUtil.webSiteURI, while the buttons
                    // below use Uri.parse directly.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, UriUtil.webSiteURI(review.getProfileUrl()));
                    getActivity().startActivity(browserIntent);
                });
                ImageView ivRating = (ImageView) view.findViewById(R.id.ivRating);
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(review.getRatingImageUrl(), ivRating);

                // Comment rows, the view-all button and the comment button are set up only when at
                // least one comment was parsed; with none, only the summary and rating image are
                // shown.
                if(review.getComments().size()!=0) {

                    LinearLayout listView = (LinearLayout) view.findViewById(R.id.listView);
                    for (TripAdvisorComment comment : review.getComments()) {
                        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // The row is inflated without a parent and attached only through addView
                        // below, after its fields are filled.
                        RelativeLayout row = (RelativeLayout) vi.inflate(R.layout.row_tripadvisor_comment, null);
                        TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
                        TextView tvComment = (TextView) row.findViewById(R.id.tvComment);
                        TextView tvReviewDate = (TextView) row.findViewById(R.id.tvReviewDate);
                        MaterialButton btFullReview = (MaterialButton) row.findViewById(R.id.btFullReview);
                        // Null entries are skipped and add no row.
                        if (comment != null) {
                            tvTitle.setText(comment.getTitle());
                            tvComment.setText(comment.getComment());
                            // The pattern gives the day, the abbreviated month name in the default
                            // locale, and a four-digit year, and is inserted into the review-date
                            // resource string.
                            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
                            tvReviewDate.setText(String.format(getContext().getResources().getString(R.string.tripadvisor_review_date), formatter.format(comment.getDate())));
                            btFullReview.setOnClickListener(v -> {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(comment.getUrl()));
                                getActivity().startActivity(browserIntent);
                            });
                            ImageView ivReviewRating = (ImageView) row.findViewById(R.id.ivRating);
                            imageLoader.displayImage(comment.getRatingImageUrl(), ivReviewRating);
                            listView.addView(row);
                        }

                    }
                    MaterialButton btViewAll = (MaterialButton) view.findViewById(R.id.btAllReviews);
                    btViewAll.setOnClickListener(v -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(review.getProfileUrl()));
                        getActivity().startActivity(browserIntent);
                    });

                    Button btComment = (Button) view.findViewById(R.id.btComment);
                    // The button is made visible only for a non-empty review URL, but its click
                    // listener is attached in every case.
                    if (review.getReviewUrl() != null && !review.getReviewUrl().isEmpty()) {
                        btComment.setVisibility(View.VISIBLE);
                    }
                    btComment.setOnClickListener(v -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(review.getReviewUrl()));
                        getActivity().startActivity(browserIntent);
                    });

                }

            } else view.findViewById(R.id.tvError).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is attached here, after onCreateView has assigned scrollView.
        scrollView.setOnScrollChangedListener(this);
    }

    /**
     * Fired when a scroll view changes
     */
    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
        // mPosition tells the host which tab scrolled.
        activityInteractionCallback.onScroll(who, l, t, oldl, oldt, mPosition);
    }

    /**
     * Gets the tab's title
     *
     * @param context The activity context
     * @return The string resource title
     */
    @Override
    public String getTabTitle(final Context context) {
        return context.getString(R.string.tripadvisor_rewies);
    }

    @Override
    public void adjustScroll(final int scrollHeight, final int headerHeight) {
        // Called before onCreateView has run, there is no scroll view yet, so the call does
        // nothing.
        if (scrollView == null) return;
        // Scrolls by the hidden part of the header, the full header height minus the visible
        // height, so the content lines up with the shared header.
        scrollView.setScrollYx(headerHeight - scrollHeight);
    }
}
