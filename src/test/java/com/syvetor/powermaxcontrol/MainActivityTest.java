/*
 * Launches the app through its manifest launcher and checks that the settings screen lists every
 * entry. It checks that the panel number typed there lands in both the preferences file and
 * GlobalVar. It also checks that the database is copied only once, so rows added after the first
 * launch survive a relaunch.
 */
package com.syvetor.powermaxcontrol;

import static com.syvetor.powermaxcontrol.StartApp.describe;
import static com.syvetor.powermaxcontrol.StartApp.launch;
import static com.syvetor.powermaxcontrol.StartApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainActivityTest {

	@Test
	public void opensOnTheSettingsKeepsThePanelNumberAndCopiesTheDatabaseOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = launch();
		// describe lists the texts of visible views, so each entry's title must appear in it.
		String screen = describe(main.getWindow().getDecorView(), "");
		for (String entry : new String[] {"Active", "User name", "Camera DID", "Camera password",
				"HTTP camera address", "HTTP camera port", "Alarm panel phone number"}) {
			assertTrue(entry, screen.contains(entry));
		}
		// The first launch copied the shipped file, which has no cameras.
		assertTrue(app.getDatabasePath("CitySafe.db").exists());
		assertEquals(0, main.dataBaseHelper.SqlParamGetCount());

		type(main, "PhoneNumber1", "0501234567");
		assertEquals("0501234567", app.getSharedPreferences("com.syvetor.citysafe.SharePreffs1",
				Context.MODE_PRIVATE).getString("PhoneNumber1", null));
		assertEquals("0501234567", GlobalVar.SystemPhoneNumber);
		main.dataBaseHelper.SqlInsertNew("Gate", "gate.local", "80", "admin", "pw", "1", "/video");

		// Clearing the static before relaunching shows that the value comes back from the
		// preferences file, not from the earlier run.
		GlobalVar.SystemPhoneNumber = null;
		MainActivity again = launch();
		assertEquals("0501234567", GlobalVar.SystemPhoneNumber);
		// The row added before survives, so the second launch did not copy the asset over the
		// existing file.
		assertEquals(1, again.dataBaseHelper.SqlParamGetCount());
	}
}
