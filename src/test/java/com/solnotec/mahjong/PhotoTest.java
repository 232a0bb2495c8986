/*
 * Drives Photo's three entry points (take avatar, select avatar, take image) through the
 * picture-selector library, its crop screens and the permission flow under Robolectric. Each test
 * starts a Mahjong activity, sets callback id 9 and zeroes the picker's static
 * DoubleUtils.lastClickTime. next() and idle() move the shadow clock one second before starting or
 * idling, so back-to-back opens are not seen as a double tap. A successful pick answers the script
 * with "9:" plus a JSON object and then "9:released", while a cancel or denial answers nothing.
 */
package com.solnotec.mahjong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.utils.DoubleUtils;
import com.ruby.rummy.R;
import com.yalantis.ucrop.UCropActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Started activities are read from the application's shadow, because Photo and the picker
     * start them from different activities.
     */
    Application app;

    @Before
    public void start() throws Exception {
        AppStart.start();
        Cocos2dxLuaJavaBridge.calls.clear();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Mahjong.class).setup();
        Photo.setCallbackId(9);
        // lastClickTime is static, so a time left by an earlier test could otherwise block the
        // first open.
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
    }

    // The picker takes two opens within 600 ms of its clock (kept across tests) for a double tap.
    static void idle() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ShadowLooper.idleMainLooper();
    }

    <T extends Activity> T next(Class<T> type) {
        // Takes the next intent started anywhere in the app and checks its class. It then builds
        // that activity from the intent and idles, returning the running activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    void assertPicker(Class<?> type) {
        assertEquals(type.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Photo must have installed a crop engine in the picker's config before it opened the
        // picker.
        assertNotNull(SelectorProviders.getInstance().getSelectorConfig().cropFileEngine);
    }

    @Test
    public void takeAvatarCropsTheShotForTheScript() throws Exception {
        // Both permissions are granted up front, so no permission request interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the camera intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Photo.showTakeAvatar(300, 200);
        Photo photo = next(Photo.class);
        assertEquals("takeAvatar", photo.getIntent().getStringExtra("where"));
        Activity picker = next(PictureSelectorTransparentActivity.class);
        Intent shot = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A 400×300 JPEG is served at the capture's EXTRA_OUTPUT URI, as if the camera had written
        // it there.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(picker).receiveResult(shot, Activity.RESULT_OK, null);
        // Polls for up to about 10 s (500 passes of 20 ms) until the next started intent names a
        // component, which is the crop screen.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity().getComponent() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        Intent crop = shadowOf(app).getNextStartedActivity();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // Cropping runs asynchronously, so the button with id android.R.id.button1 is clicked
        // again on each pass until the cropper finishes.
        for (int i = 0; i < 500 && !cropper.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            cropper.findViewById(android.R.id.button1).performClick();
        }
        ShadowActivity cropped = shadowOf(cropper);
        assertEquals(Activity.RESULT_OK, cropped.getResultCode());
        // The crop result goes back to the picker, which then returns the file to Photo.
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, cropped.getResultIntent());
        idle();
        assertTrue(photo.isFinishing());
        // The answer comes first and the release second. substring(2) strips the "9:" prefix
        // before the JSON is parsed.
        assertEquals(Cocos2dxLuaJavaBridge.calls.toString(), "9:released", Cocos2dxLuaJavaBridge.calls.get(1));
        JSONObject answer = new JSONObject(Cocos2dxLuaJavaBridge.calls.get(0).substring(2));
        assertEquals("takeAvatar", answer.getString("where"));
        assertTrue(answer.getBoolean("success"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(answer.getString("filepath"), size);
        // The requested 300×200 gives an aspect ratio of 1.5, and the saved file must keep it even
        // though the shot was 400×300.
        assertEquals(1.5, (double) size.outWidth / size.outHeight, 0.01);
    }

    @Test
    public void selectAvatarOpensGalleryAndTakeImageOffersBoth() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // Select avatar opens the gallery picker straight away.
        Photo.showSelectAvatar(200, 200);
        next(Photo.class);
        assertPicker(PictureSelectorSupporterActivity.class);
        // Take image opens Photo as a chooser, and its buttons lead to the gallery or the camera.
        Photo.showTakeImage(400, 300);
        Photo chooser = next(Photo.class);
        chooser.findViewById(R.id.btn_pick_photo).performClick();
        idle();
        assertPicker(PictureSelectorSupporterActivity.class);
        chooser.findViewById(R.id.btn_take_photo).performClick();
        idle();
        assertPicker(PictureSelectorTransparentActivity.class);
        chooser.findViewById(R.id.btn_cancel).performClick();
        assertTrue(chooser.isFinishing());
        // Cancelling the chooser finishes it without answering the script.
        assertTrue(Cocos2dxLuaJavaBridge.calls.isEmpty());
    }

    // A plain denial finishes; denied for good, the rationale's cancel finishes too, and Settings,
    // once granted there, opens the picker. None answers the script.
    @Test
    public void denialPaths() {
        // i is 0 for a plain denial where the rationale is shown. When i is 1 or 2 the rationale
        // flag is false, meaning denied for good: 1 takes the dialog's cancel and 2 takes
        // Settings.
        for (int i = 0; i < 3; i++) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, i == 0);
            Photo.showSelectAvatar(200, 200);
            Photo photo = next(Photo.class);
            ShadowActivity.PermissionsRequest asked = shadowOf(photo).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, asked.requestedPermissions);
            // The denial is delivered by hand with the request code Photo used.
            photo.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            idle();
            AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
            if (i == 0) {
                assertNull(rationale);
                assertTrue(photo.isFinishing());
                continue;
            }
            assertEquals(photo.getString(R.string.rationale_photo), shadowOf(rationale).getMessage());
            if (i == 1) {
                rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                idle();
                assertTrue(photo.isFinishing());
            } else {
                rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                // Settings is opened for result. Granting the permission and returning even a
                // cancelled result must lead on to the picker.
                Intent settings = shadowOf(photo).getNextStartedActivityForResult().intent;
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
                shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
                shadowOf(photo).receiveResult(settings, Activity.RESULT_CANCELED, null);
                idle();
                assertPicker(PictureSelectorSupporterActivity.class);
            }
        }
        // The list is printed as the failure message if any answer was recorded.
        assertTrue(Cocos2dxLuaJavaBridge.calls.toString(), Cocos2dxLuaJavaBridge.calls.isEmpty());
    }
}
