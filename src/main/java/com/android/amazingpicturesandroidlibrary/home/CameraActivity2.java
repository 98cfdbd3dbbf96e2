/*
 * The photo flow for one border runs in three hops. onCreate opens camera mCameraId, stacks the
 * preview, the border image for the chosen orientation and the buttons in one frame, and registers
 * for the FINISH_COMBINED_IMAGES broadcast. A capture reaches onPictureTaken, which saves the JPEG
 * bytes under a new GUID and hands the paths and the preview geometry to CombineImageService. When
 * the merge reports success, the receiver builds an FTPRequestObject with the account encrypted by
 * CVEncrypt, writes the pending-upload record and starts UploadImageService with the same object.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.service.CombineImageService;
import com.android.amazingpicturesandroidlibrary.service.UploadImageService;
import com.android.amazingpicturesandroidlibrary.utils.FileUtilities;
import com.android.amazingpicturesandroidlibrary.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera screen: the preview with the chosen border over it. A photo is merged with the border
 * by CombineImageService; a merged photo gets its pending-upload record and is uploaded by
 * UploadImageService.
 */
public class CameraActivity2 extends AppCompatActivity implements Camera.PictureCallback {
    private static final String TAG = "CameraActivity2";
    public static final String EXTRA_OVERLAY = "com.android.amazingpicturesandroidlibrary.Home.extra.OVERLAY";
    public static final String EXTRA_ORIENTATION = "com.android.amazingpicturesandroidlibrary.Home.extra.ORIENTATION";
    private static final String ACTION_FINISH_COMBINED_IMAGES = "com.android.amazingpicturesandroidlibrary.Service.action.FINISH_COMBINED_IMAGES";
    /**
     * Prefix of the extra keys exchanged with the services; each key is this prefix plus a suffix
     * such as BORDER_URL or COMBINED_RESULT.
     */
    private static final String SERVICE_EXTRA = "com.android.amazingpicturesandroidlibrary.Service.extra.";

    private MobileOverlay mOverlay;
    private Orientation mOrientation;
    private CVPreview mPreview;
    /**
     * Index of the open camera. It starts at 0 and the switch button advances it.
     */
    private int mCameraId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOverlay = getIntent().getParcelableExtra(EXTRA_OVERLAY);
        // valueOf needs the exact enum name that BordersActivity passes through name(). A missing
        // or different extra throws, and the screen does not open.
        mOrientation = Orientation.valueOf(getIntent().getStringExtra(EXTRA_ORIENTATION));

