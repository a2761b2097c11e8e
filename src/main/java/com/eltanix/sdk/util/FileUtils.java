/*
 * Keeps the engine resource folders in the app's assets and on disk in step: verifyNeedUpdate and
 * copyAssetsFolder both run the same recursive walk over an asset folder, one comparing and one
 * copying. Callers typically ask verifyNeedUpdate first and copy only when it reports true. The
 * target path is resDir joined to the asset path with no separator in between, so resDir must end
 * with one. Every file is read through drain, which either copies or just counts bytes.
 */
package com.eltanix.sdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the engine resource folders out of the app's assets, so that the engines can open them
 * as files: the asset folder "resource" lands as resDir + "resource/...".
 */
public class FileUtils {
	private final static String TAG = "FileUtils_PASS_Eltanix";

	/**
	 * True when a file of the asset folder is missing under resDir or differs in size.
	 */
	public static boolean verifyNeedUpdate(Context context, String assetDir, String resDir) {
		try {
			// Compare mode: walk reads assets and checks files but never writes.
			return walk(context.getAssets(), assetDir, resDir, false);
		} catch (IOException e) {
			Log.w(TAG, "verifyNeedUpdate " + assetDir + " failed e=" + e);
			// A failed read counts as out of date, so the caller goes on to copy.
			return true;
		}
	}

	/**
	 * Copies the asset folder recursively to resDir + assetDir.
	 */
	public static void copyAssetsFolder(Context context, String assetDir, String resDir) {
		try {
			// The result is ignored: in copy mode walk returns true whenever it reaches a file.
			walk(context.getAssets(), assetDir, resDir, true);
		} catch (IOException e) {
			Log.w(TAG, "copyAssetsFolder " + assetDir + " failed e=" + e);
		}
	}

	/**
	 * Visits each file under asset: copies it when copy is set, else tells whether any is missing
	 * under resDir or differs in size.
	 */
	private static boolean walk(AssetManager assets, String asset, String resDir, boolean copy) throws IOException {
		// A name with no listed children is treated as a file and opened below; if it cannot be
		// opened, the IOException reaches the public caller.
		String[] names = assets.list(asset);
		if (names != null && names.length > 0) {
			boolean differs = false;
			for (String name : names) {
				// The recursion runs for every child even after a difference is found, so a copy
				// never stops partway and a comparison reads every file.
				differs |= walk(assets, asset + "/" + name, resDir, copy);
			}
			return differs;
		}
		// For example resDir "/data/x/" and asset "resource/decoder.conf" give
		// "/data/x/resource/decoder.conf".
		File target = new File(resDir + asset);
		InputStream in = assets.open(asset);
		try {
			if (!copy) {
				// The asset's size is only known by reading it to the end, so the comparison
				// drains the whole stream without writing.
				return !target.isFile() || target.length() != drain(in, null);
			}
			// Creates the missing folders of the path; an existing file is overwritten by the
			// stream below.
			target.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(target);
			try {
				drain(in, out);
			} finally {
				out.close();
			}
			return true;
		} finally {
			// Closed on every path, including the early return of compare mode.
			in.close();
		}
	}

	/** Reads in to its end, writing it to out when there is one; returns the byte count. */
	private static long drain(InputStream in, OutputStream out) throws IOException {
		long total = 0;
		byte[] buffer = new byte[8192];
		int count;
		// Reads up to 8192 bytes at a time until read reports end of stream with -1.
		while ((count = in.read(buffer)) != -1) {
			if (out != null) {
				out.write(buffer, 0, count);
			}
			total += count;
		}
		return total;
	}
}
