/*
 * Collects a new place from a form (name, life-span choice, optional ground height, description
 * and an optional photo with a tapped marker), stores it through the DAO session and then opens
 * the next form. onCreate reads the coordinates from the intent extras and wires the buttons and
 * radio group to listener objects that hold this activity; without extras it shows an error and
 * closes. Photos arrive through onActivityResult from the gallery (request 201) or the camera
 * (request 202) and pass through showPhoto and removePhoto, which keep mPhotoCount. That count
 * drives both updateButtonsVisibility and the marker check in goToNext.
 */
package ch.drareren.naturalist.ui.addobservation.placeObjects;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.ui.elements.MarkableImageView;
import ch.drareren.naturalist.util.ChoiceMappings;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;

import app.adapters.IntPoint;

import app.addobservation.listeners.PlaceCreationClickListener;
import app.addobservation.listeners.PlaceCreationRadioListener;

import reporting.ErrorReporter;

import logging.AppLog;

import java.io.File;
import java.util.Date;

/**
 * Place creation.
 */

public class PlaceCreation extends AppCompatActivity {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Life-span choice passed through ChoiceMappings.normalizeFlag when the place is built; it
     * stays 1 until something assigns it.
     */
    public int lifeSpanIndex = 1;
    /**
     * Kept so goToNext can forward the same extras to the next form.
     */
    public Bundle extras;
    public double longitude;
    public double latitude;
    public Button takePhotoButton;
    public Button takePhotoGalleryButton;
    public ImageButton deletePhotoButton;
    /**
     * Path returned by ObservationUtils.saveImageToStorage, where an empty string means saving
     * failed; it is stored on the place only while a photo is counted.
     */
    public String picturePath;

    //Gallery file path
    public String mGalleryPath ="";

    public MarkableImageView photoView;
    /**
     * File Uri of the temporary camera file set in takePhoto; onActivityResult reads it for
     * request 202, because the camera result carries no data of its own.
     */
    public Uri photoUri;
    /**
     * Number of shown photos: showPhoto raises it, removePhoto lowers it but not below zero. Any
     * value above zero hides the photo buttons and makes goToNext require a marker.
     */
    public int mPhotoCount = 0;

