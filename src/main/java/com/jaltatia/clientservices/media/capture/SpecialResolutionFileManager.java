/*
 * Keeps a shared marker file in existence while at least one user holds a reference. The first
 * increment creates the file, and the decrement that brings the count back to zero deletes it.
 */
package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.LogLevel;
import com.jaltatia.clientservices.media.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

class SpecialResolutionFileManager
{
	private static AtomicInteger s_refcount = new AtomicInteger();

	private SpecialResolutionFileManager() {
	}

	public static void incrementRefCount() {
		// Locking on the counter makes each count change and its file action one step, so a create
		// and a delete from different threads cannot interleave. Increments and decrements must be
		// paired.
		synchronized (s_refcount) {
			int refcount = s_refcount.incrementAndGet();
			Logger.logMessage("SpecialResolutionFileManager.incrementRefCount refcount=" + refcount,
					LogLevel.INFO, "MediaEngine");

			if (refcount == 1)
				createFile();
		}
	}

	public static void decrementRefCount() {
		synchronized (s_refcount) {
			int refcount = s_refcount.decrementAndGet();
			Logger.logMessage("SpecialResolutionFileManager.decrementRefCount refcount=" + refcount,
					LogLevel.INFO, "MediaEngine");

			if (refcount == 0)
				deleteFile();
		}
	}

	private static void createFile() {
		Logger.logMessage("SpecialResolutionFileManager.createFile",
				LogLevel.INFO, "MediaEngine");

		// The directory and the file are made readable, writable and executable by every user, not
		// only the owner. createNewFile leaves an existing file in place.
		File dir = new File("/tmp/camhal");
		dir.mkdirs();
		dir.setReadable(true, false);
		dir.setWritable(true, false);
		dir.setExecutable(true, false);

		try {
			File file = new File(dir, "specialresolution.txt");
			file.createNewFile();
			file.setReadable(true, false);
			file.setWritable(true, false);
			file.setExecutable(true, false);
		} catch (IOException e) {
			Logger.logMessage("SpecialResolutionFileManager.createFile " + e.getMessage(),
					LogLevel.ERROR, "MediaEngine");
			e.printStackTrace();

		}
	}

	private static void deleteFile() {
		Logger.logMessage("SpecialResolutionFileManager.deleteFile",
				LogLevel.INFO, "MediaEngine");

		File file = new File("/tmp/camhal/specialresolution.txt");
		if (file.exists())
			file.delete();
	}
}
