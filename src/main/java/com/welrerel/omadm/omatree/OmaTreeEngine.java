/*
 * Dispatches OMA-DM operations on tree URIs to node classes found by reflection. For a Get, Add,
 * CommitAdd, Delete, Replace or Exec call, getClassName maps the URI to a class under the nodes
 * package. A new instance of that class is then built from this context and engine, and the call
 * is forwarded to it, so no node object is reused between calls. Separately, getFunction creates
 * Tag helpers on their own looper threads and caches one per class in a shared map, and
 * removeFunction drops a cached helper so that the next request builds a new one.
 */
package com.welrerel.omadm.omatree;

import android.content.Context;
import android.os.Looper;

import com.android.quavarel.marker.Tag;
import com.android.quavarel.util.CallbackWaiter;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.ReflectUtils;
import com.welrerel.omadm.MobitSync;

import java.util.HashMap;

public class OmaTreeEngine {
	
	private static final String TAG = OmaTreeEngine.class.getSimpleName();
	private Context context;
	/**
	 * Helper cache keyed by class. It is written from the background thread in getFunction and
	 * read by the caller after waiting.
	 */
	private HashMap<Class<? extends Tag>,Tag> map;
	private MobitSync sync;
	
	public OmaTreeEngine(Context context, MobitSync sync){
		this.context    = context;
		this.map		= new HashMap<>();
		this.sync 		= sync;
	}
	
	public void ClearAllCache(){
		OmaTreeNode.ClearAllCache(context);
	}
	
	public OmaTreeItem GetNode(String LocURI) throws Exception{
		// The root "." is answered directly with its fixed child list, without looking up any node
		// class.
		if(LocURI.equals(".")){
			return new OmaTreeItem(LocURI, Constants.OmaTreeNodeConstants.FORMAT_NODE, null, "AP/CrashReport/DevDetail/DevInfo/Ext/TerminalSecurity");
		}
		String classPath = getClassName(LocURI);
		if(classPath!=null){
			Logger2.instance.log(classPath);
			Class<?> aclass = ReflectUtils.findClass(classPath);
			// Every node class needs a constructor taking a Context and an OmaTreeEngine, because
			// that exact signature is requested here.
			OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(aclass, new Class[]{Context.class,OmaTreeEngine.class}, new Object[]{context,this});
			return node.GetNode(LocURI);
		}
		// An unknown URI gives null here, while the other operations return COMMAND_NOT_ALLOWED.
		return null;
	}
	
	public int AddNode(OmaTreeItem locItem){
		String classPath = getClassName(locItem.LocURI);
		if(classPath!=null){
			Class<?> aclass = ReflectUtils.findClass(classPath);
			OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(aclass, new Class[]{Context.class,OmaTreeEngine.class}, new Object[]{context,this});
			return node.AddNode(locItem);
		}
		return Constants.OmaResponseCodes.COMMAND_NOT_ALLOWED;
	}
	
	/**
	 * Produces no result, so a URI that maps to no class is ignored without any signal.
	 */
	public void CommitAdd(OmaTreeItem locItem){
		String classPath = getClassName(locItem.LocURI);
		if(classPath!=null){
			Class<?> aclass = ReflectUtils.findClass(classPath);
			OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(aclass, new Class[]{Context.class,OmaTreeEngine.class}, new Object[]{context,this});
			node.CommitAdd(locItem);
		}
	}
	
	public int DeleteNode(String LocURI){
		String classPath = getClassName(LocURI);
		if(classPath!=null){
			Class<?> aclass = ReflectUtils.findClass(classPath);
			OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(aclass, new Class[]{Context.class,OmaTreeEngine.class}, new Object[]{context,this});
			return node.DeleteNode(LocURI);
		}
		return Constants.OmaResponseCodes.COMMAND_NOT_ALLOWED;
	}
	
	public int ReplaceNode(OmaTreeItem locItem){
		
		String classPath = getClassName(locItem.LocURI);
		if(classPath!=null){
			Class<?> aclass = ReflectUtils.findClass(classPath);
			OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(aclass, new Class[]{Context.class,OmaTreeEngine.class}, new Object[]{context,this});
			return node.ReplaceNode(locItem);
		}
		return Constants.OmaResponseCodes.COMMAND_NOT_ALLOWED;
		
	}
	
