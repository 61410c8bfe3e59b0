/*
 * Shows a form for rating and commenting on a place. If the current user already has a comment on
 * this POI, or a submitted comment for it is pending, it shows an explanatory message instead and
 * hides the rating controls and the submit button. The form keeps the chosen rating in a field and
 * restores it across recreation through the saved state. On submit it builds an add-or-replace
 * UserInputComment and passes it to saveAndFinish.
 */
package nz.co.zenteto.userinputs.placecomment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import nz.co.zenteto.R;
import nz.co.zenteto.profile.comment.CommentDAO;
import nz.co.zenteto.userinputs.addcontent.AddContentBaseFragment;
import nz.co.zenteto.util.AppSettings;

public class AddContentReviewFragment extends AddContentBaseFragment {

    /**
     * Rating value, one of the keys 1, 0 or -1 used in ratings; it defaults to positive.
     */
    private int rating = 1;
    /**
     * Maps each rating value to its radio button id; it is built only when the form is shown.
     */
    private HashMap<Integer, Integer> ratings;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_content_review, container, false);

        CommentDAO cDao = new CommentDAO(getActivity());

        // A stored comment by this user is checked before a pending submitted comment for the POI,
        // and each case shows its own message.
        if(cDao.hasUserComment(AppSettings.getUserId(getContext()), getPoiId())){
            ((TextView) view.findViewById(R.id.ratingInfo)).setText(getString(R.string.comment_exists));
            view.findViewById(R.id.wrapperRating).setVisibility(View.GONE);
            view.findViewById(R.id.btSubmit).setVisibility(View.GONE);
        } else {

            if(cDao.getSubmittedCommentByPoiID(getPoiId()) != null){
                ((TextView) view.findViewById(R.id.ratingInfo)).setText(getString(R.string.comment_submission_info));
                view.findViewById(R.id.wrapperRating).setVisibility(View.GONE);
                view.findViewById(R.id.btSubmit).setVisibility(View.GONE);
            } else {
                final EditText commentInput = (EditText) view.findViewById(R.id.etComment);

                // Restores the rating saved in onSaveInstanceState so a recreated form checks the
                // same button.
                if(savedInstanceState != null){
                    rating = savedInstanceState.getInt("rating");
                }

                ratings = new HashMap<>();
                ratings.put(1, R.id.ratingPositive);
                ratings.put(0, R.id.ratingNeutral);
                ratings.put(-1, R.id.ratingNegative);

                RadioGroup ratingGroup = (RadioGroup) view.findViewById(R.id.ratingGroup);
                ratingGroup.check(ratings.get(rating));

                ratingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedRadioButtonId) {
                        // Reverse lookup from the checked button id to its rating key; for
                        // example, checking R.id.ratingNeutral sets rating to 0.
                        for(Map.Entry<Integer, Integer> radioButton : ratings.entrySet()) {
                            if(checkedRadioButtonId == radioButton.getValue()) {
                                rating = radioButton.getKey();
                            }
                        }
                    }
                });

                view.findViewById(R.id.btSubmit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String content = commentInput.getText().toString();
                        UserInputComment uiComment;

                        // An empty comment is not submitted; focus returns to the input instead.
                        if(content.length() > 0) {
                            uiComment = new UserInputComment();
                            uiComment.setCommentEN(content);
                            uiComment.setRating(rating);
                            uiComment.setAction(UserInputComment.ADD_REPLACE_ACTION);

                            // Hides the soft keyboard before leaving, using the focused view's
                            // window token; this is skipped when nothing has focus.
                            View focus = getActivity().getCurrentFocus();

                            if (focus != null) {
                                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                            }

                            saveAndFinish(uiComment);
                        } else {
                            commentInput.requestFocus();
                        }


                    }
                });

            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("rating", rating);
    }
}
