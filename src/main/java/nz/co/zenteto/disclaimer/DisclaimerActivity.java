package nz.co.zenteto.disclaimer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import nz.co.zenteto.R;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.ui.BasePagerAdapter;
import nz.co.zenteto.ui.ScrollTabFragment;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.walkthrough.WalkthroughActivity;

public class DisclaimerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        PagerSlidingTabStrip tabs = findViewById(R.id.psaTabs);
        tabs.setTextColorResource(R.color.white);
        tabs.setTypeface(null, Typeface.NORMAL);
        tabs.setTextColorResource(R.color.white);
        tabs.setIndicatorHeight(5);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new ContactPagerAdapter(getSupportFragmentManager(), DisclaimerActivity.this));

        // Bound after setAdapter, because the strip builds its tabs from the adapter the pager
        // already holds.
        tabs.setViewPager(pager);

        findViewById(R.id.btAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceptance is recorded as a version number, the current one, so agreeing now
                // covers only this version of the terms.
                AppSettings.setTermsVersionNumberAgreedTo(DisclaimerActivity.this, AppSettings.getCurrentTermsVersionNumber(DisclaimerActivity.this));
                //now we call the first poll so everything gets populated right at the start
                Intent intent = new Intent(DisclaimerActivity.this, PollService.class);
                intent.putExtra("POLL_REASON", "ALARM");
                // The poll is queued and not awaited, so the navigation below proceeds at once.
                PollService.enqueueWork(DisclaimerActivity.this, intent);
                // The walkthrough opens only when the seen version is below the current one. For
                // example, seen 1 with current 2 gives the walkthrough, while seen 2 with current
                // 2 goes straight to the main screen.
                if(AppSettings.getWalkthoughVersionSeen(DisclaimerActivity.this) < AppSettings.getCurrentWalkthoughVersion(DisclaimerActivity.this)) {
                    DisclaimerActivity.this.startActivity(new Intent(DisclaimerActivity.this, WalkthroughActivity.class));
                }else{
                    DisclaimerActivity.this.startActivity(new Intent(DisclaimerActivity.this, BottomNavigationActivity.class));
                }
                // Finishing takes this screen off the back stack, so pressing back from the next
                // screen does not return to the terms.
                DisclaimerActivity.this.finish();
            }
        });
    }

    /**
     * Supplies the four tab fragments in display order, and the position given to each matches its
     * index in tabFragments.
     */
    public class ContactPagerAdapter extends BasePagerAdapter {

        public ContactPagerAdapter(FragmentManager fm, Context context) {
            super(fm, context);
            tabFragments.add((ScrollTabFragment) DisclaimerContentFragment.newInstance(0, DisclaimerContentFragment.DisclaimerType.INFO));
            tabFragments.add((ScrollTabFragment) DisclaimerContentFragment.newInstance(1, DisclaimerContentFragment.DisclaimerType.DISCLAIMER));
            tabFragments.add((ScrollTabFragment) DisclaimerContentFragment.newInstance(2, DisclaimerContentFragment.DisclaimerType.COPYRIGHT));
            tabFragments.add((ScrollTabFragment) DisclaimerContentFragment.newInstance(3, DisclaimerContentFragment.DisclaimerType.PRIVACY));
        }
    }
}
