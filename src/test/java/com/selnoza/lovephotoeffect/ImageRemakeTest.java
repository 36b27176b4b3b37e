/*
 * Drives the editor under Robolectric on an 800 x 400 PNG with picresolution 320, so the opened
 * picture is 320 x 160 with red only at x below 80. Every tool check resets first, so each starts
 * from the opened bitmap rather than the previous tool's output. A second test checks the PNG that
 * Done returns and that Back returns no result.
 */
package com.selnoza.lovephotoeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageRemakeTest {

	/**
	 * Each channel is 100, which the overlay check averages against.
	 */
	private static final int GREY = Color.rgb(100, 100, 100);
	/**
	 * Titles matching every case of the editor's switch.
	 */
	private static final String[] TOOLS = { "CROP", "ORIENTATION", "EFFECTS", "VINTAGE", "OVERLAY",
			"FRAMES", "BORDER", "RESET" };

	/**
	 * Finds a tool by its button text; ShapeSecondActivityTest reuses it.
	 */
	static View tool(ImageRemake editor, String title) {
		ViewGroup tools = editor.findViewById(R.id.btn_layout);
		for (int i = 0; i < tools.getChildCount(); i++) {
			if (((Button) tools.getChildAt(i)).getText().toString().equals(title)) {
				return tools.getChildAt(i);
			}
		}
		throw new AssertionError("no tool " + title);
	}

	/** An editor on a PNG, 800 x 400, grey with a red left quarter. */
	private static ImageRemake editor(File folder) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(GREY);
		// Columns 0 to 199 are red, a quarter of 800.
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 400; y++) {
				bitmap.setPixel(x, y, Color.RED);
			}
		}
		File file = new File(folder, "tempeditor.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageRemake.class)
				.setData(Uri.fromFile(file)).putExtra("picresolution", 320).putExtra("tool_title", TOOLS);
		return Robolectric.buildActivity(ImageRemake.class, intent).setup().get();
	}

	private static Bitmap shown(ImageRemake editor) {
		return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.iv_imagemaker)).getDrawable())
				.getBitmap();
	}

	private static Bitmap apply(ImageRemake editor, String title) {
		// RESET first keeps tools from stacking between checks.
		tool(editor, "RESET").performClick();
		tool(editor, title).performClick();
		return shown(editor);
	}

	private static int drawablePixel(int drawable, int x, int y) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
				.getPixel(x, y);
	}

	@Test
	public void eachToolChangesThePictureAsItsTitleSays() throws Exception {
		ImageRemake editor = editor(RuntimeEnvironment.getApplication().getCacheDir());
		Bitmap opened = shown(editor);
		assertEquals(320, opened.getWidth());
		assertEquals(160, opened.getHeight());

		Bitmap crop = apply(editor, "CROP");
		assertEquals(160, crop.getWidth());
		assertEquals(160, crop.getHeight());
		// The crop starts at opened x 80, so crop x 4 is opened x 84, just past the red.
		assertEquals(GREY, crop.getPixel(4, 80));

		Bitmap turned = apply(editor, "ORIENTATION");
		assertEquals(160, turned.getWidth());
		assertEquals(320, turned.getHeight());
		// A clockwise quarter turn puts the old left edge on top, so the red rows are y below 80.
		assertEquals(Color.RED, turned.getPixel(80, 20));

		int grey = apply(editor, "EFFECTS").getPixel(20, 80);
		assertEquals(Color.red(grey), Color.green(grey));
		assertEquals(Color.green(grey), Color.blue(grey));
		// Grey, not black, so the desaturation kept brightness.
		assertTrue(Color.red(grey) > 0);

		int sepia = apply(editor, "VINTAGE").getPixel(20, 80);
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));

		int overlay = drawablePixel(R.drawable.overlay_pic1, 0, 0);
		int overlaid = apply(editor, "OVERLAY").getPixel(300, 80);
		// Alpha 128 over grey 100 gives about the mean of the two; the tolerance of 3 allows for
		// rounding, compared against the drawable's corner colour.
		assertEquals((Color.red(overlay) + 100) / 2, Color.red(overlaid), 3);
		assertEquals((Color.blue(overlay) + 100) / 2, Color.blue(overlaid), 3);

		Bitmap framed = apply(editor, "FRAMES");
		// The frame's corner shows at the picture's corner while the middle stays picture.
		assertEquals(drawablePixel(R.drawable.frame_pic1, 0, 0), framed.getPixel(319, 159));
		assertEquals(GREY, framed.getPixel(160, 80));

		Bitmap bordered = apply(editor, "BORDER");
		// An 8 px border at 320 x 160 covers x 312 to 319; x 310 is inside it.
		assertEquals(Color.WHITE, bordered.getPixel(319, 80));
		assertEquals(Color.WHITE, bordered.getPixel(312, 80));
		assertEquals(GREY, bordered.getPixel(310, 80));

		// RESET brings back the bitmap first shown.
		assertEquals(opened, apply(editor, "RESET"));
	}

	@Test
	public void doneReturnsANewPngOfTheEditedPictureBackReturnsNothing() throws Exception {
		File folder = RuntimeEnvironment.getApplication().getCacheDir();
		ImageRemake editor = editor(folder);
		// Crop, then Done: the saved PNG must be the 160 square, in the source's folder under a
		// new name.
		tool(editor, "CROP").performClick();
		editor.findViewById(R.id.pic_done).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(9, shadowOf(editor).getResultCode());
		File result = new File(shadowOf(editor).getResultIntent().getData().getPath());
		assertEquals(folder, result.getParentFile());
		assertTrue(result.getName().endsWith(".png") && !result.getName().equals("tempeditor.png"));
		Bitmap saved = BitmapFactory.decodeFile(result.getPath());
		assertEquals(160, saved.getWidth());
		assertEquals(160, saved.getHeight());

		ImageRemake left = editor(folder);
		// Back leaves the default RESULT_CANCELED and no intent.
		left.onBackPressed();
		assertTrue(left.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
		assertNull(shadowOf(left).getResultIntent());
	}
}
