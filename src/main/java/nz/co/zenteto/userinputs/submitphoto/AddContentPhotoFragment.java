/*
 * Lets the user gather photos from the camera or gallery, choose which to keep, and submit them.
 * Each floating button builds a multipicker picker. The picker reports back through
 * onActivityResult and then onImagesChosen, which appends each image to userInputPhotos as
 * selected. The grid adapter wraps that same list, so tapping a cell toggles its selection and
 * notifyDataSetChanged redraws it. Submit persists the selected photos and deletes the files of
 * the rest. The list and the camera output path are saved in onSaveInstanceState and restored in
 * onCreateView, so a recreated fragment can finish a pending pick.
 */
package nz.co.zenteto.userinputs.submitphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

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
import nz.co.zenteto.userinputs.addcontent.AddContentBaseFragment;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.FileUtil;
import nz.co.zenteto.util.MultipickerConfig;

public class AddContentPhotoFragment extends AddContentBaseFragment implements ImagePickerCallback{

    private CameraImagePicker cameraPicker;
    private ImagePicker imagePicker;
    private String pickerPath;
    private GridView gridview;
    private Button submit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_content_photo, container, false);
        // Restoring happens before the adapter is built, so the grid wraps the restored list
        // rather than the empty default.
        if (savedInstanceState != null) {
            // Restore last state
            pickerPath = savedInstanceState.getString("picker_path");
            userInputPhotos = savedInstanceState.getParcelableArrayList("photos");
        }

        final FloatingActionsMenu fabMenu = view.findViewById(R.id.btDirection);

        view.findViewById(R.id.btAddPhotoCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapseImmediately();
                takePicture();
            }
        });

        view.findViewById(R.id.btAddPhotoGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapseImmediately();
                pickImages();
            }
        });

        gridview = view.findViewById(R.id.gridview);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Toggling changes the shared list entry; setSubmitButtonState follows so that
                // clearing the last selection disables submit.
                userInputPhotos.get(position).setSelected(!userInputPhotos.get(position).isSelected());
                adapter.notifyDataSetChanged();
                setSubmitButtonState();
            }
        });

        // The adapter keeps a reference to this list, so later additions appear after
        // notifyDataSetChanged without building a new adapter.
        adapter = new ImageListAdapter(getActivity(), userInputPhotos);
        gridview.setAdapter(adapter);

        submit = view.findViewById(R.id.btSubmit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every photo is handled: selected ones go to persistUserInput, and unselected
                // ones have their original image file deleted from disk.
                for(UserInputPhoto photo: userInputPhotos) {
                    if(photo.isSelected()) {
                        persistUserInput(photo);
                    } else {
                        FileUtil.deleteFromPath(photo.getChosenImage().getOriginalPath());
                    }
                }
                finish(false);
            }
        });

        // Run once after setup so that restored selections set the initial button state.
        setSubmitButtonState();
        return view;
    }

    /**
     * Submit is enabled only when at least one photo is selected; an empty list, or one with every
     * photo deselected, disables it.
     */
    private void setSubmitButtonState() {
        // enable or disable submission of photos
        if(userInputPhotos.size() > 0 && containsSelected(userInputPhotos)) {
            submit.setEnabled(true);
        } else {
            submit.setEnabled(false);
        }
    }

    /**
     * Returns at the first selected photo; an empty list gives false.
     */
    public static boolean containsSelected(List<UserInputPhoto> photos ) {
        for(UserInputPhoto photo: photos) {
            if(photo.isSelected())
                return true;
        }
        return false;
    }

    public void pickImages() {
        setupImagePicker();
        imagePicker.pickImage();
    }

    public void takePicture() {
        setupCameraPicker();
        // The camera picker returns the path its photo will be written to; it is kept so it
        // survives recreation and can be passed to reinitialize.
        pickerPath = cameraPicker.pickImage();
    }

    private void setupImagePicker() {
        imagePicker = new ImagePicker(this);
        // Gallery picks may return several images; metadata is generated, thumbnails are not, and
        // results are cached under the shared storage location.
        imagePicker.allowMultiple();
        imagePicker.shouldGenerateMetadata(true);
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.setImagePickerCallback(this);
        imagePicker.setCacheLocation(MultipickerConfig.STORAGE_LOCATION);
    }

    private void setupCameraPicker() {
        cameraPicker = new CameraImagePicker(this);
        cameraPicker.shouldGenerateMetadata(true);
        cameraPicker.shouldGenerateThumbnails(false);
        cameraPicker.setImagePickerCallback(this);
        cameraPicker.setCacheLocation(MultipickerConfig.STORAGE_LOCATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed picks are ignored, leaving the list unchanged.
        if (resultCode == Activity.RESULT_OK) {

            // request codes of the gallery and camera pickers
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // After recreation the picker fields are null, so a fresh picker is built to
                // accept the returned intent.
                if(imagePicker == null) {
                    setupImagePicker();
                }
                imagePicker.submit(intent);
            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                // A rebuilt camera picker does not know its output file, so reinitialize gets the
                // pickerPath restored from the bundle.
                if(cameraPicker == null) {
                    setupCameraPicker();
                    cameraPicker.reinitialize(pickerPath);
                }
                cameraPicker.submit(intent);
            }
        }
    }

    private List<UserInputPhoto> userInputPhotos = new ArrayList<>();

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // Each chosen image becomes a new photo tied to the current user id and marked selected,
        // so it is submitted unless the user taps it off.
        for (ChosenImage image : images) {
            UserInputPhoto userInputPhoto = new UserInputPhoto(AppSettings.getUserId(getContext()));
            userInputPhoto.setChosenImage(image);
            userInputPhoto.setSelected(true);
            userInputPhotos.add(userInputPhoto);
        }
        adapter.notifyDataSetChanged();
        setSubmitButtonState();
    }

    @Override
    public void onError(String s) {
    }

    private ImageListAdapter adapter;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("picker_path", pickerPath);

        // putParcelableArrayList needs an ArrayList, so the list is copied; each photo, including
        // its selection flag, is parceled.
        bundle.putParcelableArrayList("photos", new ArrayList<>(userInputPhotos));
    }
}
