/*
 * Loads the picture behind the intent's data URI so that its longer side is at most the
 * picresolution extra (550 when the extra is absent), and keeps that first bitmap apart from the
 * one on screen. Each tool button builds a new bitmap from the shown one, so tools stack until
 * RESET brings back the first. Done writes the shown bitmap as a PNG beside the source file and
 * finishes with result code 9 and that file's URI. A source that cannot be decoded shows a toast
 * and closes the screen before any button is made.
 */
package com.selnoza.lovephotoeffect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The image editor: opens the picture of the intent's data URI, applies the tools named in the
 * extra tool_title one tap at a time, and on Done returns result code 9 with a new PNG's URI.
 */
public class ImageRemake extends Activity implements OnClickListener {

	/**
	 * opened is kept unchanged for RESET; current is always what the image view shows, and every
	 * tool reads from it.
	 */
	private Bitmap opened, current;
	private ImageView picture;
	private Uri source;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picremake_main);
		// done later saves into the parent folder of this URI's path, so the URI must carry a file
		// path.
		source = getIntent().getData();
		opened = open(source, getIntent().getIntExtra("picresolution", 550));
		if (opened == null) {
			Toast.makeText(getApplicationContext(), "unsupported image file",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		picture = (ImageView) findViewById(R.id.iv_imagemaker);
		show(opened);

		LinearLayout tools = (LinearLayout) findViewById(R.id.btn_layout);
		// Each title becomes a button whose text onClick switches on, so a title must match a case
		// label exactly; any other title makes a button that does nothing.
		for (String title : getIntent().getStringArrayExtra("tool_title")) {
			Button tool = new Button(this);
			tool.setText(title);
			tool.setOnClickListener(this);
			tools.addView(tool);
		}
		// Done shares the listener, and onClick tells it apart by id before it treats the view as
		// a tool button.
		findViewById(R.id.pic_done).setOnClickListener(this);
	}

	private Bitmap open(Uri uri, int resolution) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight, which the sample size is chosen
			// from.
			options.inJustDecodeBounds = true;
			read(uri, options);
			options.inSampleSize = 1;
			// Doubles the sample size while the next halving would still leave the longer side at
			// or above resolution. For example, 800 x 400 at 320: 800/2 = 400 gives 2, then 800/4
			// = 200 stops, so the decode gives 400 x 200.
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= resolution) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = read(uri, options);
			// Continuing the example, 320/400 gives 0.8 and a 320 x 160 result; a picture already
			// within the limit gives a scale of 1 or more and is returned as decoded, never
			// enlarged.
			float scale = (float) resolution / Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (scale >= 1) {
				return bitmap;
			}
			return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		} catch (Exception e) {
			// Any failure ends here, including a file that decodes to null, whose getWidth call
			// throws.
			return null;
		}
	}

	private Bitmap read(Uri uri, BitmapFactory.Options options) throws IOException {
		// Each decode needs its own stream, because one decode reads the stream through; the try
		// block closes it.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	private void show(Bitmap bitmap) {
		// The only place current is set, so the field and the view never disagree.
		current = bitmap;
		picture.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.pic_done) {
			done();
			return;
		}
		int w = current.getWidth(), h = current.getHeight();
		switch (((Button) view).getText().toString()) {
		case "CROP":
			// The centred square of the shorter side; 320 x 160 gives a 160 square from x 80.
			int side = Math.min(w, h);
			show(Bitmap.createBitmap(current, (w - side) / 2, (h - side) / 2, side, side));
			break;
		case "ORIENTATION":
			Matrix turn = new Matrix();
			turn.postRotate(90);
			// A quarter turn clockwise; with the filter flag, 320 x 160 becomes 160 x 320.
			show(Bitmap.createBitmap(current, 0, 0, w, h, turn, true));
			break;
		case "EFFECTS":
			ColorMatrix grey = new ColorMatrix();
			grey.setSaturation(0);
			show(filtered(grey));
			break;
		case "VINTAGE":
			ColorMatrix sepia = new ColorMatrix();
			sepia.setSaturation(0);
			ColorMatrix tone = new ColorMatrix();
			// Applied after the desaturation, these factors leave red above green above blue, a
			// brown tone.
			tone.setScale(1f, 0.89f, 0.71f, 1f);
			sepia.postConcat(tone);
			show(filtered(sepia));
			break;
		case "OVERLAY":
			// Alpha 128 mixes the overlay about half and half with the picture.
			show(drawnOver(R.drawable.overlay_pic1, 128));
			break;
		case "FRAMES":
			show(drawnOver(R.drawable.frame_pic1, 255));
			break;
		case "BORDER":
			// A mutable copy, so the canvas can draw on it and the earlier bitmap, possibly
			// opened, stays as it was.
			Bitmap bordered = current.copy(Bitmap.Config.ARGB_8888, true);
			Paint border = new Paint();
			border.setColor(Color.WHITE);
			border.setStyle(Paint.Style.STROKE);
			// The stroke is centred on the rectangle, so insetting by half its width keeps it all
			// inside: at 320 x 160 the width is 8 and columns 0 to 7 and 312 to 319 turn white.
			int width = Math.min(w, h) / 20;
			border.setStrokeWidth(width);
			new Canvas(bordered).drawRect(width / 2f, width / 2f, w - width / 2f, h - width / 2f, border);
			show(bordered);
			break;
		case "RESET":
			show(opened);
			break;
		}
	}

	private Bitmap filtered(ColorMatrix colorMatrix) {
		// Drawing into a new bitmap leaves current untouched for the next tool.
		Bitmap result = Bitmap.createBitmap(current.getWidth(), current.getHeight(),
				Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		new Canvas(result).drawBitmap(current, 0, 0, paint);
		return result;
	}

	private Bitmap drawnOver(int drawable, int alpha) {
		Bitmap result = current.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap over = BitmapFactory.decodeResource(getResources(), drawable);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(alpha);
		// A null source rectangle takes the whole drawable, stretched to cover the picture.
		new Canvas(result).drawBitmap(over, null,
				new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
		return result;
	}

	private void done() {
		// A random name gives a new file on each Done, never the source file.
		File file = new File(new File(source.getPath()).getParentFile(),
				UUID.randomUUID().toString() + ".png");
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			current.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "could not save the picture",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// On a save failure the method returns earlier, so the screen stays open with no result
		// set.
		setResult(9, new Intent().setData(Uri.fromFile(file)));
		finish();
	}
}
