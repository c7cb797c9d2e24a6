package com.android.quavarel.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * open() must be called before addFile and close. extractEntry opens the archive file separately
 * each time.
 */
public class ZipArchive {

	private static final int BUFFER_SIZE = 2048;
	private ZipOutputStream output;
	private static final String TAG = "ZipArchive";
	private File file;

	public ZipArchive(File file) throws IOException {
		this.file = file;
		// The path must not be a directory. A missing file is created empty together with its
		// parent directories.
		if (this.file.isDirectory())
			throw new IllegalArgumentException("Directories are not allowed!");
		if (!this.file.exists()) {
			// getParentFile is null for a bare file name, so the absolute path is used here.
			this.file.getAbsoluteFile().getParentFile().mkdirs(); // create missing parents
			this.file.createNewFile();
		}
	}

	public ZipArchive(String path) throws IOException {
		this(new File(path));
	}

	/**
	 * Unzip a file into the directory specified.
	 * 
	 * @param zipFile
	 *            The zip file to be unzipped.
	 * @param destinationDir
	 *            The path to the extraction directory.
	 * @throws IOException
	 *             In case there is a FS access issue.
	 */
	public static final void unzip(File zipFile, File destinationDir) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
		Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

		while (zipFileEntries.hasMoreElements()) {
			ZipEntry entry = zipFileEntries.nextElement();
			File destFile = new File(destinationDir, entry.getName());
			// Any entry whose canonical path leaves destinationDir is rejected, for example
			// "../x".
			if (!isInsideDir(destinationDir, destFile)) {
				throw new IOException("Entry is outside of the target directory: " + entry.getName());
			}
			// A directory entry is only created here, and no data is copied for it.
			if (entry.isDirectory()) {
				if (!destFile.exists())
					destFile.mkdirs();
				continue;
			} else {
				if (!destFile.getParentFile().exists()) {
					destFile.getParentFile().mkdirs();
				}
			}
			StreamUtils.copyStreamToFile(zip.getInputStream(entry), destFile, false, null);
		}
		} finally {
			zip.close();
		}
	}

	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		// The separator is appended so that base "/data/app" does not accept "/data/app2/x".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	public void addFile(File withFile, File entryName) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		BufferedInputStream bis = null;

		try {
			bis = new BufferedInputStream(new FileInputStream(withFile), BUFFER_SIZE);

			// The entry name is entryName's absolute path, resolved against the working directory.
			ZipEntry fileEntry = new ZipEntry(entryName.getAbsolutePath());
			output.putNextEntry(fileEntry);

			int count;
			// The entry stays open here. The next putNextEntry or close ends it.
			while ((count = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
				output.write(buffer, 0, count);
			}
		} finally {
			if (bis != null)
				bis.close();
		}
	}

	public void addEntry(String entryName) throws IOException {
		// The same string serves as both the source path and the entry name.
		addEntryFromPath(entryName, entryName);
	}

	public void addEntryFromPath(String filePath, String entryName) throws IOException {
		addFile(new File(filePath), new File(entryName));
	}

	/**
	 * Closing writes the archive's central directory, and entries added after this fail.
	 */
	public void close() throws IOException {
		output.close();
	}

	public void extractEntry(String entryName, File destination) throws IOException {
		ZipFile zipFile = new ZipFile(file);
		try {

		// getEntry returns null for an unknown name, which makes the next line throw.
		ZipEntry entry = zipFile.getEntry(entryName);
		if (entry.isDirectory()) {
			if (!destination.exists())
				destination.mkdirs();
			return;
		}

		if (!destination.getAbsoluteFile().getParentFile().exists()) {
			destination.getAbsoluteFile().getParentFile().mkdirs();
		}

		InputStream is = null;
		BufferedOutputStream fos = null;
		try {
			is = zipFile.getInputStream(entry);
			fos = new BufferedOutputStream(new FileOutputStream(destination));

			byte[] buffer = new byte[8192];
			int length;
			while (-1 != (length = is.read(buffer))) {
				fos.write(buffer, 0, length);
			}
		} finally {
			// Each stream is closed in its own try, so one failure does not skip the other close.
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					Logger2.logError(ex);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
					Logger2.logError(ex);
				}
			}
		}
		} finally {
			zipFile.close();
		}
	}

	public void open() throws FileNotFoundException {

		// Opening truncates the file and replaces any earlier archive content.
		FileOutputStream dest = new FileOutputStream(this.file);
		output = new ZipOutputStream(new BufferedOutputStream(dest));
	}
}
