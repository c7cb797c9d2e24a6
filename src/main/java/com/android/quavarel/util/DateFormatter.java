package com.android.quavarel.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

	/**
	 * @param mills time in milliseconds since the epoch
	 * @param strformat SimpleDateFormat pattern
	 * @return formatted date time string
	 */
	public static String formatDate(Long mills, String strformat){
		// A new formatter is made per call, using the default locale and time zone. A null mills
		// throws on unboxing.
		SimpleDateFormat formatter = new SimpleDateFormat(strformat);
		
		return formatter.format(new Date(mills));
	}
}
