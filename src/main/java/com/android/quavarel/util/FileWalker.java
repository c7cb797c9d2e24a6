package com.android.quavarel.util;

import java.io.File;

public class FileWalker {
	
	/**
	 * Walks depth-first in listFiles order. Enter fires before a directory's children and leave
	 * fires after them. Returns the number of entries below root: 1 for a plain file and 0 for a
	 * missing path.
	 */
	public static int walk(File root, WalkListener listener) {
		if(listener.cancelled) { return 0; };
		if(root.isDirectory() ) {	
			int sum = 0;
			File[] mChildren = root.listFiles();
			
			// The index is taken before recursing, so a directory's enter and leave get the same
			// number.
			int dirIndex = listener.dirIndex++;
			listener.onDirectoryEnter(dirIndex, root);
			
			if(mChildren != null) {
				
				sum += mChildren.length;
				
				for(File child: mChildren) {
					
					// Cancellation is checked per child. Directories already entered still receive
					// onDirectoryLeave.
					if(listener.cancelled) { break; }
					
					if(child.isDirectory()) {
						sum += walk(child, listener);
					} else {
						listener.onFile(listener.fileIndex++, child);
					}
				}
			}
			
			listener.onDirectoryLeave(dirIndex, sum, root);
			return sum;
			
		} else if (root.isFile()) {
			listener.onFile(listener.fileIndex++, root);
			return 1;
		}
		
		return 0;
	}
	
	public static class WalkListener {
		private int fileIndex;
		private int dirIndex;
		/**
		 * A subclass sets this to stop the walk. Counters carry over if the listener is reused.
		 */
		protected boolean cancelled = false;
		
		/**
		 * @return current directory index by the time this method is called
		 */
		public int getDirIndex() { return dirIndex; }
		
		/**
		 * @return current file index by the time this method is called
		 */
		public int getFileIndex() { return fileIndex; }
		
		/**
		 * @param index - index of current file since walk has started
		 * @param file - current file struct
		 */
		public void onFile(int index, File file) {}
		
		/**
		 * @param index - index of current directory since walk has started
		 * @param root - current directory struct
		 */
		public void onDirectoryEnter(int index, File root){}
		
		/**
		 * @param index - index of current directory since walk has started
		 * @param count - count of entries walked under this dir, including sub directories
		 * @param root - current directory struct
		 */
		public void onDirectoryLeave(int index, int count, File root){}
	}
}
