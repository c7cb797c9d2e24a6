/*
 * Serves two read-only leaves as Base64 text. "./CrashReport" returns the crash report file
 * supplied by the engine's MobitSync and then deletes it, and "./LoggerData" returns log.txt from
 * the app's files directory. Add, replace, execute and delete all return 405.
 */
package com.welrerel.omadm.omatree.nodes;

import android.content.Context;
import android.util.Base64;

import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.SizeFormatter;
import com.welrerel.omadm.R;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.welrerel.omadm.util.Zlib;

import java.io.File;

public class CrashReport extends OmaTreeNode {
    private static final String TAG = "CrashReport";
    private Context context;
    /**
     * Read from the use_old_crash_report resource: when true, the whole crash file is
     * zlib-deflated; when false, it is sent raw and trimmed to MaxLogfileSize.
     */
    private final boolean use_old_crashreport;

	/**
	 * 2 * 1024 * 1024 = 2097152 bytes, the same figure shown in the trim note through
	 * SizeFormatter.
	 */
	private static final int MaxLogfileSize = 2 * 1024 * 1024; // Allow files up to 2 MB

	public CrashReport(Context context, OmaTreeEngine client) {
		super(context, client);
        use_old_crashreport = context.getResources().getBoolean(R.bool.use_old_crash_report);
        this.context = context;
	}

    @Override
    public OmaTreeItem GetNode(String locURI) {
        Logger2.log(TAG, "We are in the crash report", context);
        if ( locURI.equals("./CrashReport") )
        {
            Logger2.debug(TAG, "Getting crash report", context);

            File crashReport = engine.getMobitSync().getCrashReport();
            if ( !crashReport.exists() )
            {
                Logger2.debug(TAG, "Crash report doesn't exist", context);
                return null;
            }

            // Flag 0 is Base64.DEFAULT. In the trimmed form the note text is passed to
            // GetFileAsBytes along with the size limit.
            String crashReportEncoded = use_old_crashreport ?
                Base64.encodeToString( Zlib.deflate(MobitUtils.GetFileAsBytes(crashReport)), 0) :
                Base64.encodeToString( MobitUtils.GetFileAsBytes(crashReport, MaxLogfileSize, "\n--> Log file was trimmed to size of " + SizeFormatter.formatSize(2097152L) ), 0);
            OmaTreeItem item = new OmaTreeItem("./CrashReport", "chr", null,
                    crashReportEncoded);

            // The file is deleted after encoding, so another get returns null until a new report
            // is written.
            crashReport.delete();

            return item;
        }
        else if  ( locURI.equals("./LoggerData") ) {
        
	    	File logfile = new File(context.getFilesDir() + "/log.txt");
	    	if(!logfile.exists()) {
		    	Logger2.log(TAG, "Log report doesn't exist", context);
		    	// A missing log is answered with a message instead of null, and an existing log
		    	// file is never deleted.
		    	return new OmaTreeItem(locURI, "chr", null, "Log report does not exist");
	    	} else {
		    	String loggerDataEncoded = Base64.encodeToString( MobitUtils.GetFileAsBytes(logfile, MaxLogfileSize, "\n--> Log file was trimmed to size of " + SizeFormatter.formatSize(2097152L) ), 0);
		    	return new OmaTreeItem(locURI, "chr", null, loggerDataEncoded);
	    	}
        }
        return null;
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        return 405;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        return 405;
    }

    @Override
    public int ExecuteNode(String locURI) {
        return 405;
    }

    @Override
    public int DeleteNode(String locURI) {
        return 405;
    }

    @Override
    public void ClearCache() {
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
    }
}