    /**
     * Shared reporter used to send caught exceptions.
     */
    public final ErrorReporter logger = ErrorReporter.getInstance();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_creation);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(R.string.place_creation_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        Intent intent = getIntent();
        extras = intent.getExtras();
        if(extras != null)
        {
            // Bundle.getDouble gives 0.0 when a key is absent, so a bundle without these keys
            // still yields coordinates (0, 0).
            latitude = extras.getDouble("LATITUDE");
            longitude = extras.getDouble("LONGITUDE");

            RadioGroup theRadioGroup = findViewById(R.id.radio_group_life_span);
            theRadioGroup.setOnCheckedChangeListener(new PlaceCreationRadioListener(this));
            Button theButton = findViewById(R.id.next);
            // The second argument tells the shared listener class which of the four buttons was
            // tapped: next, camera, gallery or delete.
            theButton.setOnClickListener(new PlaceCreationClickListener(this,0));
            takePhotoButton = findViewById(R.id.place_creation_take_photo);
            takePhotoButton.setOnClickListener(new PlaceCreationClickListener(this,1));
            takePhotoGalleryButton = findViewById(R.id.place_creation_take_photo_gallery);
            takePhotoGalleryButton.setOnClickListener(new PlaceCreationClickListener(this,2));
            deletePhotoButton = findViewById(R.id.activity_photo_image_delete2);
            deletePhotoButton.setOnClickListener(new PlaceCreationClickListener(this,3));
            photoView = findViewById(R.id.img_view);
            // Must run after the buttons are looked up, because it changes their visibility; with
            // a count of 0 it shows both photo buttons.
            updateButtonsVisibility();
        }
        else{
            ObservationUtils.showToast(this, getString(R.string.home_textview_status_error));
            // Without extras there are no coordinates for the place, so the form closes.
            finish();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logTrace("Drareren", "PlaceCreation onCreateOptionsMenu");
        // Returning true without inflating anything leaves the toolbar with no menu items of its
        // own.
        return true;
    }


    //Listener for menu items
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow returns to the home form; the item is still handed to the
                // superclass afterwards.
                FormNavigator.goToHome(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void goToNext (View view){

        // A missing user_id reads as 0, which gives an id such as 0__0_<millis>.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Local place id: 0__<user id>_<timestamp>
        String placeID = "0__" + preferences.getInt("user_id", 0) + "_" + new Date().getTime();
        String placeName = ((TextView)findViewById(R.id.name_object)).getText().toString();
        // The place starts with the form's name, the coordinates from the extras and the
        // normalized life span; the photo, height and description are added below only if they
        // pass their checks.
        Place newPlace = new Place(placeID, placeName, latitude, longitude, ChoiceMappings.normalizeFlag(lifeSpanIndex), 1, 0, "{}",
                false, false, false);

        boolean valid = true;

        if (mPhotoCount > 0)
        {
            // Check if the user marked a location on the image
            IntPoint marker = photoView.getMarker();
            int xCoord = marker.pointX;
            int yCoord = marker.pointY;

            // A marker at (0, 0) counts as not set, so a tap exactly on the top-left pixel is also
            // rejected.
            if (xCoord == 0 && yCoord == 0) {
                ObservationUtils.showToast(this, getString(R.string.place_creation_tap_on_image));
                valid = false;
            }
            else {
                // Location is OK, retrieve relative coordinates and save them
                int width = photoView.getWidth();
                int height = photoView.getHeight();

                // The marker is stored as a percentage of the view size: a tap at x = 270 on a
                // 540-pixel-wide view gives 270 / 540 * 100 = 50.
                int relativeX = Math.round(((float) xCoord / width * 100.0f));
                int relativeY = Math.round(((float) yCoord / height * 100.0f));

                newPlace.setPicture_url(picturePath);
                newPlace.setPicture_mark_x(relativeX);
                newPlace.setPicture_mark_y(relativeY);

            }
        }
        // The checks do not stop at the first failure, so one tap can show several error toasts.
        if (placeName.equals("")) {
            ObservationUtils.showToast(this, getString(R.string.home_textview_missing_name));
            valid = false;
        }
        String placeHeight = ((EditText)findViewById(R.id.place_height_ground)).getText().toString();
        if (!placeHeight.equals("")) {
            // The regex admits only digits, so signs, decimals and spaces are rejected. A height
            // of 0, or one too large for an int, passes the regex but fails the value > 0 check.
            // An empty field leaves the height unset.
            if (placeHeight.matches("\\d+")) {
                int value;
                try {
                    value = Integer.parseInt(placeHeight);
                } catch (NumberFormatException e) {
                    // A digit string too large for an int lands here and is then rejected by the
                    // value > 0 check.
                    value = 0;
                }
                if (value > 0) {
                    newPlace.setHeight(value);
                }
                else {
                    ObservationUtils.showToast(this, getString(R.string.place_creation_height_only_numeric));
                    valid = false;
                }
            }
            else {
                ObservationUtils.showToast(this, getString(R.string.place_creation_height_only_numeric));
                valid = false;
            }
        }
        if (valid){
            // The description is read only once every check has passed.
            newPlace.setDescription(((EditText)findViewById(R.id.object_description)).getText().toString());

            try
            {
                // The insert either succeeds or marks the form invalid; release in the finally
                // block runs in both cases.
                DaoSessionHelper.openSession(this, true).getPlaceDao().insert(newPlace);
            }
            catch (Exception e)
            {
                AppLog.logError("Drareren", "Error on saving place:" + e.getMessage());
                logger.report(e);
                valid = false;
            }
            finally
            {
                DaoSessionHelper.release();
            }
        }
        if(valid){
            // Runs only if validation and the insert both succeeded, handing on the new id and the
            // original extras.
            FormNavigator.openPlaceCreation(this, placeID, extras);
        }
    }

    public void takePhotoGallery(View view){
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 201 is the one onActivityResult treats as a gallery pick.
        startActivityForResult(galleryIntent, 201);
    }

    public void takePhoto(View view){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // create a file to save the image
        File photoFile = null;
        try
        {
            // Create a temporary file to store the picture
            photoFile = File.createTempFile("temp", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));

            // Update the global photo uri so that the activity can repopulate the viewer
            photoUri = Uri.fromFile(photoFile);

        } catch (Exception e)
        {
            AppLog.error("Drareren", "Error while creating the photo file1:" + e.getMessage());
            photoFile = null;
        }

        // continue only if the File was successfully created
        if (photoFile != null)
        {
            // The camera app gets a content Uri from FileProvider, while photoUri keeps the plain
            // file Uri for saving later; the authority, the package name plus ".provider", has to
            // match a provider declared for the app.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getApplicationContext(),
                            getApplicationContext().getPackageName() + ".provider",
                            photoFile));
            // Request code 202 is the one onActivityResult treats as a camera capture.
            startActivityForResult(intent, 202);
        }
    }

    //Result
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are processed; a cancelled pick or capture just refreshes the
        // buttons at the end.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 201) {
                AppLog.logInfo("Drareren", "PhotoActivity onActivityResult MediaStore saving picture.");
                Uri selectedImage = data.getData();
                // The DATA column holds the picked image's file path, which is passed on as
                // mGalleryPath.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                if (selectedImage != null) {

                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null,
                            null);
                    if (cursor != null) {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                        // mGalleryPath keeps this value afterwards, so a later camera save also
                        // receives it.
                        mGalleryPath = cursor.getString(columnIndex);
                        cursor.close();
                    }
                    // The old photo is removed first so the count drops before showPhoto raises
                    // it, which keeps it at 1 when a photo is replaced.
                    removePhoto();
                    picturePath = ObservationUtils.saveImageToStorage(selectedImage, false, this, mGalleryPath);
                    // An empty path means saveImageToStorage could not store the image.
                    if (!picturePath.equals("")) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                            showPhoto(bitmap);
                        } catch (Exception e) {
                            AppLog.error("Drareren", "Error while creating bitmap:" + e.getMessage());
                        }
                    } else {
                        ObservationUtils.showToast(this, getString(R.string.photo_saving_image_impossible));
                    }
                } else {
                    ObservationUtils.showToast(this, getString(R.string.photo_saving_image_impossible));
                }
            } else if(requestCode == 202) {
                AppLog.logInfo("Drareren", "PhotoActivity onActivityResult IMAGE_CAPTURE saving picture.");

                if (photoUri != null) {
                    removePhoto();
                    // The true flag marks a camera capture, in contrast to the false flag passed
                    // for gallery picks.
                    picturePath = ObservationUtils.saveImageToStorage(photoUri, true, this, mGalleryPath);
                    if (!picturePath.equals("")) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                            showPhoto(bitmap);
                        } catch (Exception e) {
                            AppLog.error("Drareren", "Error while creating bitmap:" + e.getMessage());
                        }
                    } else {
                        ObservationUtils.showToast(this, getString(R.string.plus_photo_saving_image_impossible));
                    }
                } else {
                    ObservationUtils.showToast(this, getString(R.string.plus_photo_saving_image_impossible));
                    logger.log("PhotoActivity onActivityResult capture", "picturePath is null");
                    logger.report(new Exception());
                }
            }
        } else if(resultCode == RESULT_CANCELED && requestCode == 203) {
            // A cancelled result for request 203 closes the form; this activity starts no request
            // with that code itself.
            PlaceCreation.this.finish();
        }
        // Runs for every result, so the buttons always match mPhotoCount afterwards.
        updateButtonsVisibility();
    }

    /**
     *
     * Shows the image in the image viewer
     *
     * @param bitmap Bitmap of the image that has to be shown.
     */
    public final void showPhoto(Bitmap bitmap)
    {
        // Define how big the image should be in the image view
        int img_width = photoView.getWidth();
        photoView.setImageBitmap(bitmap);

        // Uses the size defined above to adapt the height to the width
        float ratio = bitmap.getWidth();
        // The view height follows the image's aspect ratio: a 1000 by 750 bitmap in a
        // 540-pixel-wide view gives a ratio of 0.75 and a height of 405.
        ratio = (float) bitmap.getHeight() / ratio;
        int img_height = (int) ((float) img_width * ratio);

        android.view.ViewGroup.LayoutParams params = photoView.getLayoutParams();
        params.width = img_width;
        params.height = img_height;
        // The changed layout params take effect only after a new layout pass.
        photoView.requestLayout();

        // Counted once the bitmap is shown, so the form treats a photo as attached from here on.
        mPhotoCount++;

        // Display PhotoView
        photoView.setVisibility(View.VISIBLE);
        deletePhotoButton.setVisibility(View.VISIBLE);
    }

    public final void removePhoto()
    {
        // The guard keeps the count from going below zero when nothing is shown.
        if (mPhotoCount > 0)
        {
            mPhotoCount--;
        }
        // Clearing the drawable drops the view's reference to the old bitmap.
        photoView.setImageDrawable(null);

        // Hide PhotoView
        photoView.setVisibility(View.GONE);
        deletePhotoButton.setVisibility(View.GONE);
        // With the count back at zero, this shows the camera and gallery buttons again.
        updateButtonsVisibility();
    }

    public final void updateButtonsVisibility()
    {
        // Only the two photo buttons change here; showPhoto and removePhoto set the delete
        // button's visibility themselves.
        if (mPhotoCount > 0)
        {
            // A photo is already attached: hide the photo buttons
            takePhotoButton.setVisibility(View.GONE);
            takePhotoGalleryButton.setVisibility(View.GONE);
        }
        else
        {
            // Display camera buttons
            takePhotoButton.setVisibility(View.VISIBLE);
            takePhotoGalleryButton.setVisibility(View.VISIBLE);

        }
    }

}
