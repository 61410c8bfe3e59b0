/*
 * Collects a name, contact details, a description and optional photos for a user-input poi, then
 * submits them. onCreateView fills the fields from the stored poi and wires up camera and gallery
 * pickers. Each chosen image becomes a selectable UserInputPhoto in a grid. A minimum description
 * length is read from the main category's custom JSON, and a shared TextWatcher reruns
 * validateInputs on each edit to enable or disable Submit. Submitting persists the poi, then each
 * selected photo tagged with the poi's remote id, deletes unselected photo files and calls finish.
 * The picker path and the photos survive recreation through the saved instance state.
 */
package nz.co.zenteto.userinputs.createpoi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryTranslationUtil;
import nz.co.zenteto.userinputs.UserInputPoi;
import nz.co.zenteto.userinputs.addcontent.AddContentBaseFragment;
import nz.co.zenteto.userinputs.submitphoto.ImageListAdapter;
import nz.co.zenteto.userinputs.submitphoto.UserInputPhoto;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.FileUtil;
import nz.co.zenteto.util.JSONHelper;
import nz.co.zenteto.util.MultipickerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContentPoiDetailsFragment extends AddContentBaseFragment implements ImagePickerCallback {

    Button submitButton;
    EditText name, email, details, phone;
    private UserInputPoi poi = new UserInputPoi();
    private View businessFieldsWrapper;
    private TextView businessInfo;

    private ImageListAdapter adapter;
    private ImagePicker imagePicker;
    private CameraImagePicker cameraPicker;

    /**
     * Output path of the last camera capture, saved so that the camera picker can be rebuilt if
     * the fragment is recreated before the result arrives.
     */
    private String pickerPath;
    private GridView gridview;

    TextView descriptionMinimumCharacter;
    /**
     * Required description length taken from the main category; 0 means no minimum applies.
     */
    private int minimumCharLength = 0;

    private List<UserInputPhoto> userInputPhotos = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_poi_details, container, false);
        // Photos picked before recreation are restored before the adapter wraps the list.
        if (savedInstanceState != null){
            pickerPath = savedInstanceState.getString("picker_path");
            userInputPhotos = savedInstanceState.getParcelableArrayList("photos");
        }
        poi = (UserInputPoi)getUserInputable();
        name = (EditText) view.findViewById(R.id.editText_name);
        email = (EditText) view.findViewById(R.id.editText_contact_email);
        phone = (EditText) view.findViewById(R.id.editText_contact_phone);
        details = (EditText) view.findViewById(R.id.editText_details);
        businessInfo = (TextView) view.findViewById(R.id.tvBusinessInfo);
        submitButton = (Button) view.findViewById(R.id.buttonSubmit);
        // Until the first edit triggers validateInputs, the button only needs a non-empty stored
        // name.
        submitButton.setEnabled(poi.getName() != null && poi.getName().length() > 0);

        // set saved user input
        name.setText(poi.getName());
        email.setText(poi.getEmailAddress());
        phone.setText(poi.getPhoneNumber());
        details.setText(poi.getDetailsEn());

        // hide image section if photos can't be submitted
        if(!AppSettings.canSubmitPhoto(getContext()))
            view.findViewById(R.id.lwrapperPhoto).setVisibility(View.GONE);
        // camera + gallerie options
        final FloatingActionsMenu floatingActionsMenu = (FloatingActionsMenu) view.findViewById(R.id.btAddPhotos);
        // The menu opens expanded, and each action collapses it before launching its picker.
        floatingActionsMenu.expand();
        View bt = view.findViewById(R.id.btAddPhotoCamera);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionsMenu.collapseImmediately();
                takePicture();
            }
        });
        bt = view.findViewById(R.id.btAddPhotoGallery);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionsMenu.collapseImmediately();
                pickImages();
            }
        });
        gridview = (GridView) view.findViewById(R.id.gridview);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Tapping a thumbnail flips whether that photo is submitted; unselected photos are
                // deleted from disk on submit.
                userInputPhotos.get(position).setSelected(!userInputPhotos.get(position).isSelected());
                adapter.notifyDataSetChanged();
            }
        });
        adapter = new ImageListAdapter(getActivity(), userInputPhotos);
        gridview.setAdapter(adapter);
        // business section
        businessFieldsWrapper = view.findViewById(R.id.wrapperBusiness);
        // A business category reveals the email and phone fields, which become required and are
        // watched for edits.
        if (poi.getBusinessCategory(getContext()) != null){
            businessFieldsWrapper.setVisibility(View.VISIBLE);
            setupBusinessFileds(poi.getBusinessCategory(getContext()));
        } else {
            businessFieldsWrapper.setVisibility(View.GONE);
        }
        descriptionMinimumCharacter = (TextView)view.findViewById(R.id.tvDetailsMinimumCharacters);
        descriptionMinimumCharacter.setVisibility(View.GONE);
        // Needs a main category on the poi. For example, {"details_minimum_length": 30} shows a
        // 30-character hint and blocks Submit until the details reach 30 characters. If reading
        // the value throws, the hint stays hidden and the minimum stays 0.
        JSONObject customJSON = poi.getMainCategory(getContext()).getCustom();
        if(customJSON != null && customJSON.has("details_minimum_length")) {
            try {
                minimumCharLength = JSONHelper.getIntSafe(customJSON,"details_minimum_length");
                descriptionMinimumCharacter.setVisibility(View.VISIBLE);
                descriptionMinimumCharacter.setText(String.format(getResources().getString(R.string.description_char_min),minimumCharLength));
            } catch (JSONException e) {

            }
        }
        name.addTextChangedListener(inputValidationTextWatcher);
        details.addTextChangedListener(inputValidationTextWatcher);
        // submission
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // build POI
                poi.setName(name.getText().toString());
                poi.setEmailAddress(email.getText().toString());
                poi.setPhoneNumber(phone.getText().toString());
                poi.setDetailsEn(details.getText().toString());
                // The remote id is generated before the photos are persisted, because each
                // selected photo stores it to link to this poi.
                poi.generateRemoteID();
                persistUserInput(poi);
                // set POI remote id in selected photos, delete the others
                for(UserInputPhoto photo : userInputPhotos){
                    if (photo.isSelected()){
                        photo.setRemotePoiId(poi.getRemoteID());
                        persistUserInput(photo);
                    } else {
                        // Unselected images are removed from their original path so that picked
                        // but unwanted files are not left behind.
                        FileUtil.deleteFromPath(photo.getChosenImage().getOriginalPath());
                    }
                }
                // submit all
                finish(false);
            }
        });
        return view;
    }

    private void validateInputs() {
        // Shows the characters still needed, never below 0: a minimum of 30 with 12 typed shows
        // 18, and with 40 typed shows 0.
        if(minimumCharLength - details.getText().length() <= 0){
            descriptionMinimumCharacter.setText(String.format(getResources().getString(R.string.description_char_min),0));
        }else {
            descriptionMinimumCharacter.setText(String.format(getResources().getString(R.string.description_char_min),minimumCharLength - details.getText().length()));
        }
        // The name needs at least 3 characters and the details must meet the minimum; business
        // categories also need a non-empty email and phone.
        if (poi.getBusinessCategory(getContext()) != null) {
            if(name.getText().length() > 2 && isMinimumDetailsDescription() && email.getText().length() > 0 && phone.getText().length() > 0)
                submitButton.setEnabled(true);
            else
                submitButton.setEnabled(false);
        } else {
            if( name.getText().length() > 2 && isMinimumDetailsDescription())
                submitButton.setEnabled(true);
            else
                submitButton.setEnabled(false);
        }
    }

    private void setupBusinessFileds(Category category) {
        businessFieldsWrapper.setVisibility(View.VISIBLE);
        CategoryTranslationUtil categoryTranslationUtil = new CategoryTranslationUtil(getContext(),category);
        businessInfo.setText("For " + categoryTranslationUtil.getName() + " submissions, we require the phone number and email address of the owner.");
        email.addTextChangedListener(inputValidationTextWatcher);
        phone.addTextChangedListener(inputValidationTextWatcher);
    }

    public void pickImages(){
        setupImagePicker();
        imagePicker.pickImage();
    }

    public void takePicture(){
        setupCameraPicker();
        // pickImage returns the path the camera will write to, which is kept for reinitialisation.
        pickerPath = cameraPicker.pickImage();
    }

    // picker config

    private void setupImagePicker(){
        imagePicker = new ImagePicker(this);
        // The gallery picker accepts several images, with metadata on and thumbnails off, and
        // caches files under the configured storage location.
        imagePicker.allowMultiple();
        imagePicker.shouldGenerateMetadata(true);
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.setImagePickerCallback(this);
        imagePicker.setCacheLocation(MultipickerConfig.STORAGE_LOCATION);
    }

    private void setupCameraPicker(){
        cameraPicker = new CameraImagePicker(this);
        cameraPicker.shouldGenerateMetadata(true);
        cameraPicker.shouldGenerateThumbnails(false);
        cameraPicker.setImagePickerCallback(this);
        cameraPicker.setCacheLocation(MultipickerConfig.STORAGE_LOCATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as a cancel, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // The pickers are null after recreation; the camera picker also needs the saved
                // output path to find the captured file.
                if (imagePicker == null) {
                    setupImagePicker();
                }
                imagePicker.submit(data);
            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (cameraPicker == null) {
                    setupCameraPicker();
                    cameraPicker.reinitialize(pickerPath);
                }
                cameraPicker.submit(data);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("picker_path", pickerPath);
        // The photos are copied into a Parcelable list for the bundle and read back in
        // onCreateView.
        savedInstanceState.putParcelableArrayList("photos", new ArrayList<Parcelable>(userInputPhotos));
    }

    private boolean isMinimumDetailsDescription(){
        return minimumCharLength - details.getText().length() <= 0 ? true : false;
    }
    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // Each new image starts selected and is appended after the existing photos.
        for(ChosenImage image : images){
            UserInputPhoto userInputPhoto = new UserInputPhoto(AppSettings.getUserId(getContext()));
            userInputPhoto.setChosenImage(image);
            userInputPhoto.setSelected(true);
            userInputPhotos.add(userInputPhoto);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String s) {
        Log.e("ProfileActivity", "error loadin image: " + s);
        // The toast is posted to the UI thread so that it shows whichever thread reports the
        // error.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast showToast = Toast.makeText(getActivity(), R.string.image_source_error, Toast.LENGTH_LONG);
                // A text toast may have no view of its own; it then shows without the red.
                if (showToast.getView() != null)
                    showToast.getView().setBackgroundColor(Color.RED);
                showToast.show();
            }
        });
    }

    /**
     * Attached to name and details always, and to email and phone only for business categories;
     * any edit revalidates the whole form.
     */
    TextWatcher inputValidationTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            validateInputs();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
}
