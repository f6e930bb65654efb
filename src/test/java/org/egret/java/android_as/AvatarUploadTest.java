/*
 * Tests the uploadUserAvatar JS API under Robolectric. Each test plays the JS call, picks an item
 * in the dialog, and feeds back the camera, album or crop result through ShadowActivity. Then it
 * checks the uploadUserAvatarCB answers logged by the engine and the files written. choose, photo
 * and assertUploaded follow that order. assertUploaded compares the saved avatar with the uploaded
 * copy under java.io.tmpdir.
 */
package org.egret.java.android_as;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AvatarUploadTest {

    /**
     * Plays the device's media store, which has indexed every picture file: Robolectric's own
     * refuses the legacy _data column that this app (target SDK 28) may use.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers only the _ID column, reading the first selection argument as a file path. It
            // returns row id 7 when that file exists and no rows otherwise. The 7 matches the
            // content URI used in the album test.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            if (new File(args[0]).isFile()) {
                cursor.addRow(new Object[]{7});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Chooses the dialog's item and returns the activity request it starts. */
    private static ShadowActivity.IntentForResult choose(android_as activity, int item) throws Exception {
        // The call carries a user_id, without which no dialog appears (see the last test). Index 2
        // comes back in each answer.
        Game.js("uploadUserAvatar", "{\"data\":{\"user_id\":\"u1\",\"index\":2}}");
        // Item 0 leads to the camera and item 1 to the album, as the tests below show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Intent photo(int width, int height) {
        // Builds a result whose data extra holds a blank bitmap of the given size.
        return new Intent().putExtra("data", Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /** Checks the two answers and the stored copy; returns the avatar file. */
    private static File assertUploaded(android_as activity) throws Exception {
        List<JSONObject> answers = Game.received("uploadUserAvatarCB");
        // There are two answers in order. The first, with err_code 1, comes before the upload
        // result; the second has err_code 0 and the save_key.
        assertEquals(2, answers.size());
        assertEquals("{\"err_code\":1,\"index\":2}", answers.get(0).toString());
        JSONObject done = answers.get(1);
        assertEquals(0, done.getInt("err_code"));
        assertEquals(2, done.getInt("index"));
        String saveKey = done.getString("save_key");
        // save_key is /avatar/ plus 32 lowercase hex digits and .png. It is used as a relative
        // path under both the app's files directory and the upload folder.
        assertTrue(saveKey, saveKey.matches("/avatar/[0-9a-f]{32}\\.png"));
        File avatar = new File(activity.getFilesDir(), saveKey);
        File stored = new File(System.getProperty("java.io.tmpdir"), "upyun/YOUR_UPYUN_BUCKET" + saveKey);
        // The locally saved avatar must match the uploaded copy byte for byte.
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), Files.readAllBytes(stored.toPath()));
        return avatar;
    }

    @Test
    public void cameraPhotoIsCroppedSavedAndUploaded() throws Exception {
        android_as activity = Game.start();
        ShadowActivity.IntentForResult camera = choose(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(103, camera.requestCode);
        // A 640 by 480 capture goes in, and the saved avatar checked below comes out 360 by 360.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, photo(640, 480));

        Bitmap saved = BitmapFactory.decodeFile(assertUploaded(activity).getPath());
        assertEquals(360, saved.getWidth());
        assertEquals(360, saved.getHeight());
    }

    @Test
    public void albumPictureIsCroppedThenUploaded() throws Exception {
        // Registered before start so that the app's media store queries reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        android_as activity = Game.start();
        ShadowActivity.IntentForResult album = choose(activity, 1);
        // The album uses request code 101, the crop 102 and the camera 103.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, album.intent.getAction());
        assertEquals(101, album.requestCode);
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // An album pick asks for WRITE_EXTERNAL_STORAGE before any crop starts. The test both
        // grants the permission to the application and delivers a granted result to the activity.
        ShadowActivity.PermissionsRequest write = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, write.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write.requestedPermissions);
        Game.answerPermissions(activity, write.requestCode, write.requestedPermissions, PackageManager.PERMISSION_GRANTED);
        // The crop request starts only after the grant, on the same content URI the album
        // returned.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(102, crop.requestCode);
        assertEquals("content://media/external/images/media/7", crop.intent.getData().toString());
        // The copy made for the crop is removed once the cropped picture is back.
        File[] copies = Environment.getExternalStorageDirectory().listFiles();
        // The one file's name is kept to compare with the avatar below.
        assertEquals(1, copies.length);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, photo(360, 360));

        // The uploaded avatar takes the name of the copy made for the crop.
        assertEquals(copies[0].getName(), assertUploaded(activity).getName());
        assertFalse(copies[0].exists());
    }

    @Test
    public void uploadWithoutUserIdShowsNothing() throws Exception {
        Game.start();
        // With no user_id, no dialog appears and no answer is sent. The API is still registered,
        // because Game.js asserts that.
        Game.js("uploadUserAvatar", "{\"data\":{\"index\":1}}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Game.received("uploadUserAvatarCB").isEmpty());
    }
}
