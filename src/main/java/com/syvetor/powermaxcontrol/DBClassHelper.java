/*
 * Places the database shipped in the assets at the app's database path on first use, and leaves an
 * existing file untouched so later starts keep their rows.
 */
package com.syvetor.powermaxcontrol;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Puts the shipped camera database in place on the first start. */
public class DBClassHelper {
	private static final String DB_NAME = "CitySafe.db";
	private final Context context;

	public DBClassHelper(Context context) {
		this.context = context;
	}

	/** Copies assets/CitySafe.db to the app's database path when no database is there yet. */
	public void copyDatabaseFile() throws IOException {
		File target = context.getDatabasePath(DB_NAME);
		if (target.exists()) {
			return;
		}
		// The databases directory may not exist on a fresh install; if mkdirs fails, the
		// FileOutputStream below throws instead.
		target.getParentFile().mkdirs();
		InputStream in = context.getAssets().open(DB_NAME);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Copies in 8 KB chunks until read returns -1 at the asset's end.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The nested finally blocks close the output and then the input, each even when
				// the copy throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
