/*
 * Starts the in-memory portal server, points Settings.ServiceURL and Settings.MapUrl at its port,
 * and only then builds Login_Act through Robolectric's create, start and resume setup, so any
 * request the activity sends reaches the local server. It then prints the text of the visible
 * views and renders the window into a PNG file.
 */
package com.dorravan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import portal.RidesharePortal;

/**
 * The start example (README): starts the portal stand-in, points the app at it and launches the
 * launcher activity as Android does, then prints the screen's texts and writes target/start.png.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		RidesharePortal portal = new RidesharePortal();
		portal.start();
		Settings.ServiceURL = portal.url() + "api/index.php";
		Settings.MapUrl = portal.url() + "api/map.php?";
		Login_Act screen = Robolectric.buildActivity(Login_Act.class).setup().get();
		System.out.println("Application: " + screen.getApplication().getClass().getSimpleName());
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		// setup() has already laid out the decor view, so its width and height are above zero;
		// createBitmap throws on a zero size. NATIVE graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must exist, or FileOutputStream throws; Maven creates it before tests
		// run.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/start.png");
		portal.stop();
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
	 * children. A TextView prints its text and any hint, while other views print only a content
	 * description.
	 */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + text.getText() + hint);
		} else if (view.getContentDescription() != null)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + view.getContentDescription());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
