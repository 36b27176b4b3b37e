/*
 * Drives the share screen under Robolectric on a file URI with picresolution 300 and foldername
 * InstaShapes. The first test checks the bitmap shown at its own 120 px while the view's width is
 * 300, that share starts a chooser whose wrapped ACTION_SEND carries the same URI as image/jpeg,
 * and that the save toast names both folder and file. The second checks that a null URI shows a
 * toast and finishes the screen.
 */
package com.selnoza.lovephotoeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareActivityTest {

	private static PhotoShare_Activity open(Uri picture) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoShare_Activity.class)
				.setData(picture).putExtra("picresolution", 300).putExtra("foldername", "InstaShapes");
		return Robolectric.buildActivity(PhotoShare_Activity.class, intent).setup().get();
	}

	@Test
	public void showsThePictureAndSharesOrNamesIt() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.MAGENTA);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "final.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real JPEG, so the screen decodes a genuine file from the URI's path.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		Uri picture = Uri.fromFile(file);
		PhotoShare_Activity screen = open(picture);
		ImageView shown = screen.findViewById(R.id.finalimg);
		assertEquals(120, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		// The width comes from the extra rather than from the bitmap's 120.
		assertEquals(300, shown.getLayoutParams().width);

		screen.findViewById(R.id.share_btn).performClick();
		// The started intent is the chooser; the ACTION_SEND it wraps is in EXTRA_INTENT.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));

		screen.findViewById(R.id.save_btn).performClick();
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast text is the assertion message, shown on failure.
		assertTrue(toast, toast.contains("InstaShapes") && toast.contains("final.jpg"));
	}

	@Test
	public void withNoPictureItSaysSoAndCloses() {
		// A null URI makes getData return null, the case that closes the screen.
		PhotoShare_Activity screen = open(null);
		assertEquals("no picture to share", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
