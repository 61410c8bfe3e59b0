/*
 * Shows one point of interest's contact channels (phone, text, email, website, Twitter, Facebook
 * and Instagram) as a tab inside a profile screen whose header scrolls with the content.
 * newInstance packs the tab position and the POI into the arguments, and onCreate reads them back,
 * so the fragment depends on being created with those arguments. onAttach requires the host to
 * implement ScrollTabFragmentInteraction. onCreateView reads the host's header view to set the
 * starting scroll, and every later scroll change is forwarded to the host together with the tab
 * position. Each button is labelled from its POI field and hidden when that field is empty.
 * Buttons are hidden again when the POI turns off contact details or social links.
 */
package nz.co.zenteto.profile.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.ui.NotifyingScrollView;
import nz.co.zenteto.ui.ScrollTabFragment;
import nz.co.zenteto.ui.ScrollTabFragmentInteraction;
import nz.co.zenteto.util.CountryUtil;
import nz.co.zenteto.util.DeviceUtil;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.PhoneNumberUtil;
import nz.co.zenteto.util.UriUtil;

public class PoiContactFragment extends Fragment implements NotifyingScrollView.OnScrollChangedListener, ScrollTabFragment {

    /**
     * Argument key for the tab position; the POI uses the literal key "poi", which must match
     * between newInstance and onCreate.
     */
    protected static final String ARG_POSITION = "position";

    /**
     * Tab index sent back to the host with every scroll event, so the host can tell which tab
     * scrolled.
     */
    protected  int mPosition;
    protected PointOfInterest poi;
    /**
     * Stays null until onCreateView runs; adjustScroll checks for that.
     */
    protected NotifyingScrollView scrollView;

    /**
     * Set in onAttach and used by onCreateView and onScrollChanged, so both of those rely on
     * attachment having happened first.
     */
    protected ScrollTabFragmentInteraction activityInteractionCallback;

    public static Fragment newInstance(int position, PointOfInterest poi) {

        PoiContactFragment f = new PoiContactFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putParcelable("poi", poi);
        f.setArguments(b);

        return f;
    }

