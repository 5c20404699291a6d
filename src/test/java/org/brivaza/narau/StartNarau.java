package org.brivaza.narau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: does the host's part only. It starts Narau as the launcher does,
 * then each activity the app starts, and prints what the last screen shows; then it starts the app
 * again, a later run. Each screen is also written to target/start-N.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartNarau extends NarauTestCase {

	@Test
	public void start() throws Exception {
		for(int run = 1; run <= 2; run++) {
			Activity screen = Robolectric.buildActivity(Narau.class).setup().get();
			Intent next;
			while((next = shadowOf(screen).getNextStartedActivity()) != null) {
				Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(started, next).setup().get();
			}
			System.out.println("== Run " + run + ": " + screen.getClass().getSimpleName() + " ==");
			print(screen.getWindow().getDecorView(), "");
			png(screen.getWindow().getDecorView(), new File("target/start-" + run + ".png"));
			// The process ends between two runs.
			newProcess();
		}
	}

	private static void print(View view, String indent) {
		if(view.getVisibility() != View.VISIBLE) {
			return;
		}
		if(view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println(indent + ((TextView)view).getText() + (view.isEnabled() ? "" : "  (disabled)"));
		}
		if(view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>)view).getAdapter();
			for(int i = 0; adapter != null && i < adapter.getCount(); i++) {
				print(adapter.getView(i, null, (ViewGroup)view), indent + "- ");
			}
		} else if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				print(((ViewGroup)view).getChildAt(i), indent);
			}
		}
	}

	private static void png(View root, File file) throws Exception {
		if(root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try(FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("(screen written to " + file + ")");
		}
	}
}
