/*
 * Shows one attachment image full screen with pinch zoom, loaded through Picasso from the
 * Attachment passed as the "attachment" extra. onCreate wires a single-tap toggle for the toolbar
 * and hides the content. loadAttachment then sets the title, fetches the bitmap into a target held
 * in a field, and reveals the content on success or failure. showToolbar and hideToolbar slide the
 * toolbar by translation, and the tap handler reads its Y position to tell which state it is in.
 */
package com.calreren.driverphase2.ui.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Attachment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class AttachmentActivity extends BaseActionBarActivity {

	private ImageViewTouch imageView;
	private Toolbar toolbar;
	private Attachment attachment;
	private Target imageTarget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachment);

		toolbar = (Toolbar) findViewById(R.id.ab_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		imageView = (ImageViewTouch) findViewById(R.id.attachment_image);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
		imageView
				.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
					@Override
					public void onSingleTapConfirmed() {
						// hideToolbar moves the toolbar up by its own bottom edge, so a negative Y
						// means it is hidden; for a toolbar whose bottom is 56 px, Y becomes -56,
						// and the next tap brings it back to 0.
						if (toolbar.getY() < 0) {
							showToolbar();
						} else {
							hideToolbar();
						}
					}
				});

		// Content stays hidden until the image bitmap arrives or fails to load.
		showContent(false, false);

		attachment = (Attachment) getIntent().getSerializableExtra(
				"attachment");
		// Without the extra nothing loads, and the content stays hidden.
		if (attachment != null) {
			loadAttachment(attachment);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadAttachment(final Attachment attachment) {

		// Signature-of-terms attachments get a fixed title, matched case-insensitively; other
		// attachments use their description, or the formatted file-name string with their Id when
		// the description is empty.
		if (Attachment.TYPE_SIGNATURE_TERMS.equalsIgnoreCase(attachment.Category)) {
			getSupportActionBar()
					.setTitle(getString(R.string.signature_of_terms));
		} else {
			getSupportActionBar().setTitle(
					!TextUtils.isEmpty(attachment.Description) ? attachment.Description
							: String.format(
									getString(R.string.attached_file_name),
									String.valueOf(attachment.Id)));
		}

		String url = attachment.Url;
		// When the configured service URL points at the qa5 host, the production host in the
		// attachment URL is swapped for the qa5 one, so the image comes from the same server.
		if (Const.SERVICE_URL.contains("https://qa5-manage.fleetco.example")) {
			url = url.replace("https://manage.fleetco.example",
					"https://qa5-manage.fleetco.example");
		}

		// Held in a field: Picasso keeps its targets only weakly, and a collected one is never called.
		Picasso.get().load(url).into(imageTarget = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				if (bitmap != null) {
					// No base matrix, default minimum zoom, and up to 8x maximum zoom.
					imageView.setImageBitmap(bitmap, null, ImageViewTouchBase.ZOOM_INVALID, 8);
				}
				// Content is revealed even for a null bitmap, leaving the view empty rather than
				// hidden.
				showContent(true);
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				// A failed load still reveals the screen, then reports the common error.
				showContent(true);
				showErrorMessage(getString(R.string.common_error));
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {}
		});
	}

	public void showToolbar() {
		if (toolbar != null) {
			toolbar.animate().translationY(0)
					.setInterpolator(new DecelerateInterpolator()).start();
		}
	}

	public void hideToolbar() {
		if (toolbar != null) {
			toolbar.animate().translationY(-toolbar.getBottom())
					.setInterpolator(new AccelerateInterpolator()).start();
		}
	}

	@Override
	public void trackScreenView() {
		if (mTracker != null) {
			mTracker.setScreenName("View Attachment");
		}
		super.trackScreenView();
	}
}
