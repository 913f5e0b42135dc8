package com.calreren.driverphase2.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Attachment;
import com.calreren.driverphase2.models.AttachmentSingleResponse;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.UploadFile;
import com.calreren.driverphase2.utils.ImageHelper;
import com.calreren.driverphase2.utils.TripHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Activity allows user to add a new image attachment to a job
 */
public class AddAttachmentActivity extends BaseActionBarActivity {

	/**
	 * Request codes double as the "action" extra values read in onCreate, so each one both picks
	 * the source and matches the result.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;

	/**
	 * Created on the main thread during construction, so posted work runs on the UI thread after
	 * the current callback returns.
	 */
	private final Handler handler = new Handler();
	private File tempFile;
	private TripSummary trip;

	private TextView jobIdView;
	private TextView passengerNameView;
	private TextView jobTimeView;
	private ImageView filePreview;
	private EditText filenameInput;
	private Button uploadButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_attachment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		jobIdView = findViewById(R.id.job_id);
		passengerNameView = findViewById(R.id.passenger_name);
		jobTimeView = findViewById(R.id.job_time);

		findViewById(R.id.update_btn).setVisibility(View.GONE);
		filePreview = findViewById(R.id.file_preview);
		filenameInput = findViewById(R.id.filename_input);
		uploadButton = findViewById(R.id.upload_btn);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadAttachment();
			}
		});

		// initialize temporary file
		initTempFile();

		// Read before showTripHeader, which fills the header only when a trip was passed.
		trip = (TripSummary) getIntent().getSerializableExtra("trip");

		showTripHeader();

		// The activity goes straight into the camera or gallery; any other value leaves it on the
		// empty form. A recreated activity does not open them again: their result still comes.
		int action = savedInstanceState == null ? getIntent().getIntExtra("action", 0) : 0;
		if (action == REQUEST_CODE_TAKE_PICTURE) {
			pickImageFromCamera();
		} else if (action == REQUEST_CODE_GALLERY) {
			pickImageFromGallery();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			confirmCancelUpload();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Consumes the back key so that only the confirm dialog can close the screen.
			confirmCancelUpload();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onDestroy() {
		// Once finishing, deletes the temporary image and clears the field, so uploadAttachment
		// does nothing after this. A recreated activity keeps the image it uses.
		if (isFinishing()) {
			deleteTempImg();
		}
		super.onDestroy();
	}

	/**
	 * Display prompt asking the user to confirm cancelling the image upload
	 */
	private void confirmCancelUpload() {
		showConfirmDialog(null, getString(R.string.cancel_img_upload),
				getString(R.string.yes), getString(R.string.no), true,
				new ConfirmDialogListener() {
					@Override
					public void onConfirmed() {
						setResult(RESULT_CANCELED);
						finish();
					}

					@Override
					public void onCanceled() {

					}
				}, "CONFIRM_CANCEL_IMG");
	}

	/**
	 * Fills the job number, passenger name and time header from the trip; does nothing without
	 * one.
	 */
	private void showTripHeader() {
		if (trip == null) {
			return;
		}
		jobIdView.setText("#" + trip.TripConfNumber);
		passengerNameView.setText(TripHelper.getPassengerName(this, trip));
		jobTimeView.setText(TripHelper.getTripDateTime(this, trip));
		TripHelper.setTripTextColor(this, trip, jobTimeView);
	}

	/**
	 * Pick image from phone's camera
	 */
	public void pickImageFromCamera() {
		try {
			// The authority string must match the FileProvider declared for this app, or
			// getUriForFile throws.
			Uri tempFileUri = FileProvider.getUriForFile(this,
					"com.calreren.driverphase2.provider", tempFile);
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full-size photo into tempFile instead of returning it in the
			// result intent.
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					tempFileUri);
			cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			cameraIntent.putExtra("return-data", true);
			startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException anfe) {
			Timber.e(anfe);
			showToastMessage("No camera app found?");
			cancelAndFinish();
		}
	}

	private void cancelAndFinish() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Pick image from the phone's gallery
	 */
	public void pickImageFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// check resultCode to validate successfull requests only
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_TAKE_PICTURE:
				processTempImage();
				break;
			case REQUEST_CODE_GALLERY:
				try {
					// The picked image is copied into tempFile first, so both sources end up in
					// the same processing step. A read or write failure leaves the preview empty
					// and says so.
					saveGalleryImage(returnedIntent);
					processTempImage();
				} catch (Exception e) {
					// could not read/write to the files disk for some reason
					showErrorMessage(getString(R.string.common_error));
				}
				break;
			}
		} else {
			cancelAndFinish();
		}
	}

	/**
	 * Overwrites tempFile with the picked content; the selected URI is read through the content
	 * resolver.
	 */
	private void saveGalleryImage(Intent returnedIntent) throws IOException {
		// get the image data and save it to our filesystem
		InputStream inputStream = getContentResolver().openInputStream(
				returnedIntent.getData());
		FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
		copyStream(inputStream, fileOutputStream);
		fileOutputStream.close();
		inputStream.close();
	}

	private void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			// Writes only the bytes read, so a short last chunk is not padded. Example: a
			// 2500-byte image gives writes of 1024, 1024 and 452.
			output.write(buffer, 0, bytesRead);
		}
	}

	private void processTempImage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Caps both decode and display width. tempFile is then rewritten as an 80-quality
				// JPEG of the scaled bitmap, so the uploaded file is this smaller copy.
				final int maxDisplayImageWidth = 840;
				Bitmap scaledImg = null;
				Bitmap originalImg = null;
				try {
					originalImg = ImageHelper.decodeFile(tempFile,
							maxDisplayImageWidth);
					if (originalImg != null) {
						scaledImg = ImageHelper.scaleDown(originalImg,
								maxDisplayImageWidth, true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					if (scaledImg != null) {
						FileOutputStream fos = new FileOutputStream(tempFile);
						scaledImg.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						fos.flush();
						fos.close();

						// The preview is set only after the scaled file is written; if decoding or
						// writing fails, it stays empty.
						filePreview.setImageBitmap(scaledImg);
						return;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (originalImg != null) {
						// The original is always recycled here; the scaled bitmap is kept because
						// the preview still draws it.
						originalImg.recycle();
					}
				}
			}
		});
	}

	private void uploadAttachment() {
		// A description is required before upload and is sent as the file's name.
		if (TextUtils.isEmpty(filenameInput.getText().toString())) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.description_error), Toast.LENGTH_SHORT)
					.show();
		} else if (tempFile != null) {
			showLoadingDialog();
			new UploadFile(Attachment.TYPE_ATTACHMENT, trip.IdTrip, filenameInput.getText()
					.toString(), trip.IdTrip, tempFile).execute();
		}
	}

	@Subscribe
	public void on(NetworkEvents.UploadFileSuccess event) {
		dismissLoadingDialog();
		AttachmentSingleResponse responseContent = event.content;

		Intent result = new Intent();
		Bundle bundle = new Bundle();
		// Returns the uploaded attachment to the caller under "attachment".
		bundle.putSerializable("attachment", responseContent.Attachment_2);
		result.putExtras(bundle);

		setResult(RESULT_OK, result);
		finish();
	}

	@Subscribe
	public void on(NetworkEvents.UploadFileFailure event) {
		// On failure the screen stays open, so the user can retry with the same file.
		dismissLoadingDialog();
		UploadFile.FailureResponse responseContent = event.content;
		showErrorMessage(responseContent.error);
	}

	/**
	 * Initialize temporary file that is used as a place to store camera photos
	 * temporarily
	 */
	private void initTempFile() {
		// Fixed directory and name under internal storage, so each new capture or pick overwrites
		// the previous temp image; mkdirs is harmless when the directory already exists.
		tempFile = new File(getFilesDir(), "attachments");
		tempFile.mkdirs();
		tempFile = new File(tempFile, "temp_photo.jpg");
	}

	protected void deleteTempImg() {
		try {
			if (tempFile != null) {
				tempFile.delete();
				tempFile = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void trackScreenView() {
		if (mTracker != null) {
			mTracker.setScreenName("Add Attachment");
		}
		super.trackScreenView();
	}
}
