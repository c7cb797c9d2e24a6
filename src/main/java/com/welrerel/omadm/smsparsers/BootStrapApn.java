/*
 * Stores one bootstrap APN setup, a hipri address and an APN.Carrier, as a Java-serialized object
 * in a single file under the app's private "bootstrap" directory. save writes the current object
 * over any existing copy, and load reads it back. The file is the only state the two calls share,
 * so load returns an equal object only after a successful save. Both methods log failures through
 * Logger2 and report them through their return value (null or false) instead of throwing.
 */
package com.welrerel.omadm.smsparsers;

import android.content.Context;

import com.android.quavarel.device.functions.APN;
import com.android.quavarel.util.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BootStrapApn implements Serializable {
	
	private static final long serialVersionUID = 7020693347857646254L;

	public static final String TAG = BootStrapApn.class.getSimpleName();
	
	private static final String FILEPATH = "bootstrap";
	private static final String FILENAME = "apn.serialized";
	
	/**
	 * load and save both resolve the path here, so they always address the same file; getDir
	 * returns the private directory and creates it if it does not exist yet.
	 */
	private static File getFile(Context context) {
		File filePath = context.getDir(FILEPATH, Context.MODE_PRIVATE);
		File file = new File(filePath.getAbsolutePath() + File.separator + FILENAME);
		return file;
	}
	
	//persitence
	public String hipri_address;
	/**
	 * writeObject serializes both fields, so save succeeds only when the Carrier object graph is
	 * itself serializable; otherwise the exception is caught in save and it returns false.
	 */
	public APN.Carrier apn;
	
	/**
	 * Returns null when the file is absent, and also when opening, reading or casting the stored
	 * object throws; such exceptions are logged here and never reach the caller.
	 */
	public static BootStrapApn load(Context context) {
		BootStrapApn result = null;
		File file = getFile(context);
		if(file.exists()) {
			try {
				BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(file));
				ObjectInput input;
				try {
					input = new ObjectInputStream(buffer);
				} catch(IOException headerException) {
					buffer.close();
					throw headerException;
				}
				try {
					result = (BootStrapApn) input.readObject();
					Logger2.debug(TAG, "===loaded bootstrap===", context);
					Logger2.debug(TAG, ""+result, context);
					Logger2.debug(TAG, "======================", context);
				} finally {
					input.close();
				}
				return result;
			} catch(Exception exception) {
				Logger2.exception(exception);
			}
		}
		Logger2.debug(TAG, "loaded bootstrap: null", context);
		return null;
	}
	
	@Override
	public boolean equals(Object object) {
		// Fields are compared with null awareness: two instances whose fields are both null are
		// equal, while null against a non-null value is not.
		boolean result = false;
		if(object instanceof BootStrapApn) {
			BootStrapApn that = (BootStrapApn) object;
			boolean a = (this.hipri_address == null) ? (that.hipri_address == null) : this.hipri_address.equals(that.hipri_address);
			boolean b = (this.apn == null) ? (that.apn == null) : this.apn.equals(that.apn);
			result = (a && b);
		}
		return result;
	}
	
	/**
	 * Deletes and recreates the file before writing, so no earlier copy is kept. It returns true
	 * only after writeObject and close both complete; any exception along the way is logged and
	 * yields false.
	 */
	public boolean save(Context context) {
		boolean success = false;
		try {
			File file = getFile(context);
			if(file.exists()) {
				file.delete();
			}
			file.createNewFile();
			BufferedOutputStream buffer = new BufferedOutputStream(new FileOutputStream(file), 16384);
			ObjectOutput output = new ObjectOutputStream(buffer);
			try {
				output.writeObject(this);
				Logger2.debug(TAG, "===saved bootstrap===", context);
				Logger2.debug(TAG, ""+this, context);
				Logger2.debug(TAG, "======================", context);
			} finally {
                // Closing the object stream flushes the 16 KiB buffer to the file. Because success
                // is set only after this returns, a failed flush also counts as a failed save.
                output.close();
            }
			success = true;
		} catch(Exception exception) {
			Logger2.exception(exception);
			Logger2.debug(TAG, "unable to save", context);
		}
		return success;
	}
	
	@Override
	public String toString() {
		String _hipri_address = "hipri_address: " + hipri_address;
		String _apn = "settings: " + this.apn;
		return _hipri_address + "\n" + _apn;
	}
}
