/*
 * Shows the finished picture read from the file path of the data URI, with the image view's width
 * set to picresolution, or to the bitmap's own width when that extra is absent. Share hands the
 * same URI to a chooser around an ACTION_SEND typed image/jpeg; the other button only toasts the
 * foldername extra and the file's name. A missing URI shows a toast and finishes before any view
 * is touched.
 */
package com.selnoza.lovephotoeffect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * The share screen: shows the finished picture of the intent's data URI, picresolution pixels
 * wide, and shares it or tells where it is saved.
 */
public class PhotoShare_Activity extends Activity implements OnClickListener {

	private Uri picture;
	private String folder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoshare_activity);
		picture = getIntent().getData();
		// Used only in the toast text; nothing is moved or written into this folder.
		folder = getIntent().getStringExtra("foldername");
		if (picture == null) {
			Toast.makeText(getApplicationContext(), "no picture to share",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Decodes from the URI's path, so it must be a file URI.
		Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
		ImageView finalimg = (ImageView) findViewById(R.id.finalimg);
		finalimg.setImageBitmap(bitmap);
		finalimg.getLayoutParams().width = getIntent().getIntExtra("picresolution",
				bitmap.getWidth());

		findViewById(R.id.save_btn).setOnClickListener(this);
		findViewById(R.id.share_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.share_btn) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("image/jpeg");
			send.putExtra(Intent.EXTRA_STREAM, picture);
			startActivity(Intent.createChooser(send, "Share picture"));
		} else {
			Toast.makeText(getApplicationContext(), "Picture saved in " + folder + " as "
					+ new File(picture.getPath()).getName(), Toast.LENGTH_SHORT).show();
		}
	}
}
