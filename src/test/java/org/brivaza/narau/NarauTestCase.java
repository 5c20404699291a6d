package org.brivaza.narau;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.brivaza.narau.common.AppException;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.download.DownloaderActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device as the app meets it: external storage mounted. Common's static state is cleaned
 * after each test, as the app's quit does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NarauTestCase {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void cleanCommon() throws Exception {
		QuitThread.stopQuitThread();
		newProcess();
	}

	/**
	 * What the end of the app's process clears: Common's state and the screen the downloader
	 * keeps in a static field.
	 */
	public static void newProcess() throws Exception {
		Common.clean();
		Field screen = DownloaderActivity.class.getDeclaredField("currentScreen");
		screen.setAccessible(true);
		screen.set(null, screen.getType().getEnumConstants()[0]);
	}

	/** A first start that has already been made: the next init is not a first run. */
	public static void firstRunDone() throws AppException {
		Common.init(RuntimeEnvironment.getApplication());
		Common.clean();
	}

	/**
	 * Copies the databases the stand-in built (stubs/build/) into the app's folder, where a
	 * download leaves them; the next init opens them.
	 */
	public static void installDatabases() throws IOException {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		for(File db : new File("stubs/build").listFiles((d, name) -> name.endsWith(".db"))) {
			Files.copy(db.toPath(), new File(dir, db.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
