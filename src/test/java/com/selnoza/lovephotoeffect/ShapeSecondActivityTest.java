/*
 * Tests ShapeSecondActivity through its views under Robolectric. The checks cover photos turned by
 * their EXIF orientation, files that are not images, the shape categories, the colour picker, one-
 * and two-finger gestures on SandboxView, the round trip through ImageRemake, and Done saving a
 * JPEG and opening the share screen. The helpers make half red, half blue JPEGs, open the screen
 * on them and read back pixels, and the expected sizes take 320 as the longer side the screen
 * gives a photo. Colour checks use wide thresholds because JPEG changes pixels slightly.
 */
package com.selnoza.lovephotoeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShapeSecondActivityTest {

	/** A JPEG photo, red on its left half and blue on its right, with the EXIF orientation given. */
	static String photo(int width, int height, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		for (int x = width / 2; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bitmap.setPixel(x, y, Color.BLUE);
			}
		}
		// A temp file gives each call its own name.
		File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// The orientation tag is written into the saved JPEG afterwards, so the pixels themselves
		// are never turned.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file.getPath();
	}

	static ShapeSecondActivity open(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShapeSecondActivity.class);
		// Only the imagePath extra is given; setup runs the screen through create, start and
		// resume.
		return Robolectric.buildActivity(ShapeSecondActivity.class, intent.putExtra("imagePath", path))
				.setup().get();
	}

	static SandboxView photoView(ShapeSecondActivity screen) {
		// Runs queued main-thread work before reading the frame's first child.
		shadowOf(Looper.getMainLooper()).idle();
		return (SandboxView) ((FrameLayout) screen.findViewById(R.id.imageview_frame)).getChildAt(0);
	}

	static void assertMostly(int channel, int color) {
		int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 3; i++) {
			// Channel 0 is red, 1 green, 2 blue; the chosen one must exceed 200 and the others
			// stay below 60, and the hex colour is the failure message.
			assertTrue(Integer.toHexString(color), i == channel ? rgb[i] > 200 : rgb[i] < 60);
		}
	}

	private static int shapePixel(ShapeSecondActivity screen) {
		View background = screen.findViewById(R.id.shape_frame_background);
		// The shape is read from the top-left pixel of the background's bitmap.
		return ((BitmapDrawable) background.getBackground()).getBitmap().getPixel(0, 0);
	}

	private static int drawablePixel(int drawable) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
				.getPixel(0, 0);
	}

	@Test
	public void opensPhotoTurnedByExifWithItsLongerSideTheScreenWidth() throws Exception {
		ShapeSecondActivity screen = open(photo(400, 300, ExifInterface.ORIENTATION_ROTATE_90));
		Bitmap shown = photoView(screen).bitmap;
		// 400 x 300 turned a quarter becomes 300 x 400, and a longer side of 320 makes it 240 x
		// 320.
		assertEquals(240, shown.getWidth());
		assertEquals(320, shown.getHeight());
		// A quarter turn clockwise puts the red left half on top.
		assertMostly(0, shown.getPixel(120, 40));
		// The blue right half ends up at the bottom.
		assertMostly(2, shown.getPixel(120, 280));
		assertEquals(320, screen.findViewById(R.id.shape_screen).getHeight());

		ShapeSecondActivity portrait = open(photo(300, 400, ExifInterface.ORIENTATION_NORMAL));
		// A portrait photo needs no turn and gets the same size.
		assertEquals(240, photoView(portrait).bitmap.getWidth());
		assertEquals(320, photoView(portrait).bitmap.getHeight());
	}

	@Test
	public void aFileThatIsNoImageClosesTheScreen() throws Exception {
		// No folder given, so the file lands in the system temp folder.
		File text = File.createTempFile("notes", ".txt");
		java.nio.file.Files.write(text.toPath(), "no picture".getBytes());
		ShapeSecondActivity screen = open(text.getPath());
		assertEquals("unsupported image file", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void eachCategoryOpensItsGalleryAndThumbnailNAppliesShapeNMinusOne() throws Exception {
		ShapeSecondActivity screen = open(photo(40, 30, 1));
		ViewGroup gallery = screen.findViewById(R.id.dfrntcatgry_shapes_layout);
		View categories = screen.findViewById(R.id.shapes_category_layout);
		int[] buttons = { R.id.animal_shapes_btn, R.id.heart_shapes_btn, R.id.nature_shapes_btn,
				R.id.trigo_shapes_btn };
		int[][] thumbnails = { screen.shapes_animal_id, screen.shapes_heart_id, screen.shapes_nature_id,
				screen.shapes_shapetrigono_id };
		int[] secondShapes = { R.drawable.love002, R.drawable.romantic002, R.drawable.sweet1002,
				R.drawable.flower002 };
		for (int c = 0; c < buttons.length; c++) {
			// Each round starts from the shapes button so the categories show again.
			screen.findViewById(R.id.shapes_btn).performClick();
			assertEquals(View.VISIBLE, categories.getVisibility());
			screen.findViewById(buttons[c]).performClick();
			assertEquals(View.GONE, categories.getVisibility());
			// One gallery view per thumbnail id, with the back button as id 0.
			assertEquals(thumbnails[c].length, gallery.getChildCount());
			assertEquals(R.drawable.back_to_category, thumbnails[c][0]);

			gallery.findViewById(2).performClick();
			// Id 2 is the second shape thumbnail after the back button, compared with the shape
			// drawable by corner pixel.
			assertEquals(drawablePixel(secondShapes[c]), shapePixel(screen));

			gallery.findViewById(0).performClick();
			assertEquals(View.VISIBLE, categories.getVisibility());
			// Id 0 goes back: the categories show and the gallery hides.
			assertEquals(View.GONE, gallery.getVisibility());
		}
	}

	@Test
	public void okPaintsTheShapeAndLaterShapesInThePickedColourCancelKeepsIt() throws Exception {
		ShapeSecondActivity screen = open(photo(40, 30, 1));
		screen.findViewById(R.id.shape_color_btn).performClick();
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Cancel must leave the default shape, love018, unpainted.
		picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(drawablePixel(R.drawable.love018), shapePixel(screen));

		screen.findViewById(R.id.shape_color_btn).performClick();
		picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK paints the shape green while its transparent centre keeps alpha 0.
		assertEquals(Color.GREEN, shapePixel(screen));
		Bitmap shape = ((BitmapDrawable) screen.findViewById(R.id.shape_frame_background)
				.getBackground()).getBitmap();
		assertEquals(0, Color.alpha(shape.getPixel(shape.getWidth() / 2, shape.getHeight() / 2)));

		screen.findViewById(R.id.heart_shapes_btn).performClick();
		((ViewGroup) screen.findViewById(R.id.dfrntcatgry_shapes_layout)).findViewById(5).performClick();
		assertEquals(Color.GREEN, shapePixel(screen));
	}

	private static MotionEvent touch(int action, float... xy) {
		// Coordinates come in x, y pairs, one pair per pointer, with each id equal to its index.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void oneFingerMovesThePhotoTwoFingersScaleAndTurnIt() throws Exception {
		ShapeSecondActivity screen = open(photo(400, 400, 1));
		SandboxView photo = photoView(screen);
		View shapeScreen = screen.findViewById(R.id.shape_screen);
		float[] before = new float[9], after = new float[9];
		photo.transform.getValues(before);
		// Sent to shape_screen, not the photo view, so the touch must reach the photo through it.
		shapeScreen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		shapeScreen.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 120));
		shapeScreen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 120));
		photo.transform.getValues(after);
		// Matrix values 2 and 5 are the x and y translation.
		assertEquals(before[2] + 30, after[2], 0.01);
		assertEquals(before[5] + 20, after[5], 0.01);

		// Two fingers 100 px apart, side by side, end 200 px apart one above the other: twice
		// the size and a quarter turn.
		photo.transform.reset();
		photo.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		photo.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				100, 100, 200, 100));
		// The midpoint stays at 150,100 while the distance doubles and the angle goes from 0 to
		// 90, so the vector 10,0 becomes 0,20; mapVectors ignores translation.
		photo.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 0, 150, 200));
		float[] point = { 10, 0 };
		photo.transform.mapVectors(point);
		assertEquals(0, point[0], 0.01);
		assertEquals(20, point[1], 0.01);

		// Lifting the first finger goes on with the second alone, with no jump.
		photo.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 150, 0, 150, 200));
		photo.transform.getValues(before);
		photo.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 200));
		photo.transform.getValues(after);
		assertEquals(before[2] + 10, after[2], 0.01);
		// The earlier scale and turn are kept.
		assertFalse(photo.transform.isIdentity());
	}

	@Test
	public void editorOpensImageRemakeAndItsResultReplacesThePhoto() throws Exception {
		ShapeSecondActivity screen = open(photo(400, 300, 1));
		screen.findViewById(R.id.shape_editor_btn).performClick();
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// The editor is started for result with request code 5, on tempeditor.png in InstaShapes,
		// with eight tools.
		assertEquals(5, started.requestCode);
		assertEquals(ImageRemake.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(started.intent.getData().getPath().endsWith("/InstaShapes/tempeditor.png"));
		assertEquals(8, started.intent.getStringArrayExtra("tool_title").length);

		// The editor is built from the very intent started, and its result is handed back with the
		// same intent.
		ImageRemake editor = Robolectric.buildActivity(ImageRemake.class, started.intent).setup().get();
		ImageRemakeTest.tool(editor, "ORIENTATION").performClick();
		editor.findViewById(R.id.pic_done).performClick();
		Intent result = shadowOf(editor).getResultIntent();
		shadowOf(screen).receiveResult(started.intent, shadowOf(editor).getResultCode(), result);

		Bitmap shown = photoView(screen).bitmap;
		// The turned picture comes back portrait, at 240 x 320.
		assertEquals(240, shown.getWidth());
		assertEquals(320, shown.getHeight());
		// The returned PNG must be gone once its picture is read.
		assertFalse(new File(result.getData().getPath()).exists());
	}

	@Test
	public void doneSavesTheShapeScreenAsJpegAndOpensTheShareScreen() throws Exception {
		ShapeSecondActivity screen = open(photo(400, 400, 1));
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.shape_done_btn).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(PhotoShare_Activity.class.getName(), share.getComponent().getClassName());
		// Share gets picresolution 320 and the folder name with the saved file's URI.
		assertEquals(320, share.getIntExtra("picresolution", 0));
		assertEquals("InstaShapes", share.getStringExtra("foldername"));
		File saved = new File(share.getData().getPath());
		assertEquals("InstaShapes", saved.getParentFile().getName());
		assertTrue(saved.getName().endsWith(".jpg"));

		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(320, picture.getWidth());
		assertEquals(320, picture.getHeight());
		int shape = drawablePixel(R.drawable.love018), corner = picture.getPixel(2, 2);
		// JPEG shifts colours, so the corner only has to be within 12 of the shape's colour.
		assertEquals(Color.red(shape), Color.red(corner), 12);
		assertEquals(Color.blue(shape), Color.blue(corner), 12);
		// The 400 square photo fills the 320 square, so its red half covers x below 160 and blue
		// lies beyond.
		assertMostly(0, picture.getPixel(100, 160));
		assertMostly(2, picture.getPixel(220, 160));
	}
}
