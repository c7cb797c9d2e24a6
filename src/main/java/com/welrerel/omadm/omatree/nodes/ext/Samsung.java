/*
 * Routes every operation under ./Ext/Samsung to a class named by the fourth URI segment, found by
 * reflection in the package ending in ext.samsung. Each operation rebuilds that class name,
 * creates a new instance through its (Context, OmaTreeEngine) constructor and forwards the call.
 * No node instance is kept between calls, so only static state in the delegates carries over.
 * Paths that resolve to no class give 405, or null for GetNode, and CommitAdd then does nothing.
 * The root ./Ext/Samsung answers directly with its child list.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.text.TextUtils;

import com.android.quavarel.util.ReflectUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Samsung extends OmaTreeNode {
    public Samsung(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    /**
     * "./Ext/Samsung/Foo/Bar" gives "com.welrerel.omadm.omatree.nodes.ext.samsung.Foo". The segment
     * is used as given, so case must match the class name. Returns null if there are fewer than
     * four segments or no such class exists.
     */
    private String getClassName(String locURI) {
        String[] paths = locURI.split("/");
        if (paths.length < 4) {
            return null;
        }

        System.out.println("package: com.welrerel.omadm.omatree.samsung.");
        System.out.println("pathr: " + TextUtils.join("-", paths));
        // getSimpleName lowercased gives "samsung", so the package is
        // com.welrerel.omadm.omatree.nodes.ext.samsung.
        String className = String.format("%s.%s.%s", "com.welrerel.omadm.omatree.nodes.ext", Samsung.class.getSimpleName().toLowerCase(), paths[3]);
        // Only checks that the class exists. Each caller looks it up again with findClass.
        Class<?> clazz = ReflectUtils.findClass(className);
        if (clazz == null) {
            return null;
        }

        return className;
    }

    @Override
    public void ClearCache() {
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        String className = getClassName(item.LocURI);
        int ret = 405;
        if (className != null) {
            Class<?> clazz = ReflectUtils.findClass(className);
            Class<?>[] args = new Class[2];
            args[0] = Context.class;
            args[1] = OmaTreeEngine.class;
            Object[] values = new Object[2];
            values[0] = context;
            values[1] = engine;
            // The delegate is built with this node's context and engine, so its class needs a
            // constructor taking exactly (Context, OmaTreeEngine).
            OmaTreeNode instance = (OmaTreeNode) ReflectUtils.createInstance(clazz, args, values);
            // The delegate's status is returned unchanged. 405 is returned only when no class
            // resolves.
            ret = instance.AddNode(item);
        }

        return ret;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        String className = getClassName(item.LocURI);
        int ret = 405;
        if (className != null) {
            Class<?> clazz = ReflectUtils.findClass(className);
            Class<?>[] args = new Class[2];
            args[0] = Context.class;
            args[1] = OmaTreeEngine.class;
            Object[] values = new Object[2];
            values[0] = context;
            values[1] = engine;
            OmaTreeNode instance = (OmaTreeNode) ReflectUtils.createInstance(clazz, args, values);
            ret = instance.ReplaceNode(item);
        }
        return ret;
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
        // A fresh delegate handles the commit, not the one that handled AddNode, so anything that
        // delegate kept in instance fields is gone by now.
        String className = getClassName(item.LocURI);
        if (className != null) {
            Class<?> clazz = ReflectUtils.findClass(className);
            Class<?>[] args = new Class[2];
            args[0] = Context.class;
            args[1] = OmaTreeEngine.class;
            Object[] values = new Object[2];
            values[0] = context;
            values[1] = engine;
            OmaTreeNode instance = (OmaTreeNode) ReflectUtils.createInstance(clazz, args, values);
            instance.CommitAdd(item);
        }
    }

    @Override
    public int DeleteNode(String LocURI) {
        String className = getClassName(LocURI);
        int ret = 405;
        if (className != null) {
            Class<?> clazz = ReflectUtils.findClass(className);
            Class<?>[] args = new Class[2];
            args[0] = Context.class;
            args[1] = OmaTreeEngine.class;
            Object[] values = new Object[2];
            values[0] = context;
            values[1] = engine;
            OmaTreeNode instance = (OmaTreeNode) ReflectUtils.createInstance(clazz, args, values);
            ret = instance.DeleteNode(LocURI);
        }
        return ret;
    }

    @Override
    public int ExecuteNode(String locURI) {
        String className = getClassName(locURI);
        int ret = 405;
        if (className != null) {
            Class<?> clazz = ReflectUtils.findClass(className);
            Class<?>[] args = new Class[2];
            args[0] = Context.class;
            args[1] = OmaTreeEngine.class;
            Object[] values = new Object[2];
            values[0] = context;
            values[1] = engine;
            OmaTreeNode instance = (OmaTreeNode) ReflectUtils.createInstance(clazz, args, values);
            ret = instance.ExecuteNode(locURI);
        }
        return ret;
    }

    @Override
    public OmaTreeItem GetNode(String LocURI) throws Exception {
        System.out.println("path: " + LocURI);
        // Checked before getClassName, because the root has only three segments and would resolve
        // to nothing. The value lists the child names joined by slashes.
        if (LocURI.equals("./Ext/Samsung")) {
            return new OmaTreeItem(LocURI, "node", null, "EnterpriseInfo/Management/Policy");
        }
        String className = getClassName(LocURI);
        if (className != null) {
            Class<?> clazz = ReflectUtils.findClass(className);
            Class<?>[] args = new Class[2];
            args[0] = Context.class;
            args[1] = OmaTreeEngine.class;
            Object[] values = new Object[2];
            values[0] = context;
            values[1] = engine;
            OmaTreeNode instance = (OmaTreeNode) ReflectUtils.createInstance(clazz, args, values);
            return instance.GetNode(LocURI);
        }
        return null;
    }
}
