package com.privenix.addokuplus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as the Android host: the launcher intent starts AddokuPlus, it
 * gets window focus as Android gives it, and its screen is written to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddokuPlusStart {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.privenix.addokuplus", AddokuPlus.class.getName());
		// Focus is given after setup, as Android does once the window shows.
		ActivityController<AddokuPlus> controller = Robolectric.buildActivity(AddokuPlus.class, launcher)
				.setup().windowFocusChanged(true);
		View screen = controller.get().getWindow().getDecorView();
		// The decor view must already be laid out; a width or height of 0 makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing gives real pixels only because the class runs with native graphics.
		screen.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The result is ignored, since the directory may already be there.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
