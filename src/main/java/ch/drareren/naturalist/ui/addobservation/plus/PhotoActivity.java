/*
 * Shows the photos attached to one observation and adds new ones from the gallery or the camera.
 * onCreate reads the observation id and an optional starting photo from the launching intent. Each
 * onResume reloads the Media rows for that observation through loadMediaList, saves the starting
 * photo when no row exists yet and no finish was requested, and rebuilds the list adapter. Gallery
 * picks (request 201) and camera results (202) go through saveImage. saveImage may copy the source
 * into the public Pictures folder, then decodes a downscaled bitmap and rotates it upright. It
 * writes a JPEG into the private "images" directory, copies the EXIF tags across, inserts a Media
 * row and refreshes mediaList.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.MediaDao;
import ch.drareren.naturalist.util.ActionBarListActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import app.actions.ActionClickListener;
import app.listeners.ChoiceClickListener;
import ch.drareren.naturalist.util.MediaScanLogger;

import app.adapters.MultiModeArrayAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import reporting.ErrorReporter;

import logging.AppLog;

public class PhotoActivity extends ActionBarListActivity {

	public static final int SOURCE_NONE = 0;

	/**
	 * Target length in pixels (3072) for the longer side of every stored photo; decodeScaledBitmap
	 * derives the shorter side from the aspect ratio.
	 */
	public final int maxImageSize = 3 * 1024;

	public long observationId;
	/**
	 * Path of the starting photo from the intent; onResume saves it only when it is neither null
	 * nor empty, and before Android Q the gallery copy in saveImage reads from this path.
	 */
	public String photoPath = "";
	/**
	 * URI of the starting photo, taken from the optional "PHOTO_URI" extra; onResume hands it to
	 * saveImage.
	 */
	public Uri photoUri;
	/**
	 * Source for camera results (request 202); when it is null the result is shown and reported as
	 * a failed save.
	 */
	public Uri captureUri;
	public int retryCount;
	/**
	 * onResume treats the value 2 as a camera shot and asks saveImage to also keep a gallery copy
	 * and delete the source.
	 */
	public int photoChoice = 0;
	/**
	 * Media rows of observationId, replaced by loadMediaList and saveImage. It holds null until
	 * the first successful query, and onResume, onBackPressed and refreshMediaAdapter all call
	 * size() on it.
	 */
	public List mediaList;
	/**
	 * Once true, onResume stops saving the starting photo. It is set by onRestart and by a
	 * cancelled 203 result, so coming back from another screen does not add the same photo twice.
	 */
	public boolean finishRequested = false;

	/**
	 * Set by rotateBitmap and then read by saveImage to copy the source tags, so rotateBitmap must
	 * run before that copy.
	 */
	public ExifInterface exifInfo;

	public final ErrorReporter crashReporter = ErrorReporter.getInstance();
	
	/**
	 * Rotates the bitmap according to the EXIF orientation of the photo.
	 * The EXIF data of the photo is kept in exifInfo.
	 */
	public final Bitmap rotateBitmap(Uri photoUri, Bitmap source) throws IOException {
		Context context = getApplicationContext();
		InputStream ins = context.getContentResolver().openInputStream(photoUri);
		exifInfo = new ExifInterface(ins);
	    // The tag is read from the source stream and falls back to ORIENTATION_NORMAL when it is
	    // absent.
	    int orientation = exifInfo.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
	    Matrix matrix = new Matrix();
	    AppLog.debug("FA", "orientation " + orientation);
	    // Only the three pure rotations change the matrix; normal and mirrored orientations keep
	    // the identity matrix, so the returned bitmap is an unrotated copy.
	    switch (orientation) {
	        case ExifInterface.ORIENTATION_ROTATE_180:
	            matrix.postRotate(180);
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_90:
        		matrix.postRotate(90);
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_270:
	            matrix.postRotate(270);
	            break;
	    }
	    // A 90 or 270 degree turn swaps the dimensions, e.g. 3072x2304 becomes 2304x3072; the
	    // final true filters the resampled pixels.
	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);        
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			if (requestCode == 201) {

				// Let's read picture data
				Uri selectedImage = data.getData();
				// Only an alias of selectedImage, so the null check below tests the returned URI
				// itself.
				Object picturePath = selectedImage;

				AppLog.info("NatureLog", "PhotoActivity onActivityResult MediaStore saving picture.");
				if (picturePath != null){
					// A gallery pick is already in the gallery, so no extra copy is made and the
					// source is not deleted.
					if(!saveImage(selectedImage, observationId, false)) {
						ObservationUtils.showToast(this, getString(R.string.plus_photo_saving_image_impossible));	
					}
				} else {
					ObservationUtils.showToast(this, getString(R.string.plus_photo_saving_image_impossible));
					String pathString = "picturePath is null";
					pathString += " selectedImage: "+(picturePath==null ? "is null also":picturePath);
					crashReporter.reportMessage("PhotoActivity onActivityResult gallery", pathString);
					// The new Exception carries only a stack trace to go with the message reported
					// above.
					crashReporter.reportException(new Exception());
				}
			} else if (requestCode == 202) {
	            AppLog.info("NatureLog", "PhotoActivity onActivityResult IMAGE_CAPTURE saving picture.");
				// Camera shots are also copied into the gallery, and the captured file is deleted
				// after saving.
				if (captureUri != null){
					if(!saveImage(captureUri, observationId, true)) {
						ObservationUtils.showToast(this, getString(R.string.plus_photo_saving_image_impossible));	
					}
				} else {
					ObservationUtils.showToast(this, getString(R.string.plus_photo_saving_image_impossible));
					crashReporter.reportMessage("PhotoActivity onActivityResult capture","picturePath is null");
					crashReporter.reportException(new Exception());
				}
			}
		} else if (resultCode == RESULT_CANCELED){
			// Only a cancelled 203 request closes the screen; cancelled gallery or camera requests
			// leave it open.
			if(requestCode == 203){
				finishRequested = true;
				finish();
			}
		}
	}

	@Override
	public final void onBackPressed() {
		// The caller sees RESULT_OK only when at least one photo is stored; otherwise the
		// activity's default result stays in place.
		if (mediaList.size() > 0 ){
			setResult(RESULT_OK);
		}	
		finish();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plus_photo);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setTitle(R.string.plus_photo_photo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// We get the id of the current observation if it was already created
		Bundle extras = getIntent().getExtras();
		// Without extras, observationId stays 0 and photoPath stays empty, so onResume saves
		// nothing.
		if (extras != null) {
			observationId = extras.getLong("OBSERVATION_ID");
			// Indication if the observation will be created (false) or updated (true)
			boolean isUpdate = extras.getBoolean("IS_UPDATE", false);
			// We load media path before such that it's not lost
			photoPath = extras.getString("PHOTO_PATH");		
			// This value decides in onResume whether the starting photo is treated as a camera
			// shot.
			photoChoice = extras.getInt("PHOTO_CHOICE");
			long formId = extras.getLong("FORM_ID", 0);
			// Load photo Uri if camera is source
			if(extras.containsKey("PHOTO_URI"))
				photoUri = (Uri) extras.get("PHOTO_URI");
		}

		View nextButton = findViewById(R.id.plus_photo_button_next);
		nextButton.setOnClickListener(new ActionClickListener(this, 6));
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_plus_detail, menu);

        // The menu resource is shared with the detail screen, so the add item is retitled for
        // media here.
        MenuItem menuItemAdd = menu.findItem(R.id.menu_add);
        menuItemAdd.setTitle(R.string.plus_detail_menu_add_media);

		return true;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
			// Unlike onBackPressed, the Up button finishes without setting RESULT_OK.
			case android.R.id.home:
				finish();
				break;
            case R.id.menu_add:
                CharSequence[] items = new CharSequence[] {
                        getString(R.string.cancel),
                        getString(R.string.plus_photo_choose_in_gallery),
                        getString(R.string.plus_photo_take_photo)
                };
                AlertDialog.Builder photoDialog = new AlertDialog.Builder(this);
                photoDialog.setTitle(R.string.plus_photo_add_photo);
                // The dialog passes the index of the chosen row to the listener: 0 cancel, 1
                // gallery, 2 camera.
                photoDialog.setItems(items, new ChoiceClickListener(this, 0));
                photoDialog.show();
                return true;
            default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onRestart(){
		// onRestart runs when the activity comes back from being stopped, for example after the
		// camera or gallery screen. It blocks the automatic save of the starting photo in the
		// onResume that follows.
		finishRequested = true;
		super.onRestart();
	}

	@Override
	public final void onResume() {
		super.onResume();
		
		// The media list is reloaded on every resume. Android delivers onActivityResult before
		// onResume, so a photo saved there appears in the rebuilt list.
		loadMediaList();
		
		if(mediaList.size() == 0 && !finishRequested) {
			// No media stored yet: save the photo passed by the launching activity
			if(photoPath!=null && !photoPath.equals("")){
				AppLog.info("NatureLog", "PhotoActivity onResume media size 0 and picturePath not empty.");
				// Passing photoChoice == 2 as saveCopyInGallery also makes saveImage delete the
				// source file after saving.
				if(!saveImage(photoUri, observationId,
						photoChoice == 2)) {
					ObservationUtils.showToast(this, getString(R.string.plus_photo_saving_image_impossible));	
				}
			}
		}

		refreshMediaAdapter();
	}

	public final void refreshMediaAdapter() {
		// The two arrays run parallel to mediaList: index i holds the stored image path and the
		// hidden flag of row i. A new adapter is built on each call.
		String[] pictures = new String[mediaList.size()];
		Boolean[] pictureModes = new Boolean[mediaList.size()];
		for (int i=0; i<mediaList.size(); i++) {
			Media media = (Media) mediaList.get(i);
			// StringBuffer.append turns a null URL into the text "null" instead of a null array
			// entry.
			pictures[i] = new StringBuffer().append(media.getImage_url()).toString();
			pictureModes[i] = media.getHidden();
		}

        MultiModeArrayAdapter adapter = new MultiModeArrayAdapter(this, pictures, pictureModes);
        // Assign the adapter to the list view
        setListAdapter(adapter);
	}

	public final void loadMediaList() {
		// Let's get the media list
		try {
			Context context = this;
			// The session is released in the finally block whether or not the query throws.
			DaoSession mDaoSession = DaoSessionHelper.openSession(context, false);		
			QueryBuilder<Media> queryBuilder = mDaoSession.getMediaDao().queryBuilder();
			queryBuilder.where(MediaDao.Properties.Id_observation.eq(observationId));
			// If the query throws IllegalStateException, the error is logged and reported, and
			// mediaList keeps its previous value (null on the first load).
			mediaList = queryBuilder.list();
		} catch (IllegalStateException e) {
			String msg = "Error PhotoActivity onResume:"+e.getMessage();
			AppLog.error("NatureLog", msg);
			crashReporter.reportException(e);
		} finally {
			DaoSessionHelper.release();
		}
	}

	/**
	 * Save a picture in application directory and add the information in database.
	 * 
	 * @param selectedPhoto : data return by the gallery or the camera
	 * @param formId : Observation Id
	 * @param saveCopyInGallery : Copy the photo in the Gallery also
	 */
	public final boolean saveImage(Uri selectedPhoto, long formId, boolean saveCopyInGallery) {
		// Picture selected or taken
    	try {
        	String timeStamp = String.valueOf(System.currentTimeMillis());
        	// The same name is used for the gallery copy and the private file; for example,
        	// observation 42 and timestamp T give "42_T.jpg".
        	String newPhotoFile = formId + "_" + timeStamp + ".jpg";
        	
        	if (saveCopyInGallery) {
				// From Android Q on, the copy becomes a MediaStore row under Pictures/<app name>,
				// filled by streaming the source URI in 1 KB chunks.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					ContentResolver resolver = this.getContentResolver();
					ContentValues contentValues = new ContentValues();
					contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, newPhotoFile);
					contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
					contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name));
					Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
					// A failure of the gallery copy is only printed, and the private save below
					// still goes ahead.
					try {
						OutputStream fos = resolver.openOutputStream(imageUri);
						InputStream inputStream = resolver.openInputStream(selectedPhoto);
						byte[] buf = new byte[1024];
						int len;
						while ((len = inputStream.read(buf)) > 0) {
							fos.write(buf, 0, len);
						}
						inputStream.close();
						fos.close();
					}catch (Exception e){
						e.printStackTrace();
					}
				} else {
					// Before Q, the copy is read from the file at photoPath rather than from
					// selectedPhoto, then it is handed to the media scanner so it shows in the
					// gallery.
					String galleryFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
					String state = Environment.getExternalStorageState();
					File folder = new File(galleryFolder + "/" + getString(R.string.app_name));
					if (!folder.exists()) {
						folder.mkdirs();
					}
					String dstPath = folder.toString() + "/" + newPhotoFile;
					File dstFile = new File(dstPath);
					AppLog.info("NatureLog", "saveImage saveCopyInGallery state("+state+") picturePath("+photoPath+") dstFile("+ dstPath +")");
					ObservationUtils.copyFile(new File(photoPath), dstFile);
					String[] paths = {dstFile.getAbsolutePath()};
					MediaScannerConnection.scanFile(this, paths, null, new MediaScanLogger());
				}
        	}
        	
        	// Save the picture in the application directory
    		// Compute the best size for the image
        	int imageSize;
        	Bitmap bitmapImage;
        	imageSize = maxImageSize;


        	// The order matters: the rotation works on the downscaled bitmap, and rotateBitmap
        	// fills exifInfo, which the tag copy below needs.
        	bitmapImage = decodeScaledBitmap(selectedPhoto, imageSize);
        	bitmapImage = rotateBitmap(selectedPhoto, bitmapImage);
        	
        	ContextWrapper cw = new ContextWrapper(getApplicationContext());
        	// getDir creates the app-private "images" directory when it does not exist yet.
        	File directory = cw.getDir("images", Context.MODE_PRIVATE); 
        	File newPhotoPath = new File(directory, newPhotoFile);
        	FileOutputStream fileOutpuStreamSave = new FileOutputStream(newPhotoPath);     	        	
        	// A freshly compressed JPEG carries no tags from the source, so the EXIF data is
        	// copied back afterwards.
        	bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutpuStreamSave);
        	fileOutpuStreamSave.flush();
        	fileOutpuStreamSave.close();
        	// Only the directory path; the full path is rebuilt below as newPath + "/" +
        	// newPhotoFile for both the EXIF file and the Media row.
        	String newPath = directory.getAbsolutePath();
 
        	
        	// Copy the EXIF data of the original photo into the saved one
    		ExifInterface ei = new ExifInterface(newPath+"/"+newPhotoFile);
            // Tag names that are copied from the source when present; tags the source lacks are
            // left unset in the new file.
            List<String> attributes = new ArrayList<String>();
            attributes.add("Artist");
            attributes.add("BitsPerSample");
            attributes.add("Compression");
            attributes.add("Copyright");
            attributes.add("DateTime");
            attributes.add("ImageDescription");
            attributes.add("ImageLength");
            attributes.add("ImageWidth");
            attributes.add("JPEGInterchangeFormat");
            attributes.add("JPEGInterchangeFormatLength");
            attributes.add("Make");
            attributes.add("Model");
            attributes.add("Orientation");
            attributes.add("PhotometricInterpretation");
            attributes.add("PlanarConfiguration");
            attributes.add("PrimaryChromaticities");
            attributes.add("ReferenceBlackWhite");
            attributes.add("ResolutionUnit");
            attributes.add("RowsPerStrip");
            attributes.add("SamplesPerPixel");
            attributes.add("Software");
            attributes.add("StripByteCounts");
            attributes.add("StripOffsets");
            attributes.add("TransferFunction");
            attributes.add("WhitePoint");
            attributes.add("XResolution");
            attributes.add("YCbCrCoefficients");
            attributes.add("YCbCrPositioning");
            attributes.add("YCbCrSubSampling");
            attributes.add("YResolution");
            attributes.add("ApertureValue");
            attributes.add("BrightnessValue");
            attributes.add("CFAPattern");
            attributes.add("ColorSpace");
            attributes.add("ComponentsConfiguration");
            attributes.add("CompressedBitsPerPixel");
            attributes.add("Contrast");
            attributes.add("CustomRendered");
            attributes.add("DateTimeDigitized");
            attributes.add("DateTimeOriginal");
            attributes.add("DeviceSettingDescription");
            attributes.add("DigitalZoomRatio");
            attributes.add("ExifVersion");
            attributes.add("ExposureBiasValue");
            attributes.add("ExposureIndex");
            attributes.add("ExposureMode");
            attributes.add("ExposureProgram");
            attributes.add("ExposureTime");
            attributes.add("FNumber");
            attributes.add("FileSource");
            attributes.add("Flash");
            attributes.add("FlashEnergy");
            attributes.add("FlashpixVersion");
            attributes.add("FocalLength");
            attributes.add("FocalLengthIn35mmFilm");
            attributes.add("FocalPlaneResolutionUnit");
            attributes.add("FocalPlaneXResolution");
            attributes.add("FocalPlaneYResolution");
            attributes.add("GainControl");
            attributes.add("ISOSpeedRatings");
            attributes.add("ImageUniqueID");
            attributes.add("LightSource");
            attributes.add("MakerNote");
            attributes.add("MaxApertureValue");
            attributes.add("MeteringMode");
            attributes.add("NewSubfileType");
            attributes.add("OECF");
            attributes.add("PixelXDimension");
            attributes.add("PixelYDimension");
            attributes.add("RelatedSoundFile");
            attributes.add("Saturation");
            attributes.add("SceneCaptureType");
            attributes.add("SceneType");
            attributes.add("SensingMethod");
            attributes.add("Sharpness");
            attributes.add("ShutterSpeedValue");
            attributes.add("SpatialFrequencyResponse");
            attributes.add("SpectralSensitivity");
            attributes.add("SubfileType");
            attributes.add("SubSecTime");
            attributes.add("SubSecTimeDigitized");
            attributes.add("SubSecTimeOriginal");
            attributes.add("SubjectArea");
            attributes.add("SubjectDistance");
            attributes.add("SubjectDistanceRange");
            attributes.add("SubjectLocation");
            attributes.add("UserComment");
            attributes.add("WhiteBalance");
            attributes.add("GPSAltitude");
            attributes.add("GPSAltitudeRef");
            attributes.add("GPSAreaInformation");
            attributes.add("GPSDOP");
            attributes.add("GPSDateStamp");
            attributes.add("GPSDestBearing");
            attributes.add("GPSDestBearingRef");
            attributes.add("GPSDestDistance");
            attributes.add("GPSDestDistanceRef");
            attributes.add("GPSDestLatitude");
            attributes.add("GPSDestLatitudeRef");
            attributes.add("GPSDestLongitude");
            attributes.add("GPSDestLongitudeRef");
            attributes.add("GPSDifferential");
            attributes.add("GPSImgDirection");
            attributes.add("GPSImgDirectionRef");
            attributes.add("GPSLatitude");
            attributes.add("GPSLatitudeRef");
            attributes.add("GPSLongitude");
            attributes.add("GPSLongitudeRef");
            attributes.add("GPSMapDatum");
            attributes.add("GPSMeasureMode");
            attributes.add("GPSProcessingMethod");
            attributes.add("GPSSatellites");
            attributes.add("GPSSpeed");
            attributes.add("GPSSpeedRef");
            attributes.add("GPSStatus");
            attributes.add("GPSTimeStamp");
            attributes.add("GPSTrack");
            attributes.add("GPSTrackRef");
            attributes.add("GPSVersionID");
            attributes.add("InteroperabilityIndex");
            attributes.add("ThumbnailImageLength");
            attributes.add("ThumbnailImageWidth");
            attributes.add("DNGVersion");
            attributes.add("DefaultCropSize");
            attributes.add("ThumbnailImage");
            attributes.add("PreviewImageStart");
            attributes.add("PreviewImageLength");
            attributes.add("AspectFrame");
            attributes.add("SensorBottomBorder");
            attributes.add("SensorLeftBorder");
            attributes.add("SensorRightBorder");
            attributes.add("SensorTopBorder");
            attributes.add("ISO");
            attributes.add("JpgFromRaw");
            for(int i = 0; i < attributes.size(); i++ ) {
            	if(exifInfo.getAttribute(attributes.get(i).toString()) != null){
            		ei.setAttribute(attributes.get(i).toString(), exifInfo.getAttribute(attributes.get(i).toString()));
            	}
            }
            // Orientation was copied along with the other tags. For example, a source tagged
            // ROTATE_90 (value 6) would be turned a second time by viewers if the tag stayed,
            // since its pixels are already upright. Mirrored orientations keep their copied value.
            int srcOrientation = exifInfo.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
            if (srcOrientation == ExifInterface.ORIENTATION_ROTATE_90
                    || srcOrientation == ExifInterface.ORIENTATION_ROTATE_180
                    || srcOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            	// The pixels were already rotated upright by rotateBitmap
            	ei.setAttribute("Orientation", String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            }
            // Writes the edited tags into the saved file on disk.
            ei.saveAttributes();

        	
        	// Save the picture in the database
			// Let's save the image in database
			Media media = new Media();
			media.setId_observation(formId);
			// The row stores the absolute path of the private copy, which is what
			// refreshMediaAdapter later lists.
			media.setImage_url(newPath+"/"+newPhotoFile);
			media.setSent(false);
			media.setHidden(false);

			// And delete the source picture
			if (saveCopyInGallery){
				// Only camera shots reach this point. The file at the URI's path component is
				// removed, leaving the gallery copy and the private copy.
				String filePath = selectedPhoto.getPath();
				// Delete the captured picture
				File file = new File(filePath);
				file.delete();
			}
			
			try {
				Context context = this;
				// The row is inserted and the observation's rows are queried again, so mediaList
				// includes the new photo.
				DaoSession mDaoSession = DaoSessionHelper.openSession(context, true);
				AbstractDao<Media,Long> dao= mDaoSession.getMediaDao();
				dao.insert(media);
				QueryBuilder<Media> queryBuilder = dao.queryBuilder();
				queryBuilder.where(MediaDao.Properties.Id_observation.eq(formId));
				mediaList = queryBuilder.list();
			} catch (Exception e) {
				crashReporter.reportException(e);
				// A database failure returns false after reporting; the finally block still
				// releases the session.
				return false;
			} finally {
				DaoSessionHelper.release();
			}

			return true;
		} catch (Exception e) {
			// Any failure while reading, decoding, writing or tagging the image is reported and
			// makes the method return false.
			crashReporter.reportException(e);
		}
		return false;
	}

	/** 
	 * Generate bitmap in memory for a selected photo
	 */
	public final Bitmap decodeScaledBitmap(Uri selectedImage, int required_size) throws FileNotFoundException {
	    // Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
		Context context = getApplicationContext();
	    // A bounds-only decode fills outWidth and outHeight without allocating pixels. The URI is
	    // opened again for the real decode because this pass consumes the stream.
	    BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage), null, o);

	    // The new size we want to scale to
		int required_size_x = required_size;
		int required_size_y = required_size;

	    int width_tmp = o.outWidth, height_tmp = o.outHeight;
	    
	    // Adapt required size depending of orientation portrait or landscape
		AppLog.debug("Photo activity scale init size x("+width_tmp+") y("+height_tmp+")");
	    // The longer side gets required_size and the shorter side is scaled to match; for example,
	    // 4000x3000 with 3072 gives 3072x2304, and a portrait 3000x4000 gives 2304x3072.
	    if(width_tmp > height_tmp) {
	    	required_size_y = required_size_x*height_tmp/width_tmp;
	    } else {
	    	required_size_x = required_size_y*width_tmp/height_tmp;
	    }
	    //Find the correct scale value. It should be the power of 2
	    int scale = 1;
	    // The size is halved while both halves stay at or above the targets. For example,
	    // 8000x6000 against 3072x2304 halves once to 4000x3000 (scale 2), then stops because 2000
	    // < 3072.
	    while(true){
	        if(width_tmp /2 < required_size_x || height_tmp /2 < required_size_y){
	            break;
	        }
	        width_tmp /=2;
	        height_tmp /=2;
	        scale*=2;
	    }

	    // Step back one scale level
	    if (scale > 1){
	    	// Stepping back decodes at twice the found reduction; the 8000x6000 example drops back
	    	// to scale 1, and 16000x12000 (scale 4) is decoded at scale 2, i.e. 8000x6000.
	    	scale/=2;
	    }

	    // Decode with inSampleSize
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize = scale;
	    Bitmap bitmapImage;
	    bitmapImage = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage), null, o2);
		AppLog.debug("Photo activity path("+selectedImage.getPath()
					+") scale ("+scale
					+") required_size_x("+required_size_x+") required_size_y("+required_size_y+")"
					+" bitmapImage "+(bitmapImage==null?"is null":"is not null"));
		// The final resize always gives exactly required_size_x by required_size_y without
		// filtering, so smaller sources are enlarged; for example, 1000x800 becomes 3072x2457.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapImage, required_size_x, required_size_y, false);
		return scaledBitmap;
	}

}
