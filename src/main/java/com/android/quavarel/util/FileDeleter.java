package com.android.quavarel.util;

import java.io.File;
import java.io.IOException;

public class FileDeleter {
	
	/**
	 * One static deleter is shared by every caller, so reset() affects all of them.
	 */
	static private RecursiveDeleter deleter = new RecursiveDeleter();
	
	/**
	 * Tries to delete a file or a directory. If tried to delete a directory, list
	 * of files and folders under that dir are also deleted. 
	 * @param f by reference file to delete.
	 * @return if tasks were successful or not.
	 */
	static public boolean deleteFile(File f) {
		boolean success = true;		
		try {
			// Only an IOException gives false. Any other outcome returns true.
			deleter.deleteRecursively(f);
		} catch (IOException ioe) {
			Logger2.logError(ioe);
			return false;
		}
		
		return success;
	}
	
	/**
	 * A wrapper for improved readability.
	 * @param path a path to delete.
	 * @return success or error state.
	 * @see #deleteFile(File)
	 */
	static public boolean deletePath(String path) {
		return deleteFile(new File(path));
	}
	
	static public void reset() {
		deleter.reset();
	}

	/**
	 * Deletes a tree through FileWalker: each file as it is met, each directory once its entries
	 * are gone. Within FileDeleter this name stands for it, not for the logcat reader of the
	 * package.
	 */
	static class RecursiveDeleter extends FileWalker.WalkListener {
		private File failed;

		void deleteRecursively(File f) throws IOException {
			failed = null;
			FileWalker.walk(f, this);
			if (failed != null)
				throw new IOException("Could not delete " + failed);
		}

		void reset() {
			failed = null;
		}

		@Override
		public void onFile(int index, File file) {
			if (!file.delete())
				failed = file;
		}

		@Override
		public void onDirectoryLeave(int index, int count, File root) {
			if (!root.delete())
				failed = root;
		}
	}
}
