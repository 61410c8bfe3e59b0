package nz.co.zenteto.userinputs.addcontent;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.BaseActivity;
import nz.co.zenteto.R;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputPoi;
import nz.co.zenteto.userinputs.createpoi.AddContentCategoryFragment;
import nz.co.zenteto.userinputs.createpoi.AddContentLocationFragment;
import nz.co.zenteto.userinputs.createpoi.AddContentPoiDetailsFragment;
import nz.co.zenteto.userinputs.placecomment.AddContentReviewFragment;
import nz.co.zenteto.userinputs.search.AddContentSearchFragment;
import nz.co.zenteto.userinputs.shoutout.AddContentShoutOutFragment;
import nz.co.zenteto.userinputs.submitphoto.AddContentPhotoFragment;

/**
 * Runs one add-content flow, chosen by the ADD_CONTENT_KEY extra, as a sequence of steps shown one
 * at a time. The steps share the flow's UserInput and the last one closes the flow.
 */
public class AddContentFlowActivity extends BaseActivity {

    public static final String ADD_CONTENT_KEY = "add_content";

    public static final String ADD_CONTENT_REVIEW = "add_content_review";
    public static final String ADD_CONTENT_PHOTO = "add_content_photo";
    public static final String ADD_CONTENT_POI = "add_content_poi";
    public static final String ADD_CONTENT_SHOUTOUT = "add_content_shoutout";
    // A review of the place given in the "poi" extra
    public static final String ADD_CONTENT_REVIEW_POI = "add_content_review_poi";
    // Problem reports on the place given in the "poi" extra
    public static final String ADD_CONTENT_POI_CATEGORY = "add_content_poi_category";
    public static final String ADD_CONTENT_POI_LOCATION = "add_content_poi_location";

    private List<AddContentBaseFragment> steps;
    private int currentStep;
    private UserInput userInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_content_flow);
        setSupportActionBar((Toolbar) findViewById(R.id.tbAddContentFlow));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_content_flow_title);

        String mode = getIntent().getStringExtra(ADD_CONTENT_KEY);
        steps = buildSteps(mode);

        if (savedInstanceState != null) {
            // The shown step fragment is restored by the fragment manager.
            userInput = savedInstanceState.getParcelable("userInput");
            currentStep = savedInstanceState.getInt("currentStep");
        } else {
            userInput = new UserInput(0, getUserInputType(mode));
            UserInputPoi poi = getIntent().getParcelableExtra("poi");
            if (poi != null) {
                // The place id is set first, because setRawUserInput copies it into the raw input.
                userInput.setPoiId(poi.getId());
                userInput.setRawUserInput(poi);
            }
            showStep(0);
        }
    }

    private List<AddContentBaseFragment> buildSteps(String mode) {
        List<AddContentBaseFragment> steps = new ArrayList<>();
        if (ADD_CONTENT_REVIEW.equals(mode)) {
            steps.add(new AddContentSearchFragment());
            steps.add(new AddContentReviewFragment());
        } else if (ADD_CONTENT_PHOTO.equals(mode)) {
            steps.add(new AddContentSearchFragment());
            steps.add(new AddContentPhotoFragment());
        } else if (ADD_CONTENT_POI.equals(mode)) {
            steps.add(new AddContentCategoryFragment());
            steps.add(new AddContentLocationFragment());
            steps.add(new AddContentPoiDetailsFragment());
        } else if (ADD_CONTENT_SHOUTOUT.equals(mode)) {
            steps.add(new AddContentShoutOutFragment());
        } else if (ADD_CONTENT_REVIEW_POI.equals(mode)) {
            steps.add(new AddContentReviewFragment());
        } else if (ADD_CONTENT_POI_CATEGORY.equals(mode)) {
            steps.add(new AddContentCategoryFragment());
        } else if (ADD_CONTENT_POI_LOCATION.equals(mode)) {
            steps.add(new AddContentLocationFragment());
        }
        return steps;
    }

    /**
     * The type the flow's inputs are stored with.
     */
    private String getUserInputType(String mode) {
        if (ADD_CONTENT_REVIEW.equals(mode) || ADD_CONTENT_REVIEW_POI.equals(mode)) {
            return UserInput.TYPE_COMMENT;
        } else if (ADD_CONTENT_PHOTO.equals(mode)) {
            return UserInput.TYPE_PHOTO;
        } else if (ADD_CONTENT_POI.equals(mode)) {
            return UserInput.TYPE_POI;
        } else if (ADD_CONTENT_SHOUTOUT.equals(mode)) {
            return UserInput.TYPE_SHOUTOUT;
        } else {
            return UserInput.TYPE_PROBLEM;
        }
    }

    private void showStep(int index) {
        currentStep = index;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flAddContentStep, steps.get(index))
                .commit();
    }

    UserInput getUserInput() {
        return userInput;
    }

    boolean isLastStep() {
        return currentStep == steps.size() - 1;
    }

    /**
     * Shows the next step, or closes the flow after the last one.
     */
    void nextStep() {
        if (isLastStep()) {
            finish();
        } else {
            showStep(currentStep + 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("userInput", userInput);
        outState.putInt("currentStep", currentStep);
    }

    /**
     * The image pickers start their requests from the step fragment; super hands the result on to
     * that fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
