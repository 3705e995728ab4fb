/*
 * Checks MainScreen: its two buttons, the password dialog that guards the dreams list, and a start
 * test that renders the screen. The start test sizes the screen at 360 by 640 dp at mdpi with
 * native graphics, prints every shown text and writes a PNG under target/. Texts are gathered by a
 * depth-first walk from the window's decor view.
 */
package ru.calnevia.dreamdiary.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.calnevia.dreamdiary.activities.editor.DreamEditorActivity;
import ru.calnevia.dreamdiary.data.MD5Hasher;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** The README's start command: MainScreen, its texts printed and its screen saved as a PNG. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void start() throws Exception {
		// setupActivity runs create, start, resume and visible, so the decor view is laid out and
		// has a size.
		MainScreen activity = Robolectric.setupActivity(MainScreen.class);
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		for (String text : texts) {
			System.out.println(text);
		}
		// These labels only count if their views are shown, since collectTexts skips hidden
		// TextViews.
		assertTrue(texts.contains("See dreams"));
		assertTrue(texts.contains("New dream"));

		// At mdpi one dp is one pixel, so the bitmap takes the decor view's laid-out size, 360
		// pixels wide under the configured qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, otherwise FileOutputStream throws
		// FileNotFoundException and the test fails.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/main-screen.png");
	}

	private static void collectTexts(View view, List<String> texts) {
		// A TextView is a leaf here, and buttons and edit fields count because they extend
		// TextView. isShown also checks the ancestors, so text inside a hidden group is skipped
		// even though the group is still walked.
		if (view instanceof TextView && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void buttonsOpenTheDreamsListAndTheEditor() {
		MainScreen activity = Robolectric.setupActivity(MainScreen.class);
		// getNextStartedActivity removes the intent it returns, so each assertion sees only the
		// launch from its own click.
		activity.findViewById(R.id.Button01).performClick();
		assertEquals(DreamsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.Button02).performClick();
		assertEquals(DreamEditorActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordGateRefusesAWrongPasswordAndLetsTheRightOneThrough() {
		MainScreen activity = Robolectric.setupActivity(MainScreen.class);
		// The preference holds the MD5 hash, not the plain text, so the dialog must hash the input
		// before comparing. commit writes synchronously, before the click.
		activity.getSharedPreferences(SettingsActivity.DREAM_DIARY_PREFS, 0).edit()
				.putBoolean(SettingsActivity.USE_PASSWORD, true)
				.putString(SettingsActivity.PASSWORD, MD5Hasher.hashData("secret")).commit();

		activity.findViewById(R.id.Button01).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText input = (EditText) dialog.findViewById(R.id.pass_input);
		input.setText("wrong");
		dialog.findViewById(R.id.btn_ok).performClick();
		// A wrong entry gives the password_incorrect toast and starts nothing.
		assertEquals(activity.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The same dialog and field are reused, so the dialog stays open after a wrong entry.
		input.setText("secret");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals(DreamsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