	public int ExecuteNode(String LocURI){
		
		// "./ClearCache" is handled before class lookup by calling OmaTreeNode.ClearAllCache, and
		// always answers OK.
		if(LocURI.equals("./ClearCache")){
			this.ClearAllCache();
			return Constants.OmaResponseCodes.OK;
		}
		
		String classPath = getClassName(LocURI);
		if(classPath!=null){
			Class<?> aclass = ReflectUtils.findClass(classPath);
			OmaTreeNode node = (OmaTreeNode) ReflectUtils.createInstance(aclass, new Class[]{Context.class,OmaTreeEngine.class}, new Object[]{context,this});
			return node.ExecuteNode(LocURI);
		}else{
			return Constants.OmaResponseCodes.COMMAND_NOT_ALLOWED;
		}
	}
	
	/**
	 * "./DevInfo/Lang" maps to nodes.DevInfo. A URI below "./Ext/Samsung/" in any case uses the
	 * fourth segment ("./Ext/Samsung/Foo" gives ext.samsung.Foo), and one below
	 * "./Ext/Samsung/Policy/" the fifth; "./Ext/Samsung" itself goes through nodes.Ext. Returns
	 * null when the class is absent.
	 */
	private static String getClassName(String LocURI){
		
		String classPath = null;
		
		String[] ids = LocURI.split("/");
		
		// "." splits into a single segment, so it maps to no class here.
		if (ids.length < 2) {
			return null;
		}
		
		classPath = "com.welrerel.omadm.omatree.nodes." + ids[1];
		
		// Lowercasing applies only to the prefix test; the class name keeps the URI's own case, so
		// "./ext/samsung/Foo" still yields ext.samsung.Foo.
		if (LocURI.toLowerCase().startsWith("./ext/samsung/")) {
			if (ids.length < 4) {
				return null;
			}
			classPath = "com.welrerel.omadm.omatree.nodes.ext.samsung." + ids[3];
		}
		
		// Policy URIs also pass the test above, so this second test overrides the class chosen
		// there.
		if (LocURI.toLowerCase().startsWith("./ext/samsung/policy/")) {
			if (ids.length < 5) {
				return null;
			}
			classPath = "com.welrerel.omadm.omatree.nodes.ext.samsung.policy." + ids[4];
		}		
		
		// A name is returned only when ReflectUtils.findClass finds the class. Otherwise the
		// result is null, which the callers turn into COMMAND_NOT_ALLOWED, or into null in
		// GetNode.
		if(ReflectUtils.findClass(classPath)==null){
			return null;
		}else{
			return classPath;
		}
	}

	/**
	 * Builds the helper on a new thread that prepares a Looper, so the helper's constructor runs
	 * on a thread with a message loop. The caller waits on a CallbackWaiter bounded by 8000. If
	 * creation fails or is not finished by then, the key is still absent and null is returned.
	 */
	public <E extends Tag> E getFunction(Class<E> aclass) {
		
		if (!map.containsKey(aclass)) {
			
			final CallbackWaiter controller = new CallbackWaiter();
			
			new Thread() {
				
				public void run() {
					
					Looper.prepare();
					
					try {
						Tag tag = (Tag) ReflectUtils.createInstance(aclass, new Class[] { Context.class },
								new Object[] { context });
						
						map.put((Class<? extends Tag>) aclass, tag);						
						
					} catch (Exception e) {
						
						Logger2.printWarning(TAG, "Couldn't instantiate " + aclass);
					}
					
					// The caller is released after either the put or the failure, before loop()
					// blocks this thread for as long as its looper runs.
					controller.clearCallback();
					
					Looper.loop();
				}
				
			}.start();
			
			controller.awaitTimeout(8000);
			
		}
		
		return (E)map.get(aclass);
		
	}

	/**
	 * Returns true only if a helper was cached; the next getFunction for that class then creates a
	 * fresh one.
	 */
	public boolean removeFunction(Class<?> aclass) {
		return map.remove(aclass) != null;
	}

	public MobitSync getMobitSync() {
		return sync;
	}

}
