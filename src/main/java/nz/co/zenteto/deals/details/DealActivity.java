package nz.co.zenteto.deals.details;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

import nz.co.zenteto.R;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.deals.payment.DealPaymentInfoFragment;
import nz.co.zenteto.deals.payment.PaymentActivity;
import nz.co.zenteto.deals.payment.ReleaseReservationTask;
import nz.co.zenteto.deals.payment.Reservation;
import nz.co.zenteto.deals.payment.ReserveDealDialogFragment;
import nz.co.zenteto.deals.payment.ReserveDealTask;
import nz.co.zenteto.deals.payment.VoucherInformationDialogFragment;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestTranslationUtil;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.ui.BasePagerAdapter;
import nz.co.zenteto.ui.BasePagerSlidingActivity;
import nz.co.zenteto.ui.ScrollTabFragment;
import nz.co.zenteto.ui.SimpleMessageDialogFragment;
import nz.co.zenteto.util.ConnectivityUtil;
import nz.co.zenteto.util.EventTracker;

/**
 * The Activity that shows a deal in detail.
 */
public class DealActivity
        extends BasePagerSlidingActivity
        implements ReserveDealDialogFragment.ReserveDealDialogListener {

    /**
     * Tabs are added in POSITION_INFO, POSITION_TERMS, POSITION_PAYMENT order, so their indices
     * match those constants used in onPageSelected.
     */
    public class PageAdapter extends BasePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm, DealActivity.this);
            //Setup tabs
            tabFragments.add((ScrollTabFragment) DealInfoFragment.newInstance(POSITION_INFO, deal));
            tabFragments.add((ScrollTabFragment) DealTermsFragment.newInstance(POSITION_TERMS, deal));
            tabFragments.add((ScrollTabFragment) DealPaymentInfoFragment.newInstance(POSITION_PAYMENT, deal));

        }
    }

    /**
     * Request code that matches the payment result in onActivityResult.
     */
    private static int PAYMENT_INTENT = 1;
    // User Interface
    private Button dealButton;
    private Button voucherButton;

    protected static final int POSITION_INFO = 0;
    protected static final int POSITION_TERMS = 1;
    protected static final int POSITION_PAYMENT = 2;

    private ProgressBar loadingIndicator;

    private Deal deal;

    private Reservation reservation;

    /**
     * Handler for the reservation process.
     * Opens the payment activity when successful, shows an error when try unsuccessful.
     */
    TaskCallback reserveDealcallback = new TaskCallback() {
        @Override
        public <E> void taskComplete(TaskResult<E> taskResult) {
            loadingIndicator.setVisibility(View.GONE);
            reservation = (Reservation) taskResult.getResult();
            if (taskResult.isSuccess()) {
                startActivityForResult(new Intent(DealActivity.this,
                        PaymentActivity.class).
                        putExtra("reservation", reservation).
                        putExtra("deal", deal), PAYMENT_INTENT);
            } else {
                openSimpleMessage(getResources().getString(R.string.claim_error), taskResult.getErrorMessage());
            }
        }
    };

    /**
     * For tracking deal events after the user has seen the tab for a suitable duration.
     * Avoids tracking useless events that show a tab for a second then switch to another.
     */
    private Timer eventTrackingTimer = new Timer();

    /**
     * Init the super class, the header and loads the deal specified in the intent.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which uses views from it such as toolbar and
        // headerImageView.
        setContentView(R.layout.activity_deal);
        super.onCreate(savedInstanceState);

        DealDAO dealDAO = new DealDAO(this);

        //The saved state, the Deal parcelable or the deal ID determine the deal
        Intent intent = getIntent();
        // On recreation the saved deal and reservation win over the intent, so a reservation made
        // before a rotation can still be released after a failed payment.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("DEAL")) {
                deal = savedInstanceState.getParcelable("DEAL");
            }
            if (savedInstanceState.containsKey("RESERVATION")) {
                reservation = savedInstanceState.getParcelable("RESERVATION");
            }
        } else {
            //Load deal from intent
            intent.setExtrasClassLoader(Deal.class.getClassLoader());
            deal = intent.getParcelableExtra("deal");
        }

        // Fallback when neither saved state nor the intent had a parcelable deal; a missing
        // "dealId" gives 0.
        if (deal == null) {
            deal = dealDAO.getDealById(intent.getLongExtra("dealId", 0));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Customize toolbar
        toolbar.findViewById(R.id.toolbarIcon).setVisibility(View.GONE);
        ((TextView) toolbar.findViewById(R.id.toolbarTitle)).setText("");

        // Set and custom back drawable on the toolbar
        try {
            // Any failure in tinting the back icon is swallowed, and the default indicator stays.
            Drawable drawable_back = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            drawable_back.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable_back);
        } catch (Exception e) {
        }

        loadingIndicator = (ProgressBar) findViewById(R.id.pbLoading);

        if (deal != null) {
            //Setup header
            setHeaderText(deal.getTitle());
            setPagerAdapter(new PageAdapter(getSupportFragmentManager()));

            //Setup price
            ((TextView) findViewById(R.id.tvPrice)).setText("$" + deal.getDiscountedPriceFormattedWithoutCurrency());
            TextView originalPrice = (TextView) findViewById(R.id.tvPriceOriginal);
            originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            originalPrice.setText("$" + deal.getOriginalPriceFormattedWithoutCurrency());


            //Get POI of the deal
            PointOfInterest poi = deal.getPointOfInterest(this);

            if (poi != null) {
                PointOfInterestTranslationUtil translationUtil = new PointOfInterestTranslationUtil(this, poi);

                // Without an image the header shows the main category's placeholder; with neither,
                // the header is left as it is.
                if (!poi.getImage().isEmpty()) {
                    ImageLoader.getInstance().displayImage(poi.getImageUrl(), headerImageView);
                } else {
                    Category category = poi.getMainCategory(this);
                    if (category != null) {
                        headerImageView.setImageResource(category.getPlaceholderImageId());
                    }
                }
                ((TextView) findViewById(R.id.tvDistance)).setText(translationUtil.getDistanceCrow());
            }

            //Setup button listener
            dealButton = (Button) findViewById(R.id.btBookNow);
            dealButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReserveDialog();
                }
            });

            voucherButton = (Button) findViewById(R.id.btViewVouchers);

            //Make the correct button visible, depending if the deal has been claimed before
            if (deal.isClaimed()) {
                voucherButton.setVisibility(View.VISIBLE);
                dealButton.setVisibility(View.GONE);
            }

            voucherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVoucherInfoDialog();
                }
            });

            // Display the currency the price are in
            ((TextView) findViewById(R.id.tvPriceIn)).setText(String.format(getString(R.string.prices_in),deal.getCurrency()));

            // Remove lots of space
            minHeaderTranslation -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

            String origin = intent.getStringExtra("origin");
            EventTracker.trackDealEvent(this, "deal_shown", origin, deal, deal.getDealLanguage());

        } else {
            // With no deal, an info message replaces the pager, so the buttons stay unset.
            findViewById(R.id.tvNoDealInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.frame_container).setVisibility(View.GONE);
        }
    }

    /**
     * Show a dialog for reserving a deal.
     */
    private void openReserveDialog() {
        // Reservation needs the network, so without connectivity only a message dialog opens.
        if (ConnectivityUtil.hasConnectivity(this)) {
            DialogFragment dialog = ReserveDealDialogFragment.newInstance(deal);
            dialog.show(getSupportFragmentManager(), "ClaimDealDialog");
        } else {
            openSimpleMessage(getResources().getString(R.string.no_connectivity), getResources().getString(R.string.no_connectivity_details));
        }
    }

    /**
     * Show a dialog with useful information about how to use the voucher.
     */
    private void openVoucherInfoDialog() {
        Bundle args = new Bundle();
        args.putParcelable(VoucherInformationDialogFragment.DEAL_KEY, deal);
        VoucherInformationDialogFragment voucherInformation = new VoucherInformationDialogFragment();
        voucherInformation.setArguments(args);
        voucherInformation.show(getSupportFragmentManager(), "VoucherInfoDialog");
    }

    /**
     * Show a simple message dialog with the specified title and message.
     *
     * @param title
     * @param message
     */
    private void openSimpleMessage(String title, String message) {
        SimpleMessageDialogFragment.showDialog(this.getSupportFragmentManager(), title, message);
    }

    /**
     * Save the deal and reservation in the bundle.
     * Required when the screen rotates, since the deal and reservation are needed for the payment page.
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("DEAL", deal);
        outState.putParcelable("RESERVATION", reservation);
    }

    /**
     * Handler for the result of the payment activity.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAYMENT_INTENT) {
            if (resultCode == RESULT_OK) {
                //Get the deal back from the intent
                deal = data.getParcelableExtra("deal");
                // These buttons exist only when a deal loaded, which is the only case where
                // payment can start.
                voucherButton.setVisibility(View.VISIBLE);
                dealButton.setVisibility(View.GONE);
                openVoucherInfoDialog();
            } else {
                // Any non-OK result, cancellation included, releases a pending reservation so it
                // is not left held.
                if (reservation != null) {
                    //When payment fails we have to free the reservation we made
                    new ReleaseReservationTask(this).execute(reservation);
                }
            }
        }
    }

    /**
     * Switches the screen to the specified position and track that event properly.
     *
     * @param position of the selected screen
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // A cancelled Timer cannot be reused, so each page change cancels the old one and makes a
        // new one; a quick swipe never tracks the page it left.
        eventTrackingTimer.cancel();
        eventTrackingTimer.purge();
        // Stays null for a position outside the three tabs, and the event is then tracked with a
        // null name.
        String eventName = null;
        if (position == POSITION_PAYMENT) {
            eventName = "deal_payment_info_shown";
        } else if (position == POSITION_TERMS) {
            eventName = "deal_terms_shown";
        } else if (position == POSITION_INFO) {
            eventName = "deal_info_shown";
        }
        eventTrackingTimer = new Timer();
        final String finalEventName = eventName;
        eventTrackingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread one second after selection, only if no
                // later page change or onDestroy cancelled it.
                EventTracker.trackDealEvent(DealActivity.this, finalEventName, null, deal, deal.getDealLanguage());
            }
        }, 1000);
    }

    /**
     * Callback handler for positively reserving a deal.
     * @param dialog
     * @param choice
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String choice) {
        //Launch AsyncTask to claim deal
        Long dealId = deal.getId();
        Long poiId = deal.getPoiId();
        // The dialog value is parsed as a number, so text that is not numeric throws
        // NumberFormatException here.
        Long voucherCount = Long.parseLong(choice);
        // The callback hides the loading indicator, stores the reservation, and starts payment
        // only on success.
        new ReserveDealTask(this, reserveDealcallback).execute(dealId, poiId, voucherCount);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Avoids tracking tab shown events when the person immediately exits the page.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending tab event from firing after the screen is gone.
        eventTrackingTimer.cancel();
        eventTrackingTimer.purge();
    }
}
