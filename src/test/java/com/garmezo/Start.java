/*
 * Runs MainActivity through Robolectric's full lifecycle, then draws its decor view into a bitmap
 * and writes that bitmap as a PNG.
 */
package com.garmezo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the device: the launcher activity is
 * brought up to resumed and visible, and its window is written to target/start.png.
 * Not a test; run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// Runs any work posted to the main looper so that the picture shows the settled screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		// The size comes from the layout pass done by visible(); a zero width or height would make
		// createBitmap fail.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, which under Maven is the
		// project root.
		File png = new File("target/start.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("MainActivity is up; its window: " + png);
	}
}
