package com.android.quavarel.util;

import java.util.Locale;

public class SizeFormatter {
	
	/**
	 * @param size of any file in bytes.
	 * @return a formatted string of size.
	 */
	public static String formatSize(long size) {
		if(size <= 0) return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// This is floor(log base 1024 of size). Example: 1536 gives 1, printed as "1.50 KB".
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		String locale = Locale.getDefault().getLanguage();
		boolean changeToFr = locale.equalsIgnoreCase("fr");
		// For French, B becomes "o", so "MB" becomes "Mo". Otherwise B is replaced with B.
		String filtered = units[digitGroups].replaceAll("B", changeToFr?"o":""+"B");
		return String.format("%.2f %s", size/Math.pow(1024, digitGroups), filtered);
	}
	
	/**
	 * @param bytes size
	 * @param si true to use SI system of units like kB, false for binary system MiB, KiB
	 * @return formatted size text
	 */
	public static String formatSizeWithBase(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    // exp selects the prefix. Example: 1500 with si gives "1.50 kB", and 2048 without si gives
	    // "2.00 KiB".
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	
}
