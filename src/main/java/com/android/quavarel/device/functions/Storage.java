/*
 * Tracks free and used space for the device's standard storage directories, plus any extra
 * writable volumes found in df output. Each directory gets a StorageRecord that reads StatFs
 * figures into a StorageStats on load and zeroes them on clear. Storage's own load resets,
 * refreshes the four fixed records, then rescans for extra volumes. getPrimaryStorage consults
 * that extra-volume list before anything else.
 */
package com.android.quavarel.device.functions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.android.quavarel.marker.Tag;
import com.android.quavarel.device.utils.ContextSession;
import com.android.quavarel.device.utils.StorageStats;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.RecursiveDeleter;
import com.android.quavarel.util.StreamUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Scanner;

public class Storage extends ContextSession implements Tag {
	/**
	 * Filled only by scanExtraSdCards, in the HashSet's iteration order rather than df's line
	 * order.
	 */
	public final LinkedList<StorageRecord> extraSdCards;
	public final StorageRecord dataStorage;
	public final StorageRecord downloadCacheStorage;
	public final StorageRecord rootStorage;
	public final StorageRecord externalStorage;

	/*
	 * Runs "df" and returns its standard output followed by its error output,
	 * or null if the command could not be run.
	 */
	public static String readDiskUsage() {
		try {
			final Process process = Runtime.getRuntime().exec("df");
			return StreamUtils.readText(process.getInputStream()) + "\n" + StreamUtils.readText(process.getErrorStream());
		} catch (final Exception e) {
			Logger2.logException(e);
		}
		return null;
	}

	/**
	 * Runs df and takes the first whitespace-separated column of each line as a candidate volume;
	 * the header line starting with Filesystem is skipped, and duplicates collapse in the set.
	 */
	private void scanExtraSdCards() {
		try {
			final Process process = Runtime.getRuntime().exec("df");

			final Scanner s = new Scanner(process.getInputStream());
			final HashSet<String> volumes = new HashSet<String>();
			try {
				while (s.hasNextLine()) {
					final String line = s.nextLine();
					final String[] split = line.split("\\s+");
					final String device = split[0];
					if (device.equals("Filesystem"))
						continue;
					volumes.add(device);
				}
			} finally {
				s.close();
			}

			// Remove primary storage paths
			volumes.remove(Environment.getDataDirectory().getPath());
			volumes.remove(Environment.getDownloadCacheDirectory().getPath());
			volumes.remove(Environment.getExternalStorageDirectory().getPath());
			volumes.remove(Environment.getRootDirectory().getPath());
			volumes.remove("/storage/emulated/legacy");

			final Iterator<String> it = volumes.iterator();
			while (it.hasNext()) {
				final String volume = it.next();
				try {
					final File file = new File(volume);
					final StorageRecord sr = new StorageRecord(context, file);
					sr.refresh();
					// A volume is kept only if it is readable, writable and reports a total above
					// zero; a failure on one volume is logged and the scan moves on to the next.
					if (file.canRead() && file.canWrite() && sr.getUsage().getTotal() > 0)
						extraSdCards.add(sr);
				} catch (final Exception e) {
					Logger2.logException(e);
				}
			}
		} catch (final Exception e) {
			Logger2.logException(e);
		}
	}

	public Storage(final Context context) {
		super(context);
		dataStorage = new StorageRecord(context, Environment.getDataDirectory());
		downloadCacheStorage = new StorageRecord(context, Environment.getDownloadCacheDirectory());
		rootStorage = new StorageRecord(context, Environment.getRootDirectory());
		externalStorage = new StorageRecord(context, Environment.getExternalStorageDirectory());
		// Every field is assigned before refresh(), so clearData() and load() never find a null
		// field.
		extraSdCards = new LinkedList<StorageRecord>();

		refresh();
	}

	@Override
	protected void clearData() {
		dataStorage.reset();
		downloadCacheStorage.reset();
		rootStorage.reset();
		externalStorage.reset();
		extraSdCards.clear();
	}

	@Override
	protected void load() {
		reset();
		dataStorage.refresh();
		downloadCacheStorage.refresh();
		rootStorage.refresh();
		externalStorage.refresh();
		// The extra-volume scan runs after the fixed records are refreshed; it only appends to
		// extraSdCards and never removes from it.
		scanExtraSdCards();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("DataStorage: ").append(dataStorage.toString()).append("\n");
		sb.append("DownloadCacheStorage: ").append(downloadCacheStorage.toString()).append("\n");
		sb.append("RootStorage: ").append(rootStorage.toString()).append("\n");
		sb.append("ExternalStorage: ").append(externalStorage.toString()).append("\n");
		// Cards are joined with "], [" inside outer brackets, so two records print as [a], [b] and
		// an empty list as [].
		sb.append("ExtraSdCards: ").append("[").append(TextUtils.join("], [", extraSdCards)).append("]");
		return sb.toString();
	}

	public StorageRecord getPrimaryStorage() {
		// An extra volume always wins; otherwise removable external storage is returned. With no
		// extra volumes and non-removable external storage the result is null, so callers must
		// handle null.
		if (!extraSdCards.isEmpty())
			return extraSdCards.getFirst();
		final boolean isRemovable = isExternalStorageRemovable();
		final boolean isEmulated = isExternalStorageEmulated();
		if (isRemovable)
			return externalStorage;
		return isEmulated && !extraSdCards.isEmpty() ? extraSdCards.getFirst() : null;
	}

	@SuppressLint("NewApi")
	public boolean isExternalStorageEmulated() {
		// Below Honeycomb the platform call is unavailable, so storage is reported as not
		// emulated.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return false;

		return Environment.isExternalStorageEmulated();
	}

	public boolean isExternalStorageRemovable() {
		// GT-I9001 is always reported as having non-removable external storage
		if ("GT-I9001".equals(Build.MODEL))
			return false;
		// Below Gingerbread the platform check is unavailable, and external storage is assumed
		// removable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return true;
		return Environment.isExternalStorageRemovable();
	}

	public static class StorageRecord extends ContextSession {
		private String path;
		private StorageStats usage;

		public StorageRecord(final Context context, final File path) {
			super(context);
			this.path = path.getPath();
			usage = new StorageStats();
		}

		public String getPath2() {
			return path;
		}

		public StorageStats getUsage() {
			return usage;
		}

		@Override
		protected void clearData() {
			usage.setStats(0L, 0L, 0L);
		}

		@Override
		protected void load() {
			// A record whose path is literally tmpfs keeps its previous figures, since load
			// returns before StatFs is built.
			if (path.equals("tmpfs")) {
				Logger2.info(RecursiveDeleter.TAG, "Cannot refresh tmpfs", context);
				return;
			}

			final StatFs stat = new StatFs(path);
			final long total, available, used;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				total = stat.getBlockCountLong() * stat.getBlockSizeLong();
				available = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			} else {
				// Older APIs return int counts, so both factors are widened to long before
				// multiplying; otherwise 1,000,000 blocks of 4096 bytes (4,096,000,000) would
				// overflow the int limit of 2,147,483,647.
				total = (long) stat.getBlockCount() * (long) stat.getBlockSize();
				available = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
			}
			// Used space is derived rather than read: 10 GB total with 3 GB available gives 7 GB
			// used.
			used = total - available;

			usage.setStats(total, used, available);
		}

		@Override
		public String toString() {
			return String.format("path=%s, usage=%s", path, usage + "");
		}
	}
}
