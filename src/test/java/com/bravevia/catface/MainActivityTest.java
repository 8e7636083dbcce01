/*
 * Drives MainActivity through its steps and checks what each one leaves on screen or sends out.
 * The tests cover the launch menu and ad request, the camera preview and switch, turning a frame
 * into the photo, gallery picks, the screen capture on Done, the save, share, Instagram and VK
 * paths, Back stepping down, the camera's release and reopening, and getHash. Private fields such
 * as mCam and bitmap are read by reflection. Photos come from AppTest.frame's white quarter, so
 * the colour at a point shows how the frame was turned.
 */
package com.bravevia.catface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.VKSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

	@Test
	public void launchShowsTheMenuAndRequestsAds() {
		start();
		assertTrue(shown(R.id.menu));
		// The later steps' toolbars and the save menu are all hidden at launch.
		for (int id : new int[] {R.id.toolbar1, R.id.toolbar2, R.id.toolbar3, R.id.saveMenu})
			assertFalse(shown(id));
		// interstitial and t are package fields read directly. &cd is the tracker's screen-name
		// parameter, which is expected to be the activity's simple name.
		assertTrue(activity.interstitial.isLoading());
		assertEquals("MainActivity", activity.t.get("&cd"));
	}

	@Test
	public void cameraPreviewIsSizedToTheSurfaceAndSwitches() {
		start();
		click(R.id.start_btn);
		assertTrue(shown(R.id.toolbar1));
		assertFalse(shown(R.id.menu));
		Camera back = camera();
		assertTrue(shadowOf(back).isPreviewing());
		Camera.Size size = back.getParameters().getPreviewSize();
		View surface = view(R.id.surface_camera);
		// The surface height must be width × preview width / preview height, truncated. For
		// example, a 480 px wide surface with a 640×480 preview gives 640.
		assertEquals((int) (surface.getWidth() * ((float) size.width / size.height)), surface.getLayoutParams().height);

		click(R.id.useOtherCamera);
		// Switching releases the back camera before camera 1 opens, and the second click goes back
		// to camera 0.
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		click(R.id.useOtherCamera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// With only camera 0 registered, the switch button is hidden on the next start.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		start();
		assertFalse(shown(R.id.useOtherCamera));
	}

	@Test
	public void shotTurnsTheNextFrameIntoThePhoto() {
		start();
		click(R.id.start_btn);
		click(R.id.shot);
		// processing shows from Shot until the frame arrives.
		assertTrue(shown(R.id.processing));
		frame();
		assertFalse(shown(R.id.processing));
		assertTrue(shown(R.id.toolbar2));
		assertTrue(shown(R.id.toolbar3));
		assertTrue(view(R.id.flash).getAnimation().hasStarted()); // the flash
		Bitmap photo = photo();
		View surface = view(R.id.surface_camera);
		// The photo takes the surface's size, not the preview's.
		assertEquals(surface.getWidth(), photo.getWidth());
		assertEquals(surface.getHeight(), photo.getHeight());
		assertTrue(white(photo, 0.9f, 0.1f)); // turned 90°: the top-left quarter is now top right
		assertFalse(white(photo, 0.9f, 0.9f));

		// back2cam returns to step 1, where the front camera is chosen for the second shot.
		click(R.id.back2cam);
		click(R.id.useOtherCamera);
		click(R.id.shot);
		frame();
		assertTrue(white(photo(), 0.9f, 0.9f)); // the front camera's frame is mirrored too
		assertFalse(white(photo(), 0.9f, 0.1f));
	}

	@Test
	public void galleryPickShowsTheImage() throws Exception {
		start();
		click(R.id.fromgal_btn);
		// The pick request is wrapped in a chooser, and its EXTRA_INTENT holds the GET_CONTENT
		// intent.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		final File image = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Fake provider for authority picked. Path segment 1 answers any requested column with the
		// file's path, and any other segment gives only a display name.
		ShadowContentResolver.registerProviderInternal("picked", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				boolean withPath = uri.getLastPathSegment().equals("1");
				MatrixCursor cursor = new MatrixCursor(withPath ? columns : new String[] {OpenableColumns.DISPLAY_NAME});
				cursor.addRow(new Object[] {withPath ? image.getPath() : image.getName()});
				return cursor;
			}
			public String getType(Uri uri) { return "image/png"; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
		idle(0);
		assertTrue(shown(R.id.fromgal));
		// A width of 30 shows that the PNG written above is the one decoded.
		assertEquals(30, ((BitmapDrawable) ((ImageView) view(R.id.fromgal)).getDrawable()).getBitmap().getWidth());
		assertTrue(shown(R.id.toolbar2));

		// A provider with no file path column (a cloud or document picker) gives the image as a stream.
		((ImageView) view(R.id.fromgal)).setImageBitmap(null);
		click(R.id.fromgal_btn);
		chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri cloud = Uri.parse("content://picked/2");
		shadowOf(activity.getContentResolver()).registerInputStream(cloud, new FileInputStream(image));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(cloud));
		idle(0);
		assertEquals(30, ((BitmapDrawable) ((ImageView) view(R.id.fromgal)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void doneCapturesTheScreen() {
		startAtStepThree();
		assertTrue(shown(R.id.saveMenu));
		assertFalse(shown(R.id.toolbar2));
		assertFalse(shown(R.id.toolbar3));
		// The activity's private capture must match the screen view's size and still show the
		// photo's white corner at the top right.
		Bitmap capture = ReflectionHelpers.getField(activity, "bitmap");
		assertEquals(view(R.id.screen).getWidth(), capture.getWidth());
		assertEquals(view(R.id.screen).getHeight(), capture.getHeight());
		assertTrue(white(capture, 0.9f, 0.1f));
	}

	@Test
	public void saveWritesTheJpegAndTellsTheGallery() throws Exception {
		startAtStepThree();
		click(R.id.save);
		// Saved under Pictures/catface as t_ followed by digits and .jpg. After one save there is
		// exactly one file.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "catface").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("t_\\d+\\.jpg"));
		assertJpeg(saved[0]);
		// The first broadcast is the media scan for that same file.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
		assertEquals(activity.getString(R.string.saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void shareSendsTheJpegWithTheCaption() throws Exception {
		startAtStepThree();
		click(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertJpeg(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		// Only the end of the caption, def_link, is checked.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.def_link)));
	}

	@Test
	public void instagramGetsTheJpegWhenInstalledElseAChooser() throws Exception {
		startAtStepThree();
		click(R.id.instagram);
		// With nothing registered for Instagram, a chooser around a plain SEND is started.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		ResolveInfo instagram = new ResolveInfo();
		instagram.activityInfo = new ActivityInfo();
		instagram.activityInfo.packageName = "com.instagram.android";
		instagram.activityInfo.name = "com.instagram.share.ShareHandlerActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), instagram);
		click(R.id.instagram);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.instagram.android", send.getPackage());
		assertJpeg(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.insta_link)));
	}

	@Test
	public void vkSignsInThenShowsTheShareDialog() {
		startAtStepThree();
		click(R.id.vk);
		// The VK stub's sign-in is posted to the main looper, so idling 1 s runs it along with
		// whatever the app posts in answer.
		idle(1000);
		assertTrue(VKSdk.wakeUpSession());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog's own view: child 0 is text starting with post_desc, child 1 is text ending
		// with vk_link, and child 2 is the capture, compared pixel by pixel with sameAs.
		LinearLayout content = (LinearLayout) shadowOf(dialog).getView();
		assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith(activity.getString(R.string.post_desc)));
		assertTrue(((TextView) content.getChildAt(1)).getText().toString().endsWith(activity.getString(R.string.vk_link)));
		Bitmap capture = ReflectionHelpers.getField(activity, "bitmap");
		assertTrue(((BitmapDrawable) ((ImageView) content.getChildAt(2)).getDrawable()).getBitmap().sameAs(capture));
	}

	@Test
	public void backStepsDownAndLeavesFromTheMenu() {
		startAtStepThree();
		// Back steps from 3 to 2, then to 1, then to the menu, and it never finishes the activity
		// before the menu shows.
		activity.onBackPressed();
		assertTrue(shown(R.id.toolbar2));
		activity.onBackPressed();
		assertTrue(shown(R.id.toolbar1));
		activity.onBackPressed();
		assertTrue(shown(R.id.menu));
		click(R.id.back2cam);
		assertTrue(shown(R.id.toolbar1));
		assertFalse(shown(R.id.menu));
		click(R.id.repeat);
		assertTrue(shown(R.id.menu));
		// The menu key is consumed (onKeyDown returns true) without finishing; only Back at the
		// menu finishes.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraIsReleasedOnPauseAndReopenedOnResumeAndAfterThePicker() {
		start();
		Camera first = camera();
		// Pause releases the camera and clears mCam, and resume opens a new one.
		controller.pause();
		assertTrue(shadowOf(first).isReleased());
		assertNull(camera());
		controller.resume();
		assertFalse(shadowOf(camera()).isReleased());

		click(R.id.fromgal_btn);
		controller.pause();
		// receiveResult calls onActivityResult with no resume in between, so the camera must come
		// back from the result handling itself, even on a cancelled pick.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(shadowOf(camera()).isReleased());
	}

	@Test
	public void getHashGivesSha1AsLowercaseHex() {
		// SHA-1 of "abc" and of empty input, as 40 lowercase hex digits, checked through both the
		// String and the byte[] overloads.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MainActivity.getHash("abc"));
		assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", MainActivity.getHash(new byte[0]));
	}

	private Bitmap photo() {
		return ((BitmapDrawable) ((ImageView) view(R.id.iv)).getDrawable()).getBitmap();
	}

	private static boolean white(Bitmap b, float x, float y) {
		// Reads the lowest (blue) byte only, which is enough because the photos are grey. Frame
		// luma 235 reads above 128 and 16 reads below it. x and y are fractions of the size, so
		// 0.9, 0.1 lies near the top right.
		return (b.getPixel((int) (b.getWidth() * x), (int) (b.getHeight() * y)) & 0xff) > 128;
	}

	private static void assertJpeg(File file) throws Exception {
		byte[] head = new byte[2];
		try (FileInputStream in = new FileInputStream(file)) {
			assertEquals(2, in.read(head));
		}
		// FF D8 is the JPEG start-of-image marker, and these two bytes are all the check reads.
		assertTrue(Arrays.equals(new byte[] {(byte) 0xff, (byte) 0xd8}, head));
	}
}
