/*
 * Starts the app under Robolectric through its manifest launcher and gives tests shared steps.
 * type performs a tap on a settings entry followed by its dialog's OK, and ring sets the call
 * state and then broadcasts it. windows, toasts, render and describe read back what the app shows.
 * idle and idleUntil run the main looper in real-time slices with short sleeps, so work posted by
 * background threads gets run. start chains these steps from system properties and prints what
 * appears.
 */
package com.syvetor.powermaxcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ipcamera.demo.utils.MyRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric as Android would (see the README), and lends the tests its
 * steps: launching, typing into the settings screen, a ringing call, and reading the windows.
 * Settings are typed as -Dsettings=Key=value,...; -Dphone=N then rings from N.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {

	/**
	 * Typed settings come first, then the screen is printed, then optionally a ring is made and
	 * watched for 3 s.
	 */
	@Test
	public void start() throws Exception {
		MainActivity main = launch();
		// Pairs split on commas and then at the first '='. Values may hold '=' but not ','. For
		// example, "Active=true,DeviceId=A=B" types true and "A=B". Pairs without '=', including
		// the empty default, are skipped.
		for (String pair : System.getProperty("settings", "").split(",")) {
			if (pair.contains("=")) {
				type(main, pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		System.out.println("== screen: " + main.getTitle());
		System.out.println(describe(main.getWindow().getDecorView(), "  "));
		String phone = System.getProperty("phone");
		if (phone == null) {
			return;
		}
		System.out.println("== call ringing from " + phone);
		ring(phone);
		// seen starts with the windows present right after the ring, so only windows opened later
		// are reported.
		List<View> seen = windows();
		int toasts = 0;
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			idle(100);
			// The counter outlives each round, so every toast prints once even though toasts
			// returns the full list.
			for (List<String> shown = toasts(); toasts < shown.size(); toasts++) {
				System.out.println("== toast: " + shown.get(toasts));
			}
			for (View window : windows()) {
				if (!seen.contains(window)) {
					seen.add(window);
					System.out.println("== window opened");
				}
			}
		}
		// After the wait, every window but the activity's is described.
		for (View window : windows()) {
			if (window != main.getWindow().getDecorView()) {
				System.out.println("== window, after 3 s:\n" + describe(window, "  "));
			}
		}
	}

	/** Launches the activity that the manifest names as the launcher. */
	public static MainActivity launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// The class comes from the manifest's launcher entry, so launch follows whatever the
		// manifest declares; the cast fails if it is not MainActivity.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends android.app.Activity> start = Class.forName(intent.getComponent().getClassName())
				.asSubclass(android.app.Activity.class);
		// setup runs create, start and resume; idle then runs anything they posted.
		MainActivity main = (MainActivity) Robolectric.buildActivity(start, intent).setup().get();
		idle(0);
		return main;
	}

	/** Types a value into the settings screen: a tap on the entry, then its dialog's OK. */
	public static void type(MainActivity main, String key, String value) {
		PreferenceScreen screen = main.getPreferenceScreen();
		Preference preference = main.findPreference(key);
		// performItemClick needs the list position, so the root adapter is searched for the entry.
		int position = 0;
		while (screen.getRootAdapter().getItem(position) != preference) {
			position++;
		}
		// A checkbox already in the wanted state is left alone, because a click would toggle it
		// away. Any value but "true" in any case means false.
		if (preference instanceof CheckBoxPreference
				&& ((CheckBoxPreference) preference).isChecked() == Boolean.parseBoolean(value)) {
			return;
		}
		// For an EditTextPreference the click opens its dialog; for a checkbox it toggles the
		// value.
		main.getListView().performItemClick(null, position, position);
		if (preference instanceof EditTextPreference) {
			EditTextPreference text = (EditTextPreference) preference;
			// Pressing OK runs the change listeners and saves, just as a user's OK would.
			text.getEditText().setText(value);
			((AlertDialog) text.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle(0);
	}

	/** As the phone does: the call state turns to ringing, then the phone-state broadcast. */
	public static void ring(String number) {
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The state is set before the broadcast, so receivers that ask TelephonyManager during it
		// already see RINGING with this number.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		idle(0);
	}

	/** The texts of the toasts shown so far. */
	public static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The text is read from the shadow's private field "text".
			texts.add(ReflectionHelpers.<String>getField(shadowOf(toast), "text"));
		}
		return texts;
	}

	/** The windows that the app has added through the window manager. */
	public static List<View> windows() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WINDOW_SERVICE);
		// A copy, so callers may remove entries, as popups does with the activity's window.
		return new ArrayList<View>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
	}

	/** Runs the main looper for about ms milliseconds. */
	public static void idle(long ms) {
		// The do-while runs the looper at least once, even for 0; each round also sleeps 10 ms so
		// background threads can post.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds, for 5 s at most; tells whether it held. */
	public static boolean idleUntil(BooleanSupplier condition) {
		// The condition is checked before every round; false comes back only after 5 s without it
		// holding, and each round is one idle(0).
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(0);
		}
		return true;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/** The first view of the given type in the view, itself included, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		// Depth-first and pre-order, starting with the view itself.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The renderer of the first video surface in the view, or null. */
	public static MyRender render(View view) {
		GLSurfaceView surface = find(view, GLSurfaceView.class);
		if (surface == null) {
			return null;
		}
		try {
			// The renderer lives in GLSurfaceView's private mRenderer field; a reflection failure
			// becomes an AssertionError so the test fails instead of seeing null.
			Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
			renderer.setAccessible(true);
			return (MyRender) renderer.get(surface);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** What a view shows: its texts, its images and its video, one line each. */
	public static String describe(View view, String indent) {
		StringBuilder out = new StringBuilder();
		// Invisible and gone views print nothing, and their children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Checkable comes first because a checkbox is also a TextView, and its state is what
		// matters. A TextView with empty text matches no branch and prints nothing.
		if (view instanceof Checkable) {
			out.append(indent).append("check: ").append(((Checkable) view).isChecked() ? "on" : "off")
					.append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(indent).append(view.getClass().getSimpleName()).append(": ")
					.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			// The size printed is the drawable's intrinsic size, or "none".
			out.append(indent).append("image: ").append(image.getDrawable() == null ? "none"
					: image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight())
					.append('\n');
		} else if (view instanceof GLSurfaceView) {
			MyRender render = render(view);
			out.append(indent).append("video: ").append(render == null ? "no renderer"
					: render.frameCount + " frames, last " + render.width + "x" + render.height).append('\n');
		} else if (view instanceof ViewGroup) {
			// Only groups that match none of the branches above recurse, and their children keep
			// the same indent.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(describe(((ViewGroup) view).getChildAt(i), indent));
			}
		}
		return out.toString();
	}
}
