/*
 * Routes operations under ./Ext/Sony to a submodule node class found by reflection. The fourth
 * path segment names a class in the ext.sony package. Each call builds a fresh instance with this
 * node's context and engine and forwards the command to it. Paths that name no loadable class get
 * 405, read as absent for Get, or are ignored by CommitAdd. The root is answered here with a fixed
 * list of three children, and ClearCache is not forwarded.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.text.TextUtils;

import com.android.quavarel.util.ReflectUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Sony extends OmaTreeNode {

    public Sony(Context context, OmaTreeEngine e) {
        super(context, e);
    }

    /**
     * Builds the class name from the URI, so ./Ext/Sony/Configuration/X gives
     * ...nodes.ext.sony.Configuration. Returns null when there are fewer than four segments or
     * findClass yields null, and callers treat null as "no such submodule".
     */
    private String getClassName(String locationUri) {
        String path[] = locationUri.split("/");
        // path[3] names the submodule class
        if (path.length < 4) {
            return null;
        }
        System.out.println("package: com.welrerel.omadm.omatree.nodes.ext.sony.");
        System.out.println("pathr: " + TextUtils.join("-", path));
        String pkg = "com.welrerel.omadm.omatree.nodes.ext";
        // The package segment is this class's simple name in lower case, so renaming the class
        // changes where submodules are looked up.
        String className = String.format("%s.%s.%s",pkg, Sony.class.getSimpleName().toLowerCase(), path[3]);
        System.out.println("className is:" + className );
        Class<?> cls = ReflectUtils.findClass(className);
        if (cls == null) {
            return null;
        }
        return className;
    }

    @Override
    public int AddNode(OmaTreeItem Command) {
        String className = getClassName(Command.LocURI);
        if (className != null) {
            // The class is looked up again from the returned name. The submodule needs a (Context,
            // OmaTreeEngine) constructor for createInstance.
            Class<?> cls = ReflectUtils.findClass(className);
            OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(cls,
                    new Class[] { Context.class, OmaTreeEngine.class },
                    new Object[] { context, engine });
            return node.AddNode(Command);
        }
        return 405;
    }

    @Override
    public void ClearCache() {

    }

    @Override
    public void CommitAdd(OmaTreeItem Command) {
        String className = getClassName(Command.LocURI);

        if (className != null) {
            Class<?> cls = ReflectUtils.findClass(className);

            OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(cls,
                    new Class[] { Context.class, OmaTreeEngine.class },
                    new Object[] { context, engine });
            // Each call makes a new instance, so a submodule can carry state from AddNode to
            // CommitAdd only through static fields.
            node.CommitAdd(Command);
        }
    }

    @Override
    public int DeleteNode(String LocURI) {
        String className = getClassName(LocURI);
        if (className != null) {
            Class<?> cls = ReflectUtils.findClass(className);
            OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(cls,
                    new Class[] { Context.class, OmaTreeEngine.class },
                    new Object[] { context, engine });
            return node.DeleteNode(LocURI);
        }
        return 405;
    }

    @Override
    public int ExecuteNode(String mExecute) {
        // The execute argument is used as a location URI for routing.
        String className = getClassName(mExecute);
        if (className != null) {
            Class<?> cls = ReflectUtils.findClass(className);
            OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(cls,
                    new Class[] { Context.class, OmaTreeEngine.class },
                    new Object[] { context, engine });
            return node.ExecuteNode(mExecute);
        }
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String LocURI)  throws Exception {
        //LocURI: ./Ext/Sony
        System.out.println("path: " + LocURI );
        // The root is listed here because getClassName returns null for a path with only three
        // segments.
        if (LocURI.equals("./Ext/Sony")) {
            return new OmaTreeItem(LocURI,
                    "node",
                    null,
                    "DevicePolicies"+"/"+"Configuration"+"/"+"DummyModule3"
            		);
        }
        String className = getClassName(LocURI);
        if (className != null) {
            Class<?> cls = ReflectUtils.findClass(className);
            OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(cls,
                    new Class[] { Context.class, OmaTreeEngine.class },
                    new Object[] { context, engine });
            return node.GetNode(LocURI);
        }
        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem Command) {
        String className = getClassName(Command.LocURI);
        if (className != null) {
            Class<?> cls = ReflectUtils.findClass(className);
            OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(cls,
                    new Class[] { Context.class, OmaTreeEngine.class },
                    new Object[] { context, engine });
            return node.ReplaceNode(Command);
        }
        return 405;
    }
}
