/*
 * Starts the app as its launcher would and waits until the state machine is initialized or the
 * client is disabled. It then prints the state and every visible text and writes a screenshot.
 * Nothing is asserted; a person reads the output.
 */
package com.symbol.pttexpress;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

/**
 * The app's start in its host, run by hand (README): TEActivity from its launcher intent on a
 * device with Wi-Fi at 127.0.0.1 and mounted storage. Prints the state and the screen's texts and
 * writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost.device();
		TEActivity activity = AppHost.launch().get();
		AppHost.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// Either outcome ends the wait, so the run shows the screen whether or not the
				// client came up enabled.
				return TEStateMachine.isInitialized() || TEState.getCurrentState() == TEState.CLIENT_DISABLED;
			}
		}, 20000);
		AppHost.settle();

		System.out.println("State: " + TEState.getCurrentState());
		printTexts(activity.getWindow().getDecorView());

		// Measures and lays out at exactly 480 by 800, so the bitmap of the same size holds the
		// whole window; the NATIVE graphics mode makes drawing produce real pixels.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/app-start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// An invisible view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Button extends TextView, so it is checked for first to label it apart.
			String kind = (view instanceof Button) ? "Button" : "Text";
			System.out.println(kind + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