    /**
     * Android recreates fragments through this no-argument constructor, so all state must come
     * from the arguments bundle rather than from constructor parameters.
     */
    public PoiContactFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a ScrollTabFragmentInteraction fails here at attach time, with a
            // message naming the context, instead of failing later in a callback.
            activityInteractionCallback = (ScrollTabFragmentInteraction) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ScrollTabFragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless arguments were set, as newInstance does; a fragment built
        // without them throws here.
        mPosition = getArguments().getInt(ARG_POSITION);
        poi = getArguments().getParcelable("poi");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_poi_contact, container, false);
        scrollView = (NotifyingScrollView) view.findViewById(R.id.svContact);
        // The visible header height is its height plus its translationY, which is negative when
        // the header is pushed up. For a 300 px header at translationY -120, scrollHeight is 180,
        // and adjustScroll passes 300 - 180 = 120 to setScrollYx, matching the part of the header
        // already hidden. scrollView is assigned just above, so this call is not skipped.
        adjustScroll((int) (activityInteractionCallback.getHeaderView().getHeight() + activityInteractionCallback.getHeaderView().getTranslationY()), activityInteractionCallback.getHeaderView().getHeight());

        /*
            Phone
            If not empty:
             Set the phone number as the button title
             If toll free phone number, append the localized toll free note
             with the phone's country in brackets
            Else hide the button
         */
        TextView btPhone = (TextView) view.findViewById(R.id.btPhone);
        // getCompoundDrawables()[0] is the left drawable, so the layout must give each button a
        // left icon. The tint multiplies the icon by icon_dark.
        btPhone.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_dark), android.graphics.PorterDuff.Mode.MULTIPLY);
        btPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call is tracked before the support check, so the event is logged even when
                // only the toast appears.
                EventTracker.trackPoiEvent(getContext(), "profile_call", null, poi.getId(), null);
                Intent intent = new Intent(Intent.ACTION_DIAL, UriUtil.phoneUri(poi.getPhoneNumber()));
                // Only dials if some app handles ACTION_DIAL. Devices without telephony get a
                // toast instead of a crash.
                if (DeviceUtil.isIntentSupported(intent)) {
                    startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(getActivity(), R.string.call_not_supported, Toast.LENGTH_LONG);
                    // A text toast may have no view of its own; it then shows without the red.
                    if (toast.getView() != null)
                        toast.getView().setBackgroundColor(Color.RED);
                    toast.show();
                }
            }
        });
        // getPhoneNumber() must be non-null. A free-phone number gets a suffix: toll_free_phone
        // formatted with the number's country, in brackets after the number.
        if (!poi.getPhoneNumber().isEmpty()) {
            PhoneNumberUtil phoneUtil = new PhoneNumberUtil(poi.getPhoneNumber());
            if (phoneUtil.isFreePhone()) {
                btPhone.setText(poi.getPhoneNumber() + " (" + String.format(getResources().getString(R.string.toll_free_phone), phoneUtil.getCountry()) + ")");
            } else {
                btPhone.setText(poi.getPhoneNumber());
            }
        } else {
            // GONE also frees the button's space in the layout, unlike INVISIBLE.
            btPhone.setVisibility(View.GONE);
        }

        TextView btTxt = (TextView) view.findViewById(R.id.btTxt);
        btTxt.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_dark), android.graphics.PorterDuff.Mode.MULTIPLY);
        btTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the mobile number as an SMS link. Unlike the phone button, this one
                // records no tracking event.
                Intent intent = new Intent(Intent.ACTION_VIEW, UriUtil.smsUri(poi.getMobileNumber()));

                if (DeviceUtil.isIntentSupported(intent)) {
                    startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(getActivity(), R.string.sms_not_supported, Toast.LENGTH_LONG);
                    if (toast.getView() != null)
                        toast.getView().setBackgroundColor(Color.RED);
                    toast.show();
                }

            }
        });


        if (!poi.getMobileNumber().isEmpty()) {
            btTxt.setText(poi.getMobileNumber());
        } else {
            btTxt.setVisibility(View.GONE);
        }


        /*
            Email
            If not empty Set the email address as the button title
         */
        TextView btEmail = (TextView) view.findViewById(R.id.btEmail);
        btEmail.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_dark), android.graphics.PorterDuff.Mode.MULTIPLY);
        btEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, UriUtil.emailUri(poi.getEmailAddress()));
                // Only an empty subject is supplied; the address itself comes from the URI built
                // by emailUri.
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                // A chooser titled send_email lets the user pick the mail app each time it is
                // tapped.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email)));
            }
        });

        if (!poi.getEmailAddress().isEmpty()) {
            btEmail.setText(poi.getEmailAddress());
        } else {
            btEmail.setVisibility(View.GONE);
        }


        /*
            website
            If not empty Set the website address as the button title
         */
        TextView btWebsite = (TextView) view.findViewById(R.id.btWebsite);
        btWebsite.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_dark), android.graphics.PorterDuff.Mode.MULTIPLY);
        btWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackPoiEvent(getContext(), "profile_weblink", null, poi.getId(), null);
                Intent intent = new Intent(Intent.ACTION_VIEW, UriUtil.webSiteURI(poi.getWebsite()));
                startActivity(intent);
            }
        });

        if (!poi.getWebsite().isEmpty()) {
            btWebsite.setText(poi.getWebsite());
        } else {
            btWebsite.setVisibility(View.GONE);
        }
        /*
            If contact details are not to be shown, hide phone, text, website and email
            and show a notice that links to the website of the POI's country
         */

        if(!poi.isShowContactDetails()){
            btPhone.setVisibility(View.GONE);
            btTxt.setVisibility(View.GONE);
            btWebsite.setVisibility(View.GONE);
            btEmail.setVisibility(View.GONE);
            TextView tvNoDetails = (TextView) view.findViewById(R.id.tvNoContactDetails);
            // The notice's layout text is used as a format string, and its placeholder is filled
            // with one of two website hosts: one when the POI's country id equals the id looked up
            // for "AU", the other for any other country.
            if(poi.getCountryId()  == CountryUtil.getCountryIdByName("AU")){
                tvNoDetails.setText(String.format(tvNoDetails.getText().toString(),"www.portal-west.example"));
            }else{
                tvNoDetails.setText(String.format(tvNoDetails.getText().toString(),"www.portal-east.example"));
            }
            // The notice becomes visible only in this branch; when contact details are shown it
            // stays hidden.
            view.findViewById(R.id.tvNoContactDetails).setVisibility(View.VISIBLE);
        }


        // The social buttons are not affected by isShowContactDetails; they have their own switch
        // further down.
        TextView btTwitter = (TextView) view.findViewById(R.id.btTwitter);
        btTwitter.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_dark), android.graphics.PorterDuff.Mode.MULTIPLY);
        btTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackSocialMediaClick(getContext(), poi.getId(), "twitter");
                Intent intent = new Intent(Intent.ACTION_VIEW, UriUtil.webSiteURI(poi.getTwitterUrl()));
                startActivity(intent);
            }
        });

        if (!poi.getTwitterUrl().isEmpty()) {
            btTwitter.setText(poi.getTwitterUrl());
        } else {
            btTwitter.setVisibility(View.GONE);
        }



        /*
            Facebook
            If not empty
            Set the Facebook page http address as the button title web browser link
         */
        TextView btFacebook = (TextView) view.findViewById(R.id.btFacebook);
        btFacebook.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_dark), android.graphics.PorterDuff.Mode.MULTIPLY);
        btFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackSocialMediaClick(getContext(), poi.getId(), "facebook");

                Intent intent = new Intent(Intent.ACTION_VIEW, UriUtil.webSiteURI(poi.getFacebookUrl()));
                startActivity(intent);
            }
        });

        if (!poi.getFacebookUrl().isEmpty()) {
            btFacebook.setText(poi.getFacebookUrl());
        } else {
            btFacebook.setVisibility(View.GONE);
        }



  /*
            Instagram
            If not empty Set the Instagram address as the button title
         */
        TextView btInstagram = (TextView) view.findViewById(R.id.btInstagram);
        btInstagram.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_dark), android.graphics.PorterDuff.Mode.MULTIPLY);
        btInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackSocialMediaClick(getContext(), poi.getId(), "instagram");

                Intent intent = new Intent(Intent.ACTION_VIEW, UriUtil.webSiteURI(poi.getInstagramUrl()));
                startActivity(intent);
            }
        });

        if (!poi.getInstagramUrl().isEmpty()) {
            btInstagram.setText(poi.getInstagramUrl());
        } else {
            btInstagram.setVisibility(View.GONE);
        }

        // Runs last, so it overrides the per-field visibility of the three social buttons.
        if(!poi.isShowSocialMediaLinks()){
            btInstagram.setVisibility(View.GONE);
            btFacebook.setVisibility(View.GONE);
            btTwitter.setVisibility(View.GONE);
        }

        return view;


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here, after onCreateView has assigned scrollView; scroll changes that happen
        // before this point are not forwarded.
        scrollView.setOnScrollChangedListener(this);
    }

    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
        // Passes the raw offsets through unchanged, together with mPosition, so the host can move
        // its header for this tab.
        activityInteractionCallback.onScroll(who, l, t, oldl, oldt, mPosition);
    }

    @Override
    public String getTabTitle(Context context) {
        return context.getString(R.string.contact);
    }

    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        // A call that arrives before the view exists is ignored; onCreateView applies the offset
        // itself once the view is built.
        if (scrollView == null)
            return;

        // The offset is headerHeight minus scrollHeight, for example 300 - 180 = 120.
        scrollView.setScrollYx(headerHeight - scrollHeight);
    }
}
