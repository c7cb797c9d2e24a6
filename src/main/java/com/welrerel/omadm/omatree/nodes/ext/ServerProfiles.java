/*
 * Serves the ./Ext/ServerProfiles subtree, where each stored Profile is a child named by its
 * numeric id and has six text leaves. Add commands build a new profile in memory, first on the
 * id-level node and then on its leaves. CommitAdd on the id-level node then writes it to
 * ProfileDB, after which LastId reports its id. Reads go through a one-entry cache that Delete and
 * Replace drop. Both caches are static, so all instances share them until ClearCache resets them
 * and closes the database.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.text.TextUtils;

import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class ServerProfiles extends OmaTreeNode {
    // Profile being built by Add commands, kept in memory until committed
    private static Profile cachedProfileForAdd;
    /**
     * Holds the last profile read by id. A null result is never reused, because a null entry
     * always triggers a reload.
     */
    private static Profile cachedProfileForGet;

    private ProfileDB ProfileDBObject;
    /**
     * Reuses the cached profile while the id matches. For example, reading Name and then
     * ServerAddress of profile 7 queries the database once.
     */
    private Profile getProfile(long id) {
        if (cachedProfileForGet == null || cachedProfileForGet.id != id) {
            cachedProfileForGet = ProfileDBObject.get(id);
        }
        return cachedProfileForGet;
    }

    private Profile getProfile(String id) {
        return getProfile(Long.parseLong(id));
    }

    public ServerProfiles(Context context, OmaTreeEngine e) {
        super(context, e);
        ProfileDBObject = ProfileDB.open(context);
    }

    @Override
    public int AddNode(OmaTreeItem Command) {
        String locuri = Command.LocURI;
        // For ./Ext/ServerProfiles/7/Name the split gives [., Ext, ServerProfiles, 7, Name]. So
        // path[3] is the id, path[4] is the leaf, and a length of 4 addresses the profile node
        // itself.
        String[] path = locuri.split("/");
        if (locuri.startsWith("./Ext/ServerProfiles") && path.length >= 4) {
            // Starts a fresh pending profile, replacing any uncommitted one. The id segment itself
            // is not used.
            if (path.length == 4) {
                // Make new Profile
                cachedProfileForAdd = new Profile();
                return 200;
            } else if (path[4].equals("ClientUsername")) {
                cachedProfileForAdd.client_username = Command.Data;
                return 200;
            } else if (path[4].equals("ClientPassword")) {
                cachedProfileForAdd.client_password = Command.Data;
                return 200;
            } else if (path[4].equals("ServerUsername")){
                cachedProfileForAdd.server_username = Command.Data;
                return 200;
            } else if (path[4].equals("ServerPassword")) {
                cachedProfileForAdd.server_password = Command.Data;
                return 200;
            } else if (path[4].equals("Name")) {
                cachedProfileForAdd.name = Command.Data;
                return 200;
            } else if (path[4].equals("ServerAddress")) {
                cachedProfileForAdd.server_address = Command.Data;
                return 200;
            }
        }

        // The bare root, paths outside the subtree and unknown leaves all get 405.
        return 405;
    }

    @Override
    public void ClearCache() {
        cachedProfileForAdd = null;
        cachedProfileForGet = null;
        ProfileDBObject.close();
    }

    @Override
    public void CommitAdd(OmaTreeItem Command) {
        String locuri = Command.LocURI;
        String[] path = locuri.split("/");
        if (locuri.startsWith("./Ext/ServerProfiles")) {
            // Only the commit for the profile node stores anything. The null-id check keeps a
            // repeated commit from inserting the same pending profile twice.
            if (path.length == 4) {
                // Store the new Profile
                if (cachedProfileForAdd != null && cachedProfileForAdd.id == null) {
                    cachedProfileForAdd.id = ProfileDBObject.add(cachedProfileForAdd);
                }
            }
        }
    }

    @Override
    public int DeleteNode(String LocURI) {
        String[] path = LocURI.split("/");

        if (LocURI.startsWith("./Ext/ServerProfiles") && path.length == 4) {
            // A false result from delete gives 500. On success the read cache is dropped, so the
            // deleted profile cannot be served from it.
            if(ProfileDBObject.delete(Long.parseLong(path[3]))) {
                cachedProfileForGet = null;
                return 200;
            }
            return 500;
        }

        return 405;
    }

    @Override
    public int ExecuteNode(String mExecute) {
        // Cannot be executed.
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String LocURI) {
        String[] path = LocURI.split("/");

        if (LocURI.equals("./Ext/ServerProfiles")) {
            // The root's value is the ids from getIds joined by slashes, for example 3/7.
            return new OmaTreeItem(LocURI, "node", null, TextUtils.join("/", ProfileDBObject.getIds()));
        } else if (LocURI.startsWith("./Ext/ServerProfiles") && path.length >= 4) {
            if (path.length == 4) {
                // LastId sits at the same level as the profile ids. It reads as absent until a
                // commit has given the pending profile an id.
                if (LocURI.equals("./Ext/ServerProfiles/LastId")) {
                    if (cachedProfileForAdd != null && cachedProfileForAdd.id != null) {
                        return new OmaTreeItem(LocURI, "chr", null, cachedProfileForAdd.id.toString());
                    } else {
                        return null;
                    }
                }
                // Other id-level paths list the six leaves without checking that the profile
                // exists.
                return new OmaTreeItem(LocURI, "node", null,
                        "ClientUsername" +
                                "/ClientPassword" +
                                "/ServerUsername" +
                                "/ServerPassword" +
                                "/Name" +
                                "/ServerAddress");
            } else if (getProfile(path[3]) == null) {
                // Unknown ids read as absent. This lookup also fills the cache that the leaf
                // branches below reuse.
                return null;
            } else if (path[4].equals("ClientUsername")) {
                return new OmaTreeItem(LocURI, "chr", null, getProfile(path[3]).client_username);
            } else if (path[4].equals("ClientPassword")) {
                return new OmaTreeItem(LocURI, "chr", null, getProfile(path[3]).client_password);
            } else if (path[4].equals("ServerUsername")){
                return new OmaTreeItem(LocURI, "chr", null, getProfile(path[3]).server_username);
            } else if (path[4].equals("ServerPassword")) {
                return new OmaTreeItem(LocURI, "chr", null, getProfile(path[3]).server_password);
            } else if (path[4].equals("Name")) {
                return new OmaTreeItem(LocURI, "chr", null, getProfile(path[3]).name);
            } else if (path[4].equals("ServerAddress")) {
                return new OmaTreeItem(LocURI, "chr", null, getProfile(path[3]).server_address);
            }
        }

        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem Command) {
        String locuri = Command.LocURI;
        String[] path = locuri.split("/");

        if (locuri.startsWith("./Ext/ServerProfiles") && path.length >= 4) {
            if (path.length == 4) {
                // Only leaves can be replaced, not the profile node.
                return 405;
            } else {
                long id = Long.parseLong(path[3]);
                // Replace loads straight from the database, bypassing the read cache, and writes
                // the whole profile back with update.
                Profile s = ProfileDBObject.get(id);
                if (s == null) {
                    return 405;
                }
                // An unknown leaf leaves found false, so the code falls through to 405 without
                // writing.
                boolean found = true;
                if (path[4].equals("ClientUsername")) {
                    s.client_username = Command.Data;
                } else if (path[4].equals("ClientPassword")) {
                    s.client_password = Command.Data;
                } else if (path[4].equals("ServerUsername")){
                    s.server_username = Command.Data;
                } else if (path[4].equals("ServerPassword")) {
                    s.server_password = Command.Data;
                } else if (path[4].equals("Name")) {
                    s.name = Command.Data;
                } else if (path[4].equals("ServerAddress")) {
                    s.server_address = Command.Data;
                } else {
                    found = false;
                }

                if (found) {
                    ProfileDBObject.update(id, s);
                    cachedProfileForGet = null;
                    return 200;
                }
            }
        }

        return 405;
    }
}
