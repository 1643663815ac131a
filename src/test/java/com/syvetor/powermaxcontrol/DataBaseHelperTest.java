/*
 * Exercises the camera table through DataBaseHelper's add, edit, delete and read methods on the
 * database the app really opens, and reads smsuserlist rows inserted by hand. Lookups go either by
 * row id or by 0-based position.
 */
package com.syvetor.powermaxcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {
	private DataBaseHelper db;

	@Before
	public void open() throws Exception {
		// Launching the app copies and opens the database just as a real start does, and returns
		// the activity's helper.
		db = StartApp.launch().dataBaseHelper;
	}

	@Test
	public void camerasAddedEditedAndDeletedReadBackByIndexPositionAndCount() {
		db.SqlInsertNew("Gate", "gate.local", "80", "admin", "pw", "1", "/video");
		db.SqlInsertNew("Shop's door", "door.local", "8080", "user", "secret", "2", "/mjpg");
		assertEquals(2, db.SqlParamGetCount());
		// SqlCameraParam takes a row id: the first insert is id 1 and the second is id 2.
		assertEquals("Gate", db.SqlCameraParam("CameraName", 1));
		assertEquals("Shop's door", db.SqlCameraParam("CameraName", 2));
		// SqlParamByPos takes a 0-based position, so 1 is the second row inserted, whose port is
		// 8080.
		assertEquals("8080", db.SqlParamByPos("Port", 1));

		// The edit matches the id given as a string and changes only that row; row 2 keeps its
		// name.
		db.SqlEditCamera("1", "Garage", "garage.local", "81", "admin", "pw2", "3", "/live");
		assertEquals("Garage", db.SqlCameraParam("CameraName", 1));
		assertEquals("3", db.SqlCameraParam("Type", 1));
		// The edited row is still at position 0.
		assertEquals("garage.local", db.SqlParamByPos("Ip", 0));
		assertEquals("Shop's door", db.SqlCameraParam("CameraName", 2));

		// After the delete, id 1 reads null and the remaining row moves up to position 0.
		db.SqlDeleteCamera("1");
		assertEquals(1, db.SqlParamGetCount());
		assertNull(db.SqlCameraParam("CameraName", 1));
		assertEquals("Shop's door", db.SqlParamByPos("CameraName", 0));
	}

	@Test
	public void anUnknownIndexFieldOrPositionGivesNull() {
		db.SqlInsertNew("Gate", "gate.local", "80", "admin", "pw", "1", "/video");
		// An unknown id, an unknown column and a position past the last row all give null rather
		// than throwing.
		assertNull(db.SqlCameraParam("CameraName", 9));
		assertNull(db.SqlCameraParam("NoSuchField", 1));
		assertNull(db.SqlParamByPos("CameraName", 1));
	}

	@Test
	public void theSmsUsersListReadsIdDashNameForEachRowAndIsEmptyForAnEmptyTable() {
		// An empty table gives an empty list, not null.
		assertTrue(db.SqlGetSmsUsersList().isEmpty());
		// The rows go in through the helper's open db field, and each reads back as id, a dash and
		// CameraName, in insert order.
		db.db.execSQL("INSERT INTO smsuserlist (id, CameraName) VALUES (?, ?)", new Object[] {3, "Gate"});
		db.db.execSQL("INSERT INTO smsuserlist (id, CameraName) VALUES (?, ?)", new Object[] {7, "Door"});
		assertEquals(Arrays.asList("3-Gate", "7-Door"), db.SqlGetSmsUsersList());
	}
}
