/*
 * Robolectric UI tests of the photo flows: the first-photo prompt, taking or picking a picture
 * through PhotoTransparentActivity, cropping in UCropMultiActivity, uploading, and managing the
 * six-slot photo grid. The tests play the outside apps themselves. They register a camera
 * activity, answer permission requests and gallery picks by feeding results back to the activities
 * that started them, and seed photos by posting PNGs straight to the server's upload endpoint. A
 * slot counts as showing a photo when its image controller's text contains the photo URL. Every
 * tap first runs the clock forward so that the app's double-tap guard lets it through.
 */
package com.ixvoro.dating.apps.crush.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ixvoro.dating.apps.crush.Api;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager;
import com.ixvoro.dating.apps.crush.manager.user.model.PhotoBean;
import com.quavimex.common.crop.UCropMultiActivity;
import com.quavimex.common.photo.PhotoTransparentActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics makes Bitmap compress and decode real pixels, and the size checks on the served
 * upload depend on that.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobTest extends JobTest {
    /**
     * One client is shared for seeding uploads and for downloading served photos.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    @Test
    public void takenPhotoIsCroppedUploadedAndShown() throws Exception {
        MainActivity main = signInWithProfile("cam@example.com", 0);
        Screen.waitFor("the first-photo prompt", () -> dialogWith("Upload a public photo") != null);
        // The prompt is dismissed so the photo is added through the grid instead.
        dialogWith("Upload a public photo").cancel();
        // Permissions are granted up front, so the camera path starts without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // An activity is registered for ACTION_IMAGE_CAPTURE, so the package manager reports a
        // camera app that can take the intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        View avatar = main.findViewById(R.id.iv_avatar);
        RecyclerView grid = openManagePhotos(main);
        tap(grid.getChildAt(0));
        tap(main, "Take photo");
        PhotoTransparentActivity photo = next(main, PhotoTransparentActivity.class);
        Screen.waitFor("the camera", () -> shadowOf(photo).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(photo).getNextStartedActivityForResult().intent;
        // The image is written to the output URI the app put in the capture intent, as a camera
        // app would. Its size of 600x400 means the crop has to change its shape.
        try (OutputStream out = main.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            image(600, 400).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The system ends the app while the camera is open, then brings the screen back.
        Bundle saved = new Bundle();
        // State is saved from the old activity, and a new one is built from the same intent and
        // bundle. The capture result then goes to the new instance, which tests that the capture
        // target survives recreation.
        new Instrumentation().callActivityOnSaveInstanceState(photo, saved);
        PhotoTransparentActivity back = Robolectric.buildActivity(PhotoTransparentActivity.class, photo.getIntent()).setup(saved).get();
        shadowOf(back).receiveResult(capture, Activity.RESULT_OK, null);

        Intent cropIntent = shadowOf(back).getNextStartedActivityForResult().intent;
        UCropMultiActivity crop = Robolectric.buildActivity(UCropMultiActivity.class, cropIntent).setup().get();
        // The cropper is given time to load the image before Done is tapped.
        Screen.run(100);
        tap(crop, "Done");
        // The crop activity's own result code and intent are passed back to the photo screen, as
        // the system would return them.
        shadowOf(back).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // The upload is done once the user data holds exactly one public photo.
        Screen.waitFor("the upload", () -> UserDataManager.getInstance().getUserData().getPublic_photos().size() == 1);
        String icon = UserDataManager.getInstance().getUserData().getPublic_photos().get(0).getIcon();
        Screen.waitFor("the photo in the grid and as the avatar", () -> shows(grid.getChildAt(0), icon) && shows(avatar, icon));
        // The only photo is the main one, and its slot offers no delete button.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.btn_delete).getVisibility());
        // The served file is downloaded and decoded, and it must be a 400x400 square cut from the
        // 600x400 shot.
        try (Response served = HTTP.newCall(new Request.Builder().url(icon).build()).execute()) {
            Bitmap uploaded = BitmapFactory.decodeStream(served.body().byteStream());
            assertEquals(400, uploaded.getWidth());
            assertEquals(400, uploaded.getHeight());
        }
    }

    @Test
    public void refusalsAndFailuresAreShown() throws Exception {
        MainActivity main = signInWithProfile("deny@example.com", 0);
        Screen.waitFor("the first-photo prompt", () -> dialogWith("Upload a public photo") != null);
        // Camera roll is chosen from the first-photo prompt, and the storage request is refused.
        tap(main, "Camera roll");
        answerPermission(next(main, PhotoTransparentActivity.class), false);
        Screen.waitFor("the storage dialog", () -> dialogWith("Storage permission is needed. Please allow it in Settings.") != null);
        tap(main, "Open Settings");
        // Open Settings must start the app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        RecyclerView grid = openManagePhotos(main);
        tap(grid.getChildAt(0));
        tap(main, "Take photo");
        PhotoTransparentActivity photo = next(main, PhotoTransparentActivity.class);
        // The camera path makes two requests. The first is granted and the second refused, and the
        // refusal leads to the camera dialog.
        answerPermission(photo, true);
        answerPermission(photo, false);
        Screen.waitFor("the camera dialog", () -> dialogWith("Camera permission is needed. Please allow it in Settings.") != null);
        dialogWith("Camera permission is needed. Please allow it in Settings.").cancel();

        tap(grid.getChildAt(0));
        tap(main, "Camera roll");
        photo = next(main, PhotoTransparentActivity.class);
        // A picked file that is not an image gives a toast and closes the see-through screen.
        pick(photo, file("notes.txt", new byte[] {1, 2, 3}));
        assertEquals("Choose not pictures", ShadowToast.getTextOfLatestToast());
        assertTrue("the see-through screen closes", photo.isFinishing());

        main.onBackPressed();
        Screen.waitFor("the first-photo prompt again", () -> dialogWith("Upload a public photo") != null);
        tap(main, "Camera roll");
        // Old toasts are cleared so the wait below can only see a toast from this pick.
        ShadowToast.reset();
        // An empty file named as a JPEG gets through picking but fails to upload, and no photo is
        // added.
        pick(next(main, PhotoTransparentActivity.class), file("empty.jpg", new byte[0]));
        Screen.waitFor("the failure toast", () -> main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(UserDataManager.getInstance().getUserData().getPublic_photos().isEmpty());
    }

    @Test
    public void otherPhotoBecomesMainAndOneIsDeleted() throws Exception {
        // Three photos are seeded in upload order, so a, b and c fill slots 0, 1 and 2.
        MainActivity main = signInWithProfile("grid@example.com", 3);
        RecyclerView grid = openManagePhotos(main);
        List<PhotoBean> photos = UserDataManager.getInstance().getUserData().getPublic_photos();
        String a = photos.get(0).getIcon(), b = photos.get(1).getIcon(), c = photos.get(2).getIcon();
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.btn_delete).getVisibility());
        tap(grid.getChildAt(0));
        // Tapping the main photo opens no menu.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Making c the main photo moves it to slot 0 and shifts the rest, giving c, a, b.
        tap(grid.getChildAt(2));
        tap(main, "Set as main photo");
        Screen.waitFor("the new main photo", () -> shows(grid.getChildAt(0), c));
        assertTrue(shows(grid.getChildAt(1), a) && shows(grid.getChildAt(2), b));
        assertEquals(c, UserDataManager.getInstance().getUserData().getPublic_photos().get(0).getIcon());

        // Deleting slot 1 removes a, so b moves up to slot 1 and slot 2 becomes empty.
        tap(grid.getChildAt(1).findViewById(R.id.btn_delete));
        tap(main, "Confim");
        Screen.waitFor("the photo to leave the grid", () -> shows(grid.getChildAt(1), b) && !shows(grid.getChildAt(2), b));
        assertEquals(2, UserDataManager.getInstance().getUserData().getPublic_photos().size());
        // The empty slot shows no delete button.
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.btn_delete).getVisibility());
    }

    /** A man with a complete profile (so no profile questions come first) and the given number of photos. */
    private static MainActivity signInWithProfile(String email, int photos) throws IOException {
        // The server user is created and completed first, so signing in skips the profile
        // questions.
        Api me = Api.facebookUser(url, email, "Sam", 1, "1990-06-15");
        me.post("/user/update", "match_gender", "2", "work", "Cook", "education", "College");
        for (int i = 0; i < photos; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Widths 50, 51, 52 and so on make each seeded image differ in size and colour.
            image(50 + i, 50).compress(Bitmap.CompressFormat.PNG, 100, png);
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "p.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build();
            // Uploads are posted with the session cookie, and each response is closed so its
            // connection is released.
            HTTP.newCall(new Request.Builder().url(url + "/upload_photo").header("Cookie", "session_id=" + me.session).post(body).build()).execute().close();
        }
        // Signing in after seeding lets the app load the photos from the server.
        return signIn(email, "Sam", "male", "06/15/1990");
    }

    /** Profile tab, then the avatar: the photo grid. */
    private static RecyclerView openManagePhotos(MainActivity main) {
        // Child 0 of the tab strip is the Profile tab, and tapping its avatar opens the grid.
        tap(((ViewGroup) main.findViewById(R.id.tabStrip)).getChildAt(0));
        tap(main.findViewById(R.id.iv_avatar));
        // A one-element array lets the lambda hand back the grid it finds.
        RecyclerView[] grid = new RecyclerView[1];
        Screen.waitFor("the photo grid", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ManagePhotosFragment && f.getView() != null) grid[0] = f.getView().findViewById(R.id.recycler);
            }
            // The grid is ready when it has six children, one per slot, whether filled or empty.
            return grid[0] != null && grid[0].getChildCount() == 6;
        });
        return grid[0];
    }

    private static Bitmap image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The blue channel comes from the width. For example, width 600 gives 600 % 256 = 88, so
        // images of different widths differ in colour.
        bitmap.eraseColor(Color.rgb(200, 80, width % 256));
        return bitmap;
    }

    private static File file(String name, byte[] content) throws IOException {
        // The file goes in the app's cache directory so a file URI can point at it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** The gallery's part: answers the pick with the given file. */
    private static void pick(PhotoTransparentActivity photo, File file) {
        Screen.waitFor("the gallery", () -> shadowOf(photo).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        // The screen must have asked for a pick, and the answer is a file URI, as a gallery would
        // return.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screen.run(100);
    }

    /** The person's answer to the permission request the screen made, delivered as Android delivers it. */
    private static void answerPermission(Activity activity, boolean grant) {
        // The permission request shows up as an activity started for result, carrying the
        // permission names.
        Screen.waitFor("a permission request", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On a grant, the app's permission state is also set, so later permission checks pass.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        Screen.run(50);
    }

    private static boolean shows(View slot, String uri) {
        View image = slot.findViewById(R.id.sdv_photo);
        // The slot itself is used when it has no sdv_photo child, as with the avatar. The
        // controller's string form is then searched for the URI.
        return String.valueOf(((SimpleDraweeView) (image == null ? slot : image)).getController()).contains(uri);
    }

    private static Dialog dialogWith(String text) {
        // This returns the first showing dialog that holds the exact text, or null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) return dialog;
        }
        return null;
    }

    private static View find(View view, String text) {
        // The search is depth first on the exact text and returns null when nothing matches.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text in a shown dialog, else in the activity. */
    private static void tap(Activity activity, String text) {
        View view = null;
        // Dialogs are searched before the activity, so a text present in both is taken from the
        // dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && view == null) view = find(dialog.getWindow().getDecorView(), text);
        }
        if (view == null) view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        tap(view);
    }

    /** Taps the view as a finger would: the nearest view that listens for clicks gets it; taps are half a second apart. */
    private static void tap(View view) {
        Screen.run(510);
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        // A short run afterwards lets the click's handlers finish.
        Screen.run(50);
    }
}
