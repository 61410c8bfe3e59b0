package nz.co.zenteto.userinputs.addcontent;

import androidx.fragment.app.Fragment;

import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;
import nz.co.zenteto.userinputs.UserInputable;

import org.json.JSONException;

/**
 * A step of the add-content flow. Reads and changes the flow's UserInput held by
 * AddContentFlowActivity, and stores inputs as rows for the next poll to send.
 */
public abstract class AddContentBaseFragment extends Fragment {

    private AddContentFlowActivity getFlowActivity() {
        return (AddContentFlowActivity) getActivity();
    }

    /**
     * One of the UserInput types, for example "problem" in a problem report.
     */
    public String getUserInputType() {
        return getFlowActivity().getUserInput().getType();
    }

    /**
     * What an earlier step or the "poi" extra put into the flow; null before anything did.
     */
    public UserInputable getUserInputable() {
        return getFlowActivity().getUserInput().getRawUserInput();
    }

    /**
     * Keeps the input as the flow's raw input without ending the step.
     */
    public void convertToRawUserInput(UserInputable userInputable) {
        getFlowActivity().getUserInput().setRawUserInput(userInputable);
    }

    /**
     * Keeps the input and ends the step; on the last step the input is stored.
     */
    public void saveAndFinish(UserInputable userInputable) {
        convertToRawUserInput(userInputable);
        finish(true);
    }

    /**
     * Stores the input at once as a row of the flow's type and place.
     */
    public void persistUserInput(UserInputable userInputable) {
        UserInput userInput = new UserInput(getPoiId(), getUserInputType());
        // The place id is already set, so setRawUserInput hands it to the input.
        userInput.setRawUserInput(userInputable);
        try {
            userInput.convertRawInput(getContext());
            new UserInputDAO(getContext()).insertUserInput(userInput);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the step. With save, the last step stores the flow's raw input; a step that stored its
     * inputs itself or only chose the place passes false.
     */
    public void finish(boolean save) {
        if (save && getFlowActivity().isLastStep()) {
            persistUserInput(getUserInputable());
        }
        getFlowActivity().nextStep();
    }

    /**
     * Sets the place the flow's inputs belong to.
     */
    public void setUserInputId(long poiId) {
        getFlowActivity().getUserInput().setPoiId(poiId);
    }

    public long getPoiId() {
        return getFlowActivity().getUserInput().getPoiId();
    }
}
