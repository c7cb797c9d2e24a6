/*
 * Handles Replace on ./Ext/ShowSettings by turning the command data into an Intent, showing an
 * attention alert for the parsed duration and starting the activity that Intent names. Every other
 * operation returns 405, returns nothing or does nothing.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welrerel.omadm.activities.util.AttentionFactory;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class ShowSettings extends OmaTreeNode {
    private static final String TAG = "ShowSettings";
    /**
     * Set as a side effect of parse and read afterwards by ReplaceNode. Because it is static, a
     * value from an earlier command stays in effect until ClearCache restores -1.
     */
    private static long duration = -1;
    public ShowSettings(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    /**
     *
     * @param intent
     * duration=x;
     * action=xxx;
     * component=xxx;
     * @return the intent to start, or null if there is nothing to parse
     */
    private Intent parse(String intent) {
        String entries[] = intent.split(";");
        if (entries == null || entries.length == 0) {
            return null;
        }
        Intent i = new Intent();
        // Data such as action=A;component=P#C;duration=5 is read entry by entry. An entry without
        // '=', including empty data, makes the whole parse fail. Unknown keys are ignored.
        for (String line : entries) {
            String split[] = line.split("=");
            if (split.length < 2) { return null; }
            String key = split[0];
            // Only the text between the first and second '=' is kept, so action=a=b sets the
            // action a.
            String value = split[1];
            if ("duration".equalsIgnoreCase(key)) {
                duration = Long.parseLong(value);
            } else if ("action".equalsIgnoreCase(key)) {
                i.setAction(value);
            } else if ("component".equalsIgnoreCase(key)) {
                // The component value has the form package#class. Without a '#' the parse fails.
                String cv[] = value.split("#");
                if (cv.length < 2) { return null; }
                String pkg = cv[0];
                String cls = cv[1];
                i.setComponent(new ComponentName(pkg, cls));
            }
        }
        return i;
    }

    @Override
    public int AddNode(OmaTreeItem Command) {
        return 405;
    }

    @Override
    public void ClearCache() {
        duration = -1;
    }

    @Override
    public void CommitAdd(OmaTreeItem Command) {

    }

    @Override
    public int DeleteNode(String LocURI) {
        return 405;
    }

    @Override
    public int ExecuteNode(String mExecute) {
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String LocURI) {
        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem Command) {
        if (Command.LocURI.equalsIgnoreCase("./Ext/ShowSettings")) {
            // here, we show the requested settings screen for the parsed duration
            Intent intent = parse(Command.Data);
            if (intent == null) {
                // Data that cannot be parsed is reported as 501 rather than 405.
                return 501;
            }
            // This flag lets startActivity run from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AttentionFactory.createShowSettingsAlerts(context).showFor(duration);
            context.startActivity(intent);
            return 200;
        }

        return 405;
    }
}
