package com.ixranix.android.atraf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Photo screens laid over the activity. create(context, 0) is the front camera's capture screen:
 * the listener gets the JPEG bytes (byte[]) and the device orientation in degrees (0 upright).
 * create(context, 1) adds the device's album, whose pick comes back through
 * AtrafMain.onActivityResult(1, ...) as showImagePreview: its confirm hands the listener the
 * picture's Uri and 0, and closes the preview and the album.
 */
public class AtrafPhotoManager extends FrameLayout {

	public interface Listener {
		void onManagerDone(Object obj, int orientation);
	}

	Listener listener;
	Camera camera;
	OrientationEventListener orientationListener;
	int orientation = 0;

	public AtrafPhotoManager(Context context) {
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.BLACK);
		// Takes the touches, so the screens below can't be tapped.
		setClickable(true);
	}

	public void setOnManagerDone(Listener listener) {
		this.listener = listener;
	}

	public static AtrafPhotoManager create(Context context, int type) {

		if (type == 1) {
			// The album hands its pick to AtrafMain.onActivityResult(1, ...).
			((Activity) context).addContentView(AtrafPhotoAlbum.create(context), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return null;
		}

		final AtrafPhotoManager manager = new AtrafPhotoManager(context);

		// The front camera: the pictures are selfies.
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				cameraId = i;
		}
		manager.camera = Camera.open(cameraId);
		manager.camera.setDisplayOrientation(90);

		SurfaceView preview = new SurfaceView(context);
		preview.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					manager.camera.setPreviewDisplay(holder);
					manager.camera.startPreview();
				} catch (Exception e) {
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		manager.addView(preview);

		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, context.getResources().getDisplayMetrics());
		ImageView captureButton = new ImageView(context);
		captureButton.setLayoutParams(new LayoutParams(h, h, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		captureButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		captureButton.setImageResource(R.drawable.selfie);
		captureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				manager.camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						((ViewGroup) manager.getParent()).removeView(manager);
						manager.listener.onManagerDone(data, manager.orientation);
					}
				});
			}
		});
		manager.addView(captureButton);

		// The device orientation at the capture tells the uploader how to turn the picture.
		manager.orientationListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation != ORIENTATION_UNKNOWN)
					manager.orientation = orientation;
			}
		};

		return manager;
	}

	public static AtrafPhotoManager showImagePreview(Activity activity, final Uri uri) {

		final AtrafPhotoManager manager = new AtrafPhotoManager(activity);

		ImageView picture = new ImageView(activity);
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		picture.setImageURI(uri);
		// Turned by its media store orientation, as the album's cells are.
		try {
			Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			cursor.moveToFirst();
			picture.setRotation(cursor.getInt(0));
			cursor.close();
		} catch (Exception e) {
		}
		manager.addView(picture);

		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
		FrameLayout topBar = new FrameLayout(activity);
		topBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, h, Gravity.TOP));
		topBar.setBackgroundColor(Color.parseColor("#ff333333"));

		// Back leaves the preview for the album.
		ImageView backButton = new ImageView(activity);
		backButton.setLayoutParams(new LayoutParams(h, h, Gravity.LEFT));
		backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		AtrafMain.setBackButtonImage(activity, backButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup) manager.getParent()).removeView(manager);
			}
		});
		topBar.addView(backButton);

		TextView confirmButton = new TextView(activity);
		confirmButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, h, Gravity.RIGHT));
		confirmButton.setGravity(Gravity.CENTER_VERTICAL);
		confirmButton.setPadding(h / 4, 0, h / 4, 0);
		confirmButton.setTextColor(Color.WHITE);
		confirmButton.setTypeface(AtrafMain.tfAlmoniBlack);
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, 11);
		confirmButton.setText(((AtrafMain) activity).atst.get("general:upload"));
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preview goes away with the album below it.
				ViewGroup vp = (ViewGroup) manager.getParent();
				vp.removeView(manager);
				for (int i = vp.getChildCount() - 1; i >= 0; i--)
					if (vp.getChildAt(i).getClass() == AtrafPhotoAlbum.class)
						vp.removeViewAt(i);
				manager.listener.onManagerDone(uri, 0);
			}
		});
		topBar.addView(confirmButton);

		manager.addView(topBar);

		return manager;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (orientationListener != null)
			orientationListener.enable();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Leaving the capture screen (taken or back) frees the camera.
		super.onDetachedFromWindow();
		if (orientationListener != null)
			orientationListener.disable();
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
}
