/*
 * Shows a photo, passed in by file path, as a SandboxView inside a frame whose background is a
 * decorative shape drawable, and lets the user change that shape, tint it with a picked color,
 * round-trip the photo through an editor activity, and share the composed screen. onCreate calls
 * GetImage, which reads the EXIF rotation, works out a target size and decodes a downsampled
 * bitmap into originalBmp; the button handlers then drive everything else through onClick. Several
 * pieces of state are shared across handlers: the current shape (aply_dfrntshape_id), the tint
 * state (iscolorfill, fillcolor) and the bitmaps that onDestroy recycles. Sharing must call save
 * before shareimage_sharekit, because the latter writes out the bitmap that save captures.
 */
package com.selnoza.lovephotoeffect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

/**
 * A single onClick handles all eight toolbar and category buttons and switches on the view id; the
 * seek bar and animation interfaces are implemented with empty bodies.
 */
public class ShapeSecondActivity extends Activity implements OnClickListener,
		OnSeekBarChangeListener, AnimationListener {

	/**
	 * Target decode size of the photo. getAspectRatio sets it and getResizedOriginalBitmap reads
	 * it, so the first must run before the second.
	 */
	int imagwidth, imageheight;
	/**
	 * aply_dfrntshape_id holds the drawable currently used as the shape background, MaxResolution
	 * caps the longer side of the decoded photo, and currentApiversion picks the media-scan path
	 * after the editor returns.
	 */
	private int aply_dfrntshape_id = 0, currentApiversion, MaxResolution;
	private Animation show_anim;
	private FrameLayout image_view, background_shape;
	/**
	 * Each category comes as a pair of arrays. The first is shown as gallery thumbnails, starting
	 * with a back entry. The second is applied as the shape, and thumbnail i maps to entry i-1 of
	 * it. The second array must therefore hold exactly one fewer entry than the first: here 34
	 * thumbnails pair with 33 shapes.
	 */
	int[] shapes_animal_id = {
			R.drawable.back_to_category,
			R.drawable.love90001, R.drawable.love90002, R.drawable.love90003,
			R.drawable.love90004, R.drawable.love90005, R.drawable.love90006,
			R.drawable.love90007, R.drawable.love90008, R.drawable.love90009,
			R.drawable.love90010, R.drawable.love90011, R.drawable.love90012,
			R.drawable.love90013, R.drawable.love90014, R.drawable.love90015,
			R.drawable.love90016, R.drawable.love90017, R.drawable.love90018,
			R.drawable.love90019, R.drawable.love90020, R.drawable.love90021,
			R.drawable.love90022, R.drawable.love90023, R.drawable.love90024,
			R.drawable.love90025, R.drawable.love90026, R.drawable.love90027,
			R.drawable.love90028, R.drawable.love90029, R.drawable.love90030,
			R.drawable.love90031, R.drawable.love90032, R.drawable.love90033};

	final int[] shapes_animal_image = {
			R.drawable.love001,
			R.drawable.love002, R.drawable.love003, R.drawable.love004,
			R.drawable.love005, R.drawable.love006, R.drawable.love007,
			R.drawable.love008, R.drawable.love009, R.drawable.love010,
			R.drawable.love011, R.drawable.love012, R.drawable.love013,
			R.drawable.love014, R.drawable.love015, R.drawable.love016,
			R.drawable.love017, R.drawable.love018, R.drawable.love019,
			R.drawable.love020, R.drawable.love021, R.drawable.love022,
			R.drawable.love023, R.drawable.love024, R.drawable.love025,
			R.drawable.love026, R.drawable.love027, R.drawable.love028,
			R.drawable.love029, R.drawable.love030, R.drawable.love031,
			R.drawable.love032, R.drawable.love033};

	int[] shapes_heart_id = {
			R.drawable.back_to_category,
			R.drawable.romantic90001, R.drawable.romantic90002, R.drawable.romantic90003,
			R.drawable.romantic90004, R.drawable.romantic90005, R.drawable.romantic90006,
			R.drawable.romantic90007, R.drawable.romantic90008, R.drawable.romantic90009,
			R.drawable.romantic90010, R.drawable.romantic90011, R.drawable.romantic90012,
			R.drawable.romantic90013, R.drawable.romantic90014, R.drawable.romantic90015,
			R.drawable.romantic90016, R.drawable.romantic90017, R.drawable.romantic90018,
			R.drawable.romantic90019};

	final int[] shapes_heart_image = {
			R.drawable.romantic001,
			R.drawable.romantic002, R.drawable.romantic003, R.drawable.romantic004,
			R.drawable.romantic005, R.drawable.romantic006, R.drawable.romantic007,
			R.drawable.romantic008, R.drawable.romantic009, R.drawable.romantic010,
			R.drawable.romantic011, R.drawable.romantic012, R.drawable.romantic013,
			R.drawable.romantic014, R.drawable.romantic015, R.drawable.romantic016,
			R.drawable.romantic017, R.drawable.romantic018, R.drawable.romantic019};

	/**
	 * Both nature arrays skip the same numbers (7 and 22 in each sequence), so thumbnail i still
	 * lines up with shape i-1.
	 */
	int[] shapes_nature_id = {
			R.drawable.back_to_category,
			R.drawable.sweet90001, R.drawable.sweet90002, R.drawable.sweet90003,
			R.drawable.sweet90004, R.drawable.sweet90005, R.drawable.sweet90006,
			R.drawable.sweet90008, R.drawable.sweet90009, R.drawable.sweet90010,
			R.drawable.sweet90011, R.drawable.sweet90012, R.drawable.sweet90013,
			R.drawable.sweet90014, R.drawable.sweet90015, R.drawable.sweet90016,
			R.drawable.sweet90017, R.drawable.sweet90018, R.drawable.sweet90019,
			R.drawable.sweet90020, R.drawable.sweet90021, R.drawable.sweet90023,
			R.drawable.sweet90024, R.drawable.sweet90025, R.drawable.sweet90026,
			R.drawable.sweet90027, R.drawable.sweet90028, R.drawable.sweet90029,
			R.drawable.sweet90030, R.drawable.sweet90031, R.drawable.sweet90032,
			R.drawable.sweet90033, R.drawable.sweet90034, R.drawable.sweet90035,
			R.drawable.sweet90036, R.drawable.sweet90037, R.drawable.sweet90038,
			R.drawable.sweet90039, R.drawable.sweet90040, R.drawable.sweet90041,
			R.drawable.sweet90042, R.drawable.sweet90043, R.drawable.sweet90044,
			R.drawable.sweet90045, R.drawable.sweet90046, R.drawable.sweet90047,
			R.drawable.sweet90048, R.drawable.sweet90049, R.drawable.sweet90050,
			R.drawable.sweet90051, R.drawable.sweet90052, R.drawable.sweet90053,
			R.drawable.sweet90054, R.drawable.sweet90055, R.drawable.sweet90056,
			R.drawable.sweet90057, R.drawable.sweet90058, R.drawable.sweet90059,
			R.drawable.sweet90060, R.drawable.sweet90061, R.drawable.sweet90062,
			R.drawable.sweet90063, R.drawable.sweet90064};

	final int[] shapes_nature_image = {
			R.drawable.sweet1001,
			R.drawable.sweet1002, R.drawable.sweet1003, R.drawable.sweet1004,
			R.drawable.sweet1005, R.drawable.sweet1006, R.drawable.sweet1008,
			R.drawable.sweet1009, R.drawable.sweet1010, R.drawable.sweet1011,
			R.drawable.sweet1012, R.drawable.sweet1013, R.drawable.sweet1014,
			R.drawable.sweet1015, R.drawable.sweet1016, R.drawable.sweet1017,
			R.drawable.sweet1018, R.drawable.sweet1019, R.drawable.sweet1020,
			R.drawable.sweet1021, R.drawable.sweet1023, R.drawable.sweet1024,
			R.drawable.sweet1025, R.drawable.sweet1026, R.drawable.sweet1027,
			R.drawable.sweet1028, R.drawable.sweet1029, R.drawable.sweet1030,
			R.drawable.sweet1031, R.drawable.sweet1032, R.drawable.sweet1033,
			R.drawable.sweet1034, R.drawable.sweet1035, R.drawable.sweet1036,
			R.drawable.sweet1037, R.drawable.sweet1038, R.drawable.sweet1039,
			R.drawable.sweet1040, R.drawable.sweet1041, R.drawable.sweet1042,
			R.drawable.sweet1043, R.drawable.sweet1044, R.drawable.sweet1045,
			R.drawable.sweet1046, R.drawable.sweet1047, R.drawable.sweet1048,
			R.drawable.sweet1049, R.drawable.sweet1050, R.drawable.sweet1051,
			R.drawable.sweet1052, R.drawable.sweet1053, R.drawable.sweet1054,
			R.drawable.sweet1055, R.drawable.sweet1056, R.drawable.sweet1057,
			R.drawable.sweet1058, R.drawable.sweet1059, R.drawable.sweet1060,
			R.drawable.sweet1061, R.drawable.sweet1062, R.drawable.sweet1063,
			R.drawable.sweet1064};

	int[] shapes_shapetrigono_id = {
			R.drawable.back_to_category,
			R.drawable.flower90001, R.drawable.flower90002, R.drawable.flower90003,
			R.drawable.flower90004, R.drawable.flower90005, R.drawable.flower90006,
			R.drawable.flower90007, R.drawable.flower90008, R.drawable.flower90009,
			R.drawable.flower90010, R.drawable.flower90011, R.drawable.flower90012,
			R.drawable.flower90013, R.drawable.flower90014, R.drawable.flower90015,
			R.drawable.flower90016, R.drawable.flower90017, R.drawable.flower90018,
			R.drawable.flower90019, R.drawable.flower90020, R.drawable.flower90021,
			R.drawable.flower90022, R.drawable.flower90023, R.drawable.flower90024,
			R.drawable.flower90025, R.drawable.flower90026, R.drawable.flower90027,
			R.drawable.flower90028, R.drawable.flower90029, R.drawable.flower90030,
			R.drawable.flower90031, R.drawable.flower90032, R.drawable.flower90033,
			R.drawable.flower90034, R.drawable.flower90035, R.drawable.flower90036};

	final int[] shapes_shapetrigono_image = {
			R.drawable.flower001,
			R.drawable.flower002, R.drawable.flower003, R.drawable.flower004,
			R.drawable.flower005, R.drawable.flower006, R.drawable.flower007,
			R.drawable.flower008, R.drawable.flower009, R.drawable.flower010,
			R.drawable.flower011, R.drawable.flower012, R.drawable.flower013,
			R.drawable.flower014, R.drawable.flower015, R.drawable.flower016,
			R.drawable.flower017, R.drawable.flower018, R.drawable.flower019,
			R.drawable.flower020, R.drawable.flower021, R.drawable.flower022,
			R.drawable.flower023, R.drawable.flower024, R.drawable.flower025,
			R.drawable.flower026, R.drawable.flower027, R.drawable.flower028,
			R.drawable.flower029, R.drawable.flower030, R.drawable.flower031,
			R.drawable.flower032, R.drawable.flower033, R.drawable.flower034,
			R.drawable.flower035, R.drawable.flower036};

	/**
	 * Screen size in pixels. widthPixel also becomes the height of the image area and the
	 * resolution extra sent to the editor and share screens.
	 */
	private int widthPixel, heightPixel;

	private Button shape_btn, color_btn, editor_btn, done_btn,
			heart_category_btn, nature_category_btn, animal_category_btn,
			trigo_category_btn;

	private RelativeLayout parent, image_screen;

	private LinearLayout shapesdfrntcatgory, shapes_category_layout;
	/**
	 * Becomes true after the first confirmed color pick and is never reset. From then on every
	 * newly chosen shape is recolored with fillcolor instead of being shown as-is.
	 */
	private boolean iscolorfill = false;
	private int fillcolor;
	String DefaultFolderName = "InstaShapes";
	private String tempimagepath = null;
	private Bitmap original = null;
	private String imagePath = null;
	private String imgpathForEditor = null;
	/**
	 * Rotation in degrees (0, 90, 180 or 270) read from the photo's EXIF data and applied while
	 * decoding.
	 */
	private float orientation;
	/**
	 * The view whose drawing cache was last captured by save. It is kept so the old cache can be
	 * destroyed before the next capture.
	 */
	View v1 = null;
	/**
	 * originalBmp is the decoded photo shown on screen, final_image is the captured composite used
	 * for sharing, and shapebmp1 is the last tinted copy of a shape.
	 */
	private Bitmap originalBmp = null, final_image = null, shapebmp1 = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insta_shapes_sceond);
		// The API level stored here decides, in GetImageImageRemaker, whether a media-mounted
		// broadcast is sent before scanning.
		currentApiversion = Build.VERSION.SDK_INT;

		// Starting shape before the user picks one. It only matters to the tint path, which
		// decodes this id; the initial visible background comes from the layout.
		aply_dfrntshape_id = R.drawable.love018;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		heightPixel = metrics.heightPixels;
		widthPixel = metrics.widthPixels;

		// The decode limit is the screen width capped at 550. A 1080-pixel-wide screen gives 550,
		// while a 480-pixel screen gives 480.
		MaxResolution = widthPixel;

		if (MaxResolution > 550) {
			MaxResolution = 550;
		}

		// GetImage runs before any view lookups. Any exception it throws is swallowed here, and a
		// failed load shows up only as originalBmp being null.
		try {

			GetImage();

		} catch (Exception e) {

		}

		parent = (RelativeLayout) findViewById(R.id.shapeparentLayout);
		background_shape = (FrameLayout) findViewById(R.id.shape_frame_background);
		shapesdfrntcatgory = (LinearLayout) findViewById(R.id.dfrntcatgry_shapes_layout);
		shapes_category_layout = (LinearLayout) findViewById(R.id.shapes_category_layout);
		image_screen = (RelativeLayout) findViewById(R.id.shape_screen);

		shape_btn = (Button) findViewById(R.id.shapes_btn);
		color_btn = (Button) findViewById(R.id.shape_color_btn);
		editor_btn = (Button) findViewById(R.id.shape_editor_btn);
		done_btn = (Button) findViewById(R.id.shape_done_btn);
		nature_category_btn = (Button) findViewById(R.id.nature_shapes_btn);
		animal_category_btn = (Button) findViewById(R.id.animal_shapes_btn);
		heart_category_btn = (Button) findViewById(R.id.heart_shapes_btn);
		trigo_category_btn = (Button) findViewById(R.id.trigo_shapes_btn);

		shape_btn.setOnClickListener(this);
		color_btn.setOnClickListener(this);
		editor_btn.setOnClickListener(this);
		done_btn.setOnClickListener(this);
		nature_category_btn.setOnClickListener(this);
		animal_category_btn.setOnClickListener(this);
		heart_category_btn.setOnClickListener(this);
		trigo_category_btn.setOnClickListener(this);

		image_view = (FrameLayout) findViewById(R.id.imageview_frame);

		show_anim = AnimationUtils.loadAnimation(ShapeSecondActivity.this,
				R.anim.rightleft_gallery_anims);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image_screen
				.getLayoutParams();
		// Setting the image area's height to the screen width makes it roughly square across the
		// full width.
		layoutParams.height = widthPixel;
		image_screen.setLayoutParams(layoutParams);

		// A null bitmap means the path was missing, unreadable or too large to decode. The
		// activity then shows a message and closes instead of building the view.
		if(originalBmp!=null)
		{
		SandboxView sandboxview=new  SandboxView(this,originalBmp);
		image_view.addView(sandboxview);

		}
		else
		{
			Toast.makeText(getApplicationContext(), "unsupported image file",
					Toast.LENGTH_SHORT).show();
			finish();

		}

	}

	/**
	 * Loads the edited image returned by the editor, then removes the file it came from. It
	 * deletes the file on disk and rescans its path, so the media store drops or updates the
	 * entry. Any exception yields null.
	 */
	private Bitmap GetImageImageRemaker(Intent data, int resultCode,
			int requestCode) {

		Bitmap bitmap = null;
		try {
			// The bitmap must be read before the file at the same path is deleted a few lines
			// below.
			Uri oldImgUri = data.getData();
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
					oldImgUri);

			File fdelete = new File(oldImgUri.getPath());
			if (fdelete.exists()) {
				fdelete.delete();
			}

			// Above API 18 the path is only scanned. At 18 and below a media-mounted broadcast for
			// external storage is sent first. In both cases scanFile is called with delete set, so
			// the matching media store row is removed once the scan completes.
			if (currentApiversion > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				scanFile(oldImgUri.getPath(), true);
			}
			if (currentApiversion <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://"
								+ Environment.getExternalStorageDirectory())));

				scanFile(oldImgUri.getPath(), true);
			}

			// A direct scan request for the same path is also broadcast, whatever the API level.
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(new File(oldImgUri.getPath()));
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;

	}

	/**
	 * Opens the ImageRemake editor on the given file URI, passing the screen width and the tool
	 * titles. Request code 5 is what onActivityResult checks for.
	 */
	private void StartImageRemaker(Uri imageUri) {

		String[] Title_ToolArray = new String[] { "CROP", "ORIENTATION",
				"EFFECTS", "VINTAGE", "OVERLAY", "FRAMES", "BORDER", "RESET" };

		Intent editor = new Intent(ShapeSecondActivity.this, ImageRemake.class);
		editor.setData(imageUri);
		editor.putExtra("picresolution", widthPixel);
		editor.putExtra("tool_title", Title_ToolArray);
		startActivityForResult(editor, 5);
	}

	/**
	 * Reads only the image bounds and scales them so the longer side equals MaxResolution. For
	 * example, 4000x3000 with a cap of 550 gives 550x412, 3000x4000 gives 412x550, and a square
	 * image takes the else branch and gives 550x550.
	 */
	private void getAspectRatio(String filePath) {

		float imgresolutionwidth, imgresoltuionheight;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		float aspectRatio;
		// The ratio is computed from the raw stored dimensions, before any EXIF rotation, so the
		// orientation is chosen on the unrotated image.
		if (opts.outWidth > opts.outHeight) { // landscape
			aspectRatio = (float) opts.outWidth / opts.outHeight;
			imgresolutionwidth = MaxResolution;
			imgresoltuionheight = imgresolutionwidth / aspectRatio;
		} else {
			aspectRatio = (float) opts.outWidth / opts.outHeight;
			imgresoltuionheight = MaxResolution;
			imgresolutionwidth = imgresoltuionheight * aspectRatio;
		}

		imagwidth = (int) imgresolutionwidth;
		imageheight = (int) imgresoltuionheight;
	}

	/**
	 * Turns the EXIF orientation tag into degrees. A missing tag defaults to 1, and any value
	 * other than the three rotations, including mirrored ones, gives 0. A read error also returns
	 * 0.
	 */
	private float getImageOrientation(String imagePath) {

		float degree = 0;

		try {
			ExifInterface exif = new ExifInterface(imagePath);
			int exOrientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, 1);
			switch (exOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return degree;
	}

	/**
	 * Decodes the file at imagePath in two passes: first bounds only, then pixels with a
	 * power-of-two inSampleSize. It then scales to exactly imagwidth x imageheight and rotates by
	 * orientation. It returns null on an IOException, including when the file is missing.
	 */
	public Bitmap getResizedOriginalBitmap() {

		Bitmap finalbitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap mBitmap;
		Matrix matrix;
		try {

			options.inJustDecodeBounds = true;
			FileInputStream boundsStream = new FileInputStream(imagePath);
			BitmapFactory.decodeStream(boundsStream, null, options);
			boundsStream.close();

			int sampledSrcWidth = options.outWidth;
			int sampledSrcHeight = options.outHeight;
			int sampleSize = 1;

			int finalWidth = imagwidth;
			int finalHeight = imageheight;

			// halve the sample size until the decoded width is close to the target
			while (true) {
				// Worked example: a 4000-wide source with a 550 target halves to 2000 (sample 2),
				// then 1000 (sample 4). It stops there because 500 is not greater than 550. The
				// decode therefore runs at sample size 4.
				if ((sampledSrcWidth / 2) > finalWidth) {
					sampledSrcWidth /= 2;
					sampledSrcHeight /= 2;
					sampleSize *= 2;
				} else {
					break;
				}
			}
			// These ratios scale the sampled size down to the exact target. For the example above,
			// 550/1000 gives 0.55.
			float widthRatio = (float) finalWidth / (float) sampledSrcWidth;
			float heightRatio = (float) finalHeight / (float) sampledSrcHeight;

			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inSampleSize = sampleSize;
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try {
				FileInputStream pixelStream = new FileInputStream(imagePath);
				mBitmap = BitmapFactory.decodeStream(pixelStream, null, options);
				pixelStream.close();

				matrix = new Matrix();

				// The scale is applied before the rotation, so for 90 or 270 degrees the returned
				// bitmap's width and height are swapped relative to imagwidth and imageheight.
				matrix.postScale(widthRatio, heightRatio);
				matrix.postRotate(orientation);
				finalbitmap = Bitmap.createBitmap(mBitmap, 0, 0,
						mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		} catch (IOException e) {

		}
		return finalbitmap;

	}

	/**
	 * Captures the current look of the image area, the photo over its shape background, into
	 * final_image through the view's drawing cache. The previous cache and bitmap are released
	 * first.
	 */
	private void save() {
		if(v1!=null)
		v1.destroyDrawingCache();
		if (final_image != null && !final_image.isRecycled()) {
			final_image.recycle();
			final_image = null;
			System.gc();
		}
		v1 = parent.findViewById(R.id.shape_screen);
		v1.setDrawingCacheEnabled(true);

		 // final_image holds the cache bitmap of shape_screen. shareimage_sharekit reads it right
		 // after this call.
		 final_image = v1.getDrawingCache();

	}

	/**
	 * Writes the bitmap as a PNG to a fixed file, tempeditor.png, in the app folder on external
	 * storage, replacing any earlier copy. It returns that path even when writing fails.
	 */
	private String saveImageForEditor(int quality, Bitmap image) {

		String path = Environment.getExternalStorageDirectory()
				+ File.separator + DefaultFolderName + File.separator;
		File file = new File(path);
		file.mkdirs();
		FileOutputStream outStream;

		imgpathForEditor = path + "tempeditor.png";

		file = new File(imgpathForEditor);

		String[] pathonly = null;

		try {
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			} else {
				file.createNewFile();
			}
			outStream = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(outStream);
			// The PNG format is lossless, so the quality argument has no effect on the output.
			image.compress(Bitmap.CompressFormat.PNG, quality, bos);
			bos.flush();
			bos.close();
			pathonly = new String[1];
			pathonly[0] = file.toString();
		} catch (NullPointerException nullpointer) {
			file.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// pathonly is set only after a successful write, so a failed save triggers no media scan.
		if (pathonly != null)
		MediaScannerConnection.scanFile(ShapeSecondActivity.this, pathonly,
				null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {

					}
				});

		return imgpathForEditor;
	}

	/**
	 * Writes the bitmap as a JPEG under the named folder on external storage, using a random UUID
	 * file name. Each share therefore creates a new file, and the path is returned and kept in
	 * tempimagepath.
	 */
	private String saveImageFoShare(String fName, int quality, Bitmap image) {

		String path = Environment.getExternalStorageDirectory()
				+ File.separator + fName + File.separator;
		File file = new File(path);
		file.mkdirs();
		FileOutputStream outStream;

		String genrateFN = UUID.randomUUID().toString();

		tempimagepath = path + genrateFN + ".jpg";

		file = new File(tempimagepath);

		String[] pathonly = null;

		try {
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			} else {
				file.createNewFile();
			}
			outStream = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(outStream);
			image.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			bos.flush();
			bos.close();
			pathonly = new String[1];
			pathonly[0] = file.toString();
		} catch (NullPointerException nullpointer) {
			file.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (pathonly != null)
		MediaScannerConnection.scanFile(ShapeSecondActivity.this, pathonly,
				null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {

					}
				});

		return tempimagepath;
	}

	/**
	 * Asks the media scanner to scan one path. When isDelete is true, the completion callback
	 * deletes the media store row at the URI the scan reports.
	 */
	private void scanFile(String path, final boolean isDelete) {

		try {

			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[] { path }, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path,
								final Uri uri) {

							// The callback runs after the scan, separately from this call. A null
							// URI, which happens when nothing was indexed, leaves the store
							// untouched.
							if (isDelete && uri != null) {
								getApplicationContext().getContentResolver()
										.delete(uri, null, null);
							}
						};
					});
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * Fills the category strip with one thumbnail per entry of the first array, replacing whatever
	 * was shown before. Each view's id is set to its index, and the click handler uses that id to
	 * pick the matching entry of the second array.
	 */
	private void set_differentshapes_gallery(int[] imgthumb_dfrntshape,
			final int[] imgid_dfrntshape) {

		shapesdfrntcatgory.removeAllViews();

		for (int i = 0; i < imgthumb_dfrntshape.length; i++) {
			LayoutInflater inflater = getLayoutInflater();
			View child = inflater.inflate(R.layout.gallery_images, null);
			final ImageView imageView = (ImageView) child
					.findViewById(R.id.gallery_img);
			// The index doubles as the view id. Id 0 marks the back thumbnail, and any other id i
			// selects imgid_dfrntshape[i-1].
			imageView.setId(i);
			imageView.setImageResource(imgthumb_dfrntshape[i]);
			shapesdfrntcatgory.addView(child);
			shapesdfrntcatgory.setVisibility(View.VISIBLE);
			shapesdfrntcatgory.startAnimation(show_anim);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// the first thumbnail leads back to the category list
					if (imageView.getId() == 0) {
						shapes_category_layout.setVisibility(View.VISIBLE);
						shapesdfrntcatgory.setVisibility(View.GONE);
					}

					else {

						 // A shape is reapplied only when it differs from the current one, so
						 // tapping the active thumbnail again does nothing.
						 if (aply_dfrntshape_id != imgid_dfrntshape[imageView
								.getId() - 1]) {

							aply_dfrntshape_id = imgid_dfrntshape[imageView
									.getId() - 1];

							if (iscolorfill) {
								setbackgroundtoshapes(fillcolor);

							} else {

								background_shape
										.setBackgroundResource(aply_dfrntshape_id);
							}

							background_shape.invalidate();
						}

					}

				}

			});
		}
	}

	/**
	 * Decodes the current shape drawable into a mutable ARGB copy. It redraws that copy onto
	 * itself through a color filter and sets the result as the frame background, keeping it in
	 * shapebmp1.
	 */
	private void setbackgroundtoshapes(int filedcolor) {

		LightingColorFilter mColorFlterForBack;
		Paint mPaint;
		// A multiply of 0 clears every RGB channel and the add term then supplies the fill color.
		// For example, a pixel (200,100,50) with fill 0xFF00FF00 becomes (0,255,0); a
		// LightingColorFilter leaves alpha alone.
		mColorFlterForBack = new LightingColorFilter(0x00000000, filedcolor);
		mPaint = new Paint();

		mPaint.setColorFilter(mColorFlterForBack);

		try {
			shapebmp1 = BitmapFactory.decodeResource(getResources(),
					aply_dfrntshape_id).copy(Bitmap.Config.ARGB_8888, true);
			Canvas c = new Canvas(shapebmp1);
			c.drawBitmap(shapebmp1, 0, 0, mPaint);

			background_shape.setBackgroundDrawable(new BitmapDrawable(shapebmp1));
		} catch (Exception e) {
			e.printStackTrace();

		}
		mColorFlterForBack = null;
		mPaint = null;

	}

	/**
	 * Saves final_image as a full-quality JPEG and opens PhotoShare_Activity with its file URI,
	 * the screen width and the folder name.
	 */
	private void shareimage_sharekit() {

		Uri uri = null;
		String imagepath = saveImageFoShare(DefaultFolderName, 100, final_image);

		File file = new File(imagepath);

		// If the write failed and no file exists, the share screen is still started, but with a
		// null data URI.
		if (file.exists())
			uri = Uri.fromFile(file);
		Intent intent = new Intent(ShapeSecondActivity.this, PhotoShare_Activity.class);
		intent.setData(uri);
		intent.putExtra("picresolution", widthPixel);
		intent.putExtra("foldername", DefaultFolderName);
		startActivity(intent);

		System.gc();

	}

	/**
	 * Loads the photo named by the imagePath extra. The order matters because
	 * getResizedOriginalBitmap reads orientation, imagwidth and imageheight. If no path is given,
	 * originalBmp stays null and onCreate closes the activity.
	 */
	public void GetImage() {

		try {
			imagePath = getIntent().getStringExtra("imagePath");
			if (imagePath != null) {

				orientation = getImageOrientation(imagePath);
				getAspectRatio(imagePath);

				originalBmp = getResizedOriginalBitmap();

				if (originalBmp == null) {

					Toast.makeText(getApplicationContext(),
							"unsupported image file", Toast.LENGTH_SHORT)
							.show();
					finish();

				}
			}
		}

		catch (OutOfMemoryError e) {
			// Running out of memory during decoding closes the activity with a message. Other
			// exceptions only leave originalBmp null.
			Toast.makeText(getApplicationContext(),
					"Insufficient memory, please free some memory space",
					Toast.LENGTH_SHORT).show();
			originalBmp = null;
			finish();
		} catch (Exception e) {
			originalBmp = null;
		}
	}

	/**
	 * Opens a color picker that starts on green. Confirming a color switches the shape into tint
	 * mode and recolors the current shape at once; cancelling changes nothing.
	 */
	protected void colorpicker() {
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(ShapeSecondActivity.this, Color.GREEN,
				new OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {

						iscolorfill = true;
						fillcolor = color;
						setbackgroundtoshapes(color);
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {

					}
				});
		dialog.show();

	}

	/**
	 * Reacts only to the editor launched with request code 5, and only when it returns result code
	 * 9.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 5 && resultCode == 9) {
			// The old photo is recycled before the edited one is loaded, which frees its memory
			// first.
			if (originalBmp != null && !originalBmp.isRecycled()) {
				originalBmp.recycle();
				originalBmp = null;
				System.gc();

			}
			originalBmp = GetImageImageRemaker(data, resultCode, requestCode);

			SandboxView sandboxview=new  SandboxView(getApplicationContext(),originalBmp);
			// The old SandboxView is removed so only the view for the new bitmap stays in the
			// frame.
			image_view.removeAllViews();
			image_view.addView(sandboxview);
		}

	}

	/**
	 * The three seek bar callbacks are required by the interface and do nothing.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * The shapes button shows the category list. Each category button hides that list and fills
	 * the strip with its own array pair.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.shapes_btn:
			shapes_category_layout.setVisibility(View.VISIBLE);
			shapesdfrntcatgory.setVisibility(View.GONE);
			break;

		case R.id.shape_color_btn:
			shapes_category_layout.setVisibility(View.GONE);
			shapesdfrntcatgory.setVisibility(View.GONE);
			colorpicker();
			break;

		case R.id.shape_editor_btn:
			shapes_category_layout.setVisibility(View.GONE);
			shapesdfrntcatgory.setVisibility(View.GONE);

			// imagePath now points to the PNG handed to the editor instead of the original file
			// passed in.
			imagePath = saveImageForEditor(100, originalBmp);

			File file = new File(imagePath);

			// The editor starts only if the PNG was actually written.
			if (file.exists()) {

				Uri imageURI = Uri.fromFile(file);
				StartImageRemaker(imageURI);
			}
			break;

		// save must come first, because shareimage_sharekit writes out the final_image that save
		// captures.
		case R.id.shape_done_btn:
			save();
			shareimage_sharekit();

			break;

		case R.id.nature_shapes_btn:

			shapes_category_layout.setVisibility(View.GONE);
			shapesdfrntcatgory.setVisibility(View.VISIBLE);
			set_differentshapes_gallery(shapes_nature_id, shapes_nature_image);

			break;
		case R.id.trigo_shapes_btn:

			shapes_category_layout.setVisibility(View.GONE);
			shapesdfrntcatgory.setVisibility(View.VISIBLE);
			set_differentshapes_gallery(shapes_shapetrigono_id,
					shapes_shapetrigono_image);
			break;
		case R.id.heart_shapes_btn:

			shapes_category_layout.setVisibility(View.GONE);
			shapesdfrntcatgory.setVisibility(View.VISIBLE);
			set_differentshapes_gallery(shapes_heart_id, shapes_heart_image);

			break;
		case R.id.animal_shapes_btn:

			shapes_category_layout.setVisibility(View.GONE);
			shapesdfrntcatgory.setVisibility(View.VISIBLE);
			set_differentshapes_gallery(shapes_animal_id, shapes_animal_image);

			break;
		}

	}

	/**
	 * Recycles each bitmap field that is still live, so its pixel memory is freed when the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (final_image != null && !final_image.isRecycled()) {
			final_image.recycle();
			final_image = null;
			System.gc();

		}

		if (originalBmp != null && !originalBmp.isRecycled()) {
			originalBmp.recycle();
			originalBmp = null;
			System.gc();

		}

		if (original != null && !original.isRecycled()) {
			original.recycle();
			original = null;
			System.gc();
		}
		if (shapebmp1 != null && !shapebmp1.isRecycled()) {
			shapebmp1.recycle();
			shapebmp1 = null;
			System.gc();
		}
	}

	/**
	 * The animation callbacks are required by the interface and do nothing.
	 */
	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * Only delegates to the default back behaviour, which finishes the activity.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

}
