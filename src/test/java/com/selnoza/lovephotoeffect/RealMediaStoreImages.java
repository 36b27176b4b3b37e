package com.selnoza.lovephotoeffect;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Lets Android's own MediaStore.Images.Media.getBitmap run, which reads the picture behind the
 * URI: Robolectric's shadow of it answers a blank 100 x 100 bitmap. Named in robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class RealMediaStoreImages {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
		return reflector(MediaReflector.class).getBitmap(resolver, uri);
	}

	@ForType(MediaStore.Images.Media.class)
	interface MediaReflector {
		@Static
		@Direct
		Bitmap getBitmap(ContentResolver resolver, Uri uri);
	}
}