        mPreview = new CVPreview(this, this, Camera.open(mCameraId), mCameraId);
        ImageView border = new ImageView(this);
        // A FrameLayout child added without params fills the frame, so preview and border cover
        // the same area, and FIT_XY stretches the border over all of it.
        border.setScaleType(ImageView.ScaleType.FIT_XY);
        border.setImageBitmap(BitmapFactory.decodeFile(getBorderPath()));

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(newButton(R.string.take_photo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The JPEG arrives in this activity's onPictureTaken. The preview stops after the
                // capture until onPictureTaken restarts it.
                mPreview.mCamera.takePicture(null, null, CameraActivity2.this);
            }
        }));
        buttons.addView(newButton(R.string.switch_camera, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current camera is stopped through the preview before the next one is opened.
                mPreview.stopJustCamera();
                // Cycles through the device's cameras: with 2 cameras the id goes 0, 1, 0.
                mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
                mPreview.SwitchCamera(Camera.open(mCameraId), mCameraId);
            }
        }));

        FrameLayout frame = new FrameLayout(this);
        frame.addView(mPreview);
        // The order of adding sets the stacking: the border is drawn over the preview, and the
        // buttons over both, anchored at the bottom centre.
        frame.addView(border);
        frame.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(frame);

        registerReceiver(mCombinedReceiver, new IntentFilter(ACTION_FINISH_COMBINED_IMAGES));
    }

    private Button newButton(int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Landscape uses the cached H image and portrait uses the V image. The same path is shown on
     * screen and sent to the merge.
     */
    private String getBorderPath() {
        return mOrientation == Orientation.HORIZONTAL ? mOverlay.getHCacheLocation() : mOverlay.getVCacheLocation();
    }

    /**
     * The capture: the photo is written beside the pending uploads, then merged with the border.
     * CAMERA_X/Y/W/H give the preview's place in the screen, CONTROL_W/H its size.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The capture and its merge share one GUID name in the internal storage directory:
        // NAME-camera.jpg holds the raw photo and NAME.jpg is where the merge goes.
        File dir = FileUtilities.getInternalStorageDire(this);
        String name = Utils.getGUID();
        File photo = new File(dir, name + "-camera.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(data);
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            // Without a saved photo there is nothing to merge, so this capture ends here and the
            // preview is not restarted on this path.
            return;
        }
        Intent combine = new Intent(this, CombineImageService.class);
        combine.putExtra(SERVICE_EXTRA + "BORDER_URL", getBorderPath());
        combine.putExtra(SERVICE_EXTRA + "CAMERA_URL", photo.getAbsolutePath());
        combine.putExtra(SERVICE_EXTRA + "COMBINED_URL", new File(dir, name + ".jpg").getAbsolutePath());
        combine.putExtra(SERVICE_EXTRA + "ORIENTATION", mOrientation.name());
        // Both CONTROL_W/H and CAMERA_W/H carry the preview's size. getLeft and getTop give its
        // offset inside the parent frame.
        combine.putExtra("CONTROL_W", mPreview.getWidth());
        combine.putExtra("CONTROL_H", mPreview.getHeight());
        combine.putExtra("CAMERA_X", mPreview.getLeft());
        combine.putExtra("CAMERA_Y", mPreview.getTop());
        combine.putExtra("CAMERA_W", mPreview.getWidth());
        combine.putExtra("CAMERA_H", mPreview.getHeight());
        startService(combine);
        // Restarts the preview that takePicture stopped, so the next photo can be taken while the
        // merge runs.
        camera.startPreview();
    }

    private final BroadcastReceiver mCombinedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result without the success flag ends here, and no upload record is written.
            if (!intent.getBooleanExtra(SERVICE_EXTRA + "COMBINED_RESULT", false)) {
                return;
            }
            String mergedUrl = intent.getStringExtra(SERVICE_EXTRA + "COMBINED_URL");
            String cameraUrl = intent.getStringExtra(SERVICE_EXTRA + "CAMERA_URL");
            AmazingPictureSettings settings = new AmazingPictureSettings(context);
            // The token, email and password are read from settings each time a result arrives.
            // CVEncrypt draws a random IV per call, so the same email encrypts to different text
            // on each upload.
            CVEncrypt encrypt = new CVEncrypt(settings.getAuthToken());
            // Each file name is the last path segment of the URL the service sent back, for
            // example NAME.jpg and NAME-camera.jpg. The border id comes from the overlay this
            // screen was opened with.
            FTPRequestObject request = new FTPRequestObject(new File(mergedUrl).getName(), mergedUrl,
                    new File(cameraUrl).getName(), cameraUrl, mOverlay.getId(),
                    encrypt.encryptAsBase64(settings.getUCVEmail().getBytes()),
                    encrypt.encryptAsBase64(settings.getUCVPassword().getBytes()));
            UploadImageService.WriteOutXMLFTPFile(request, false);

            Intent upload = new Intent(context, UploadImageService.class);
            upload.putExtra(SERVICE_EXTRA + "FTP_REQUEST_OBJECT", request);
            startService(upload);
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // The camera is given back and the screen closes as soon as it is left.
        mPreview.stopCamera();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate. Because onStop calls finish, this runs soon after
        // the screen is left.
        unregisterReceiver(mCombinedReceiver);
        super.onDestroy();
    }
}
