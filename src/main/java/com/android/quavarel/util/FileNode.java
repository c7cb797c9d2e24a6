package com.android.quavarel.util;

import java.io.File;
import java.util.LinkedList;

/**
 * Represents any file of type File and recursively traversable sub paths. Can be
 * linked to a higher level file object via parent reference. Useful for traversing
 * trees of files in a convenient way.
 */
public class FileNode {
	
	public long size; // total size of files under this tree
	public File dir; // directory this node represents
	public LinkedList<File> files; // files under the dir
	public LinkedList<FileNode> subDirs; // other file objects under dir 
	public int depth; // root is 0 
	public int fileCount; // total files under this tree
	public int dirCount; // total directories under this tree
	private FileNode parent;
	
	public FileNode(File dir) {
		this.dir = dir;
		this.files = new LinkedList<File>();
		this.subDirs = new LinkedList<FileNode>();
	}

	/**
	 * Lists the directory's files before recursing into subdirectories. Each child directory's
	 * totals are added only if acceptDir accepts it. Totals are added to and never reset, so scan
	 * a fresh node. Returns acceptDir of this node.
	 */
	public static boolean scan(FileNode node, FileNodeFilter filter) {
		
		final FileNode root = node;
		final FileNodeFilter _filter = filter;
		
		/* First, collect files and folders */
		final LinkedList<File> unwalked = new LinkedList<File>(); 	
		File parent = node.dir;
		// listFiles returns null when dir is not a readable directory, and the node then stays
		// empty.
		File[] children = parent.listFiles();
		
		if(children != null) {
			for(File child: children) {
				
				// Entries that are neither a file nor a directory are skipped.
				if(child.isFile()) {
					boolean useFile = _filter.acceptFile(child);
					if(useFile == true) {
						root.fileCount ++;
						root.size += child.length();
						root.files.add(child);
					}
					
				} else if(child.isDirectory()) {
					unwalked.add(child);
				}
				
			}
		}
		
		/* Second, since we have collected a list of files to traverse, traverse them*/
		for(File each: unwalked) {
			
			FileNode eachNode = new FileNode(each);
			// parent is used only by toString.
			eachNode.parent = root;
			eachNode.depth = root.depth + 1;
			
			boolean include = scan(eachNode,_filter);
			if(include) {
				root.size += eachNode.size;
				// The +1 counts the child directory itself. Example: a child holding 2 accepted
				// subdirectories adds 3.
				root.dirCount += eachNode.dirCount + 1;
				root.fileCount += eachNode.fileCount;
				root.subDirs.add(eachNode);
			}
			
		}
		
		// acceptDir runs after the subtree scan, so it sees final counts and size.
		boolean include = filter.acceptDir(root);
		return include;
	}

	/**
	 * @param node the tree to print
	 */
	public static void printNode(FileNode node) {
		// Prints the node before its children, so output is in pre-order.
		Logger2.logPrinter.printNode(node);
		Logger2.logPrinter.printLine("-----");
		for(FileNode each: node.subDirs) {
			printNode(each);
		}
	}
	
	/**
	 * Calls 'scan' method with a default file filter that outputs all files and folders
	 */
	public void scanAll() {
		// Accepts everything, so the totals cover the whole tree.
		scan(new FileNodeFilter() {
			@Override
			public boolean acceptFile(File file) { return true; }
			@Override
			public boolean acceptDir(FileNode node) { return true; }});
	}
	
	/**
	 * @param filter is called for each file and folder encountered (top to bottom).
	 */
	public void scan(FileNodeFilter filter) { scan(this, filter); }

	/**
	 * @param recursive true calculates the large sum of a recursive scan while false 
	 * only enumerates immediate folders under this dir object. For 'recursive=true' 
	 * run the scan method first.
	 * @return count of directories
	 */
	public int getDirCount(boolean recursive) { return recursive ? dirCount : subDirs.size(); }
	
	/**
	 * @see #getDirCount(boolean)
	 */
	public int getFileCount(boolean recursive) { return recursive ? fileCount :  files.size(); }
	/**
	 * @return level in tree (0 is root)
	 */
	public int getDepth() { return depth; }

	public String indent() {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<depth;i++) {
			sb.append("\t");
		}
		return sb.toString();
	}
	
	/**
	 * @return in-use bytes of all files under this root
	 */
	public long getSize() { return size; }
	
	/**
	 * Walks and calls 'printNode' for all file objects under it.
	 */
	public void printTree() {
		printNode(this);
	}
	
	@Override
	public String toString() {
		String _indent = indent();
		StringBuilder sb = new StringBuilder();
		sb.append(_indent).append("dir=" + dir).append("\n");
		sb.append(_indent).append("size=" + size).append("\n");
		sb.append(_indent).append("sub_files=" + files.size()).append("\n");
		sb.append(_indent).append("sub_dirs=" + subDirs.size()).append("\n");
		sb.append(_indent).append("depth=" + depth).append("\n");
		sb.append(_indent).append("nfiles=" + fileCount).append("\n");
		sb.append(_indent).append("ndirs=" + dirCount).append("\n");
		sb.append(_indent).append("parent=" + (parent == null? null : parent.dir)).append("\n");
		
		return sb.toString();
	}

	public interface FileNodeFilter {
		public boolean acceptFile(File file);
		public boolean acceptDir(FileNode node);
	}
}
