/*
 * Checks CVPreview's camera handling on CameraActivity2, which is opened with a border overlay of
 * id 7 and vertical orientation. Before each test, two shadow cameras are registered so that the
 * preview opens the back one. The tests then check the display orientation for each facing on a
 * rotated display, switching to the other camera, and release of the camera when the screen is
 * left.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.content.Intent;
import android.hardware.Camera;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivity2Test {
    /**
     * The controller is kept so that a test can drive the later lifecycle steps, pause and stop,
     * on the same activity.
     */
    private ActivityController<CameraActivity2> controller;
    private CameraActivity2 activity;
    private CVPreview preview;

    @Before
    public void openCameraScreen() throws Exception {
        // The device: a back camera mounted at 90 degrees and a front one at 90.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        Intent intent = new Intent()
                .putExtra(CameraActivity2.EXTRA_OVERLAY, new MobileOverlay(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader("<Overlay><Id>7</Id></Overlay>"))).getDocumentElement()))
                .putExtra(CameraActivity2.EXTRA_ORIENTATION, Orientation.VERTICAL.name());
        controller = Robolectric.buildActivity(CameraActivity2.class, intent).setup();
        activity = controller.get();
        // The preview is reached as the first child of the first child of the content root, so the
        // test depends on that layout order.
        preview = (CVPreview) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void theDisplayOrientationCompensatesTheRotationForEachFacing() {
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Camera camera = preview.mCamera;
        // Display rotation is 90 and each sensor is mounted at 90, so the back camera expects (90
        // - 90 + 360) % 360 = 0, and the front camera expects (90 + 90) % 360 = 180, mirrored as
        // (360 - 180) % 360 = 180.
        preview.setCameraDisplayOrientation(activity, 0, camera);
        assertEquals(0, shadowOf(camera).getDisplayOrientation());
        preview.setCameraDisplayOrientation(activity, 1, camera);
        assertEquals(180, shadowOf(camera).getDisplayOrientation());
    }

    @Test
    public void switchingReleasesTheCameraAndSetsUpTheOtherOneAndLeavingStopsIt() {
        Camera back = preview.mCamera;
        // The switch button is the second child of the third child of the preview's parent, and
        // its label is checked first so that a reordered layout fails here rather than clicking
        // some other button.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) preview.getParent()).getChildAt(2);
        Button switchCamera = (Button) buttons.getChildAt(1);
        assertEquals(activity.getString(R.string.switch_camera), switchCamera.getText().toString());

        switchCamera.performClick();
        Camera front = preview.mCamera;
        assertTrue(shadowOf(back).isReleased());
        assertNotSame(back, front);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isPreviewing());
        // The display is still at rotation 0 here, so the front camera gets (90 + 0) % 360 = 90,
        // which is mirrored to (360 - 90) % 360 = 270.
        assertEquals(270, shadowOf(front).getDisplayOrientation());

        // Pausing and stopping must release the open camera, clear mCamera and finish the
        // activity.
        controller.pause().stop();
        assertTrue(shadowOf(front).isReleased());
        assertNull(preview.mCamera);
        assertTrue(activity.isFinishing());
    }
}
