package com.android.quavarel.mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.util.FileWalker;
import com.android.quavarel.util.Logger2;

import java.io.File;

/**
 * Shared base for media-store operations. Each delete method logs any exception and returns false,
 * and returns true otherwise.
 */
abstract class MediaContentBase implements MediaOperations { 
	
	// Base constructor
	protected MediaContentBase(Context context, DeviceAdminController functions) {
		this.context = context;
		this.functions = functions;
		this.resolver = context.getContentResolver();
	}

	
// Variables
	protected Context context;
	protected DeviceAdminController functions;
	protected ContentResolver resolver;

	
// Methods	
	/**
	 * Deletes the files whose paths the 'uri' query returns
	 * @param uri
	 * @return success
	 */
	protected boolean deleteFilesOf(Uri uri) {
		functions.reset();
		Cursor cursor = null;
		try {
			String[] columns = new String[] {MediaStore.MediaColumns.DATA};
			cursor = resolver.query(uri, columns, null, null, null);
			// Each row's DATA column is treated as a file path. Only an exception returns false,
			// for example a null cursor failing on moveToFirst. Failed single deletes still return
			// true.
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String path = cursor.getString(0);
				File file = new File(path);
				file.delete(); // result of each single delete is ignored
			} 
		} catch (Exception ex) {
			Logger2.logError(ex);
			return false;
		} finally {
			// Closing in finally releases the cursor on both the success and the error path.
			if(cursor != null) cursor.close();
		}
		return true;
	}
	
	/**
	 * @param uri
	 * @return boolean success
	 */
	protected boolean deleteAll(Uri uri) {
		// A null selection with null args deletes every row the uri addresses.
		return deleteWhere(uri, null, null);
	}
	
	/**
	 * @param uri
	 * @param selection
	 * @param args
	 * @return success
	 */
	protected boolean deleteWhere(Uri uri, String selection, String[] args) {
		functions.reset();
		try {
			context.getContentResolver().delete(uri, selection, args);
		} catch (Exception ex) {
			Logger2.logError(ex);
			return false;
		} 
		return true;
	}
	
	
	/**
	 * @param uri
	 * @return array of ids
	 */
	protected long[] queryIds(Uri uri) {
		Cursor cursor = null;
		try {
			String[] columns = new String[] {MediaStore.MediaColumns._ID};
			cursor = resolver.query(uri, columns, null, null, null);
			// The array is sized by row count and filled by cursor position, so ids keep query
			// order. Exceptions are not caught here and reach the caller.
			long[] ids = new long[cursor.getCount()];
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				ids[cursor.getPosition()] = cursor.getLong(0);
			} 
			return ids;
		} finally {
			if(cursor != null) cursor.close();
		}
	}
	
	/**
	 * Deletes entries from content resolver one by one
	 * @param uri
	 * @return success
	 */
	protected boolean deleteById(Uri uri) {
		
		functions.reset();

		try {
			long[] ids = queryIds(uri);
			if(uri == null) { return false; }
			for(long id: ids) {
				Uri path = ContentUris.withAppendedId(uri, id);
				// One delete is issued per row, on the uri with that row's id appended.
				resolver.delete(path, null, null);
			}
			return true;
		} catch (Exception ex) {
			Logger2.logError(ex);
			return false;
		}
	}
	
	/**
	 * Files are deleted as they are visited and directories when they are left, so each directory
	 * is already emptied before its own delete. With rootInclude false the root directory itself
	 * is kept. Single delete failures are only logged, so false means the walk itself threw.
	 */
	protected boolean deleteFileTree(File root, boolean rootInclude) {
		functions.reset();
		
		FileWalker.WalkListener listener = new FileWalker.WalkListener() {
			@Override
			public void onFile(int index, File file) {
				deleteQuietly(file);
			}
			@Override
			public void onDirectoryLeave(int index, int count, File dir) {
				if(!rootInclude && root.equals(dir)) { return; }
				deleteQuietly(dir);
			}
			private void deleteQuietly(File file) {
				try {
					file.delete();
				} catch (Exception ex) {
					Logger2.logError(ex);
				}
			}
		};
		
		try {
			FileWalker.walk(root, listener);
		} catch (Exception ex) {
			Logger2.logError(ex);
			return false;
		}
			
		return true;
	}
	
}
