/*
 * Copies the "tts" asset folder into a folder from Audio.folder and checks verifyNeedUpdate at
 * each step. It must be true before the copy and false right after it. It must be true again once
 * a copied file's content changes and again once that file is deleted.
 */
package com.eltanix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.eltanix.sdk.Audio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Test
	public void copiesAgainOnlyWhenAFileIsMissingOrChanged() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Paths below are built as dir + "tts", so this folder string must end with a separator.
		String dir = Audio.folder();
		assertTrue(FileUtils.verifyNeedUpdate(app, "tts", dir));
		FileUtils.copyAssetsFolder(app, "tts", dir);
		// The test expects the asset folder to copy as exactly three entries.
		assertEquals(3, new File(dir + "tts").list().length);
		assertFalse(FileUtils.verifyNeedUpdate(app, "tts", dir));

		File voice = new File(dir + "tts/libZhangNan_EN.so");
		// Writing one byte keeps the file's name but changes its content, so verifyNeedUpdate has
		// to notice more than whether the file exists.
		Files.write(voice.toPath(), new byte[] {1});
		assertTrue(FileUtils.verifyNeedUpdate(app, "tts", dir));
		// The delete must succeed so that the last check covers a missing file rather than the
		// changed one.
		assertTrue(voice.delete());
		assertTrue(FileUtils.verifyNeedUpdate(app, "tts", dir));
	}
}
