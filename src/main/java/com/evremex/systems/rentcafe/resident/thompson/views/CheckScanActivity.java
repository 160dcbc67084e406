package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.ByteArrayOutputStream;

/**
 * Takes the two photos of a check with the camera, the front and then the back. Each photo is
 * stored base64-encoded as JPEG in CheckImageSingleton, and the activity then returns RESULT_OK
 * (with an empty Intent, since the caller reads the images from the singleton). Leaving the camera
 * without a photo returns RESULT_CANCELED.
 */
public class CheckScanActivity extends Activity {

	private static final int REQUEST_FRONT = 1;
	private static final int REQUEST_BACK = 2;
	private static final String STATE_FRONT_IMAGE = "state_front_image";
	private static final String STATE_WAITING = "state_waiting";

	private String mFrontImage;
	private boolean mWaitingForCamera = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mFrontImage = savedInstanceState.getString(STATE_FRONT_IMAGE);
			mWaitingForCamera = savedInstanceState.getBoolean(STATE_WAITING);
		}

		if (!mWaitingForCamera) {
			takePhoto(mFrontImage == null ? REQUEST_FRONT : REQUEST_BACK);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_FRONT_IMAGE, mFrontImage);
		outState.putBoolean(STATE_WAITING, mWaitingForCamera);
	}

	private void takePhoto(int requestCode) {
		Toast.makeText(this, requestCode == REQUEST_FRONT ? R.string.checkscan_front_check_image : R.string.checkscan_back_check_image, Toast.LENGTH_SHORT).show();
		try {
			mWaitingForCamera = true;
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
		} catch (ActivityNotFoundException e) {
			Common.logException(e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mWaitingForCamera = false;

		String image = resultCode == RESULT_OK ? encode(data) : null;
		if (image == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		if (requestCode == REQUEST_FRONT) {
			mFrontImage = image;
			takePhoto(REQUEST_BACK);
		} else if (requestCode == REQUEST_BACK) {
			CheckImageSingleton singleton = CheckImageSingleton.getInstance();
			singleton.setFrontImage(mFrontImage);
			singleton.setBackImage(image);
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	/**
	 * The camera hands back its photo as a Bitmap in the "data" extra; it is sent on as base64 JPEG.
	 */
	private static String encode(Intent data) {
		if (data == null || data.getExtras() == null || !(data.getExtras().get("data") instanceof Bitmap)) {
			return null;
		}
		Bitmap photo = (Bitmap) data.getExtras().get("data");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
