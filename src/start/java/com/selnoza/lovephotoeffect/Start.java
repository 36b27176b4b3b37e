/*
 * Reads its arguments from the start.args property, one per line: a photo path, then one tap per
 * line. The showing screens live on a stack; open builds and sets up an activity and pushes it,
 * and follow runs the main looper, opens any screen of this app that the top one started and, when
 * the top finishes, pops and destroys it, hands its result down if it was started for one, and
 * repeats. After the taps, the showing dialog or top window is drawn to the PNG named by
 * start.out. Output lines begin with tap, started, finished, no view, screen or toast.
 */
package com.selnoza.lovephotoeffect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: under Robolectric, the host's stand-in, it does what the full app's photo picker and
 * Android would do. It opens ShapeSecondActivity on the photo given, performs the taps given in
 * order, opens each screen that a tap starts, hands results back, then writes what shows as a PNG
 * and prints the screen, the latest toast and the intents started. Run through ./start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** A screen that shows, with the request code that it was started for (-1: none). */
	private static class Screen {
		/**
		 * controller drives the lifecycle, intent is given back when the result is delivered, and
		 * requestCode -1 means no result is delivered.
		 */
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	/**
	 * The head of the deque is the screen that shows.
	 */
	private final Deque<Screen> screens = new ArrayDeque<>();

	@Test
	public void run() throws Exception {
		// Splitting on newlines lets a tap contain spaces.
		String[] args = System.getProperty("start.args", "").split("\n");
		Intent photo = new Intent(RuntimeEnvironment.getApplication(), ShapeSecondActivity.class);
		photo.putExtra("imagePath", new File(args[0]).getAbsolutePath());
		open(photo, -1);
		for (int i = 1; i < args.length; i++) {
			// Once every screen has closed, the remaining taps are dropped.
			if (screens.isEmpty()) {
				break;
			}
			System.out.println("tap: " + args[i]);
			tap(args[i]);
			follow();
		}
		String out = System.getProperty("start.out", "screen.png");
		View shown = shown();
		// Deleted first, so an old PNG does not remain when nothing shows.
		new File(out).delete();
		if (shown != null) {
			Bitmap picture = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(),
					Bitmap.Config.ARGB_8888);
			shown.draw(new Canvas(picture));
			try (FileOutputStream file = new FileOutputStream(out)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, file);
			}
		}
		System.out.println("screen: " + (screens.isEmpty() ? "none, the app closed"
				: screens.peek().controller.get().getClass().getSimpleName()
						+ (dialog() != null ? " with a dialog" : "") + ", written to " + out));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	private void open(Intent intent, int requestCode) throws Exception {
		// The class comes from the intent's component, so only explicit intents can be opened.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		screens.push(new Screen(Robolectric.buildActivity(screen, intent).setup(), intent,
				requestCode));
		// Handles anything the new screen started or a finish in onCreate, such as a photo that
		// cannot be read.
		follow();
	}

	/** Opens what the top screen started, and closes the screens that finished. */
	private void follow() throws Exception {
		// Runs tasks posted to the main thread, including those delayed up to a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity top = screens.peek().controller.get();
		IntentForResult started;
		// Drains every intent the top started; those for other packages, such as a chooser, are
		// only printed.
		while ((started = shadowOf(top).getNextStartedActivityForResult()) != null) {
			Intent intent = started.intent;
			System.out.println("started: " + intent + " data=" + intent.getData() + " extras="
					+ describe(intent.getExtras()));
			if (intent.getComponent() != null
					&& intent.getComponent().getPackageName().equals(top.getPackageName())) {
				// open runs follow for the new top, so this call stops here.
				open(intent, started.requestCode);
				return;
			}
		}
		if (top.isFinishing()) {
			Screen done = screens.pop();
			System.out.println("finished: " + top.getClass().getSimpleName());
			// Runs the remaining lifecycle callbacks of the finished screen.
			done.controller.pause().stop().destroy();
			if (!screens.isEmpty()) {
				if (done.requestCode >= 0) {
					// The shadow finds the request code from the intent the screen was started
					// with.
					shadowOf(screens.peek().controller.get()).receiveResult(done.intent,
							shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				}
				// The screen below may itself finish or start something on the result.
				follow();
			}
		}
	}

	private static String describe(Bundle extras) {
		if (extras == null) {
			return "{}";
		}
		StringBuilder text = new StringBuilder("{");
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			// A separator goes before every entry but the first; string arrays are joined and
			// nested intents described recursively.
			text.append(text.length() > 1 ? ", " : "").append(key).append('=')
					.append(value instanceof String[] ? String.join(",", (String[]) value)
							: value instanceof Intent ? value + " data=" + ((Intent) value).getData()
									+ " extras=" + describe(((Intent) value).getExtras())
									: String.valueOf(value));
		}
		return text.append('}').toString();
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was dismissed counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private View shown() {
		Dialog dialog = dialog();
		if (dialog != null) {
			// A showing dialog lies over the activity, so it is what gets drawn and searched.
			return dialog.getWindow().getDecorView();
		}
		return screens.isEmpty() ? null : screens.peek().controller.get().getWindow().getDecorView();
	}

	/**
	 * back; NAME@X,Y (a touch), NAME@X,Y>X2,Y2 (a drag), NAME@X,Y>X2,Y2&X3,Y3>X4,Y4 (two fingers);
	 * NAME (a view by its R.id name); N (a view by its number); or a button's word.
	 */
	private void tap(String tap) {
		Activity top = screens.peek().controller.get();
		if (tap.equals("back")) {
			// Back goes to the activity even while a dialog shows.
			top.onBackPressed();
			return;
		}
		View root = shown();
		String name = tap.split("@")[0];
		View view = null;
		// getIdentifier gives 0 when no id has this name; then an all-digit name is taken as a
		// numeric id, and anything else as a button's text.
		int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
		if (id != 0) {
			view = root.findViewById(id);
		} else if (name.matches("\\d+")) {
			view = root.findViewById(Integer.parseInt(name));
		} else {
			view = button(root, name);
		}
		if (view == null) {
			System.out.println("no view " + name + " shows: tap skipped");
		} else if (tap.contains("@")) {
			// Text after @ is a gesture in the view's own coordinates.
			touch(view, tap.split("@")[1]);
		} else {
			view.performClick();
		}
	}

	private static View button(View view, String word) {
		// Depth-first search for the first shown Button whose text matches, ignoring case.
		if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(word)
				&& view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = button(((ViewGroup) view).getChildAt(i), word);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Touches the view at points given in its own pixels: one or two fingers, each from>to. */
	private static void touch(View view, String gesture) {
		String[] fingers = gesture.split("&");
		float[][] from = new float[fingers.length][], to = new float[fingers.length][];
		for (int i = 0; i < fingers.length; i++) {
			String[] ends = fingers[i].split(">");
			from[i] = point(ends[0]);
			// With no > the last end is also the first, so the finger touches without moving.
			to[i] = point(ends[ends.length - 1]);
		}
		send(view, MotionEvent.ACTION_DOWN, from, 1);
		if (fingers.length > 1) {
			// Finger 1 goes down after finger 0, as pointer index 1, with both pointers in the
			// event.
			send(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
					from, 2);
		}
		// Ten evenly spaced moves; step 10 lands exactly on the end point.
		for (int step = 1; step <= 10; step++) {
			float[][] at = new float[fingers.length][];
			for (int i = 0; i < fingers.length; i++) {
				at[i] = new float[] { from[i][0] + (to[i][0] - from[i][0]) * step / 10,
						from[i][1] + (to[i][1] - from[i][1]) * step / 10 };
			}
			send(view, MotionEvent.ACTION_MOVE, at, fingers.length);
		}
		if (fingers.length > 1) {
			// Finger 1 lifts first, so the final UP carries finger 0 alone.
			send(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
					to, 2);
		}
		send(view, MotionEvent.ACTION_UP, to, 1);
	}

	private static float[] point(String xy) {
		String[] parts = xy.split(",");
		return new float[] { Float.parseFloat(parts[0]), Float.parseFloat(parts[1]) };
	}

	private static void send(View view, int action, float[][] points, int count) {
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			// Pointer ids equal their index, which is what the MotionEvent arrays pair up.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0,
				1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// The event came from obtain's pool and goes back once dispatched.
		event.recycle();
	}
}
