/*
 * Serves read-only device information as the "./Ext/DevInfo" subtree of an OMA DM management tree.
 * The constructor fetches phone, battery, memory, CPU and storage helpers from the engine. GetNode
 * then matches the requested URI against fixed paths and builds an OmaTreeItem from those helpers,
 * package manager data, Build fields, the default Locale or a root check. Interior nodes use
 * format "node" with slash-separated child names as their value, and leaves are "chr" text/plain
 * strings. Every mutating operation answers 405, and ClearCache asks the engine to drop the same
 * five helper classes the constructor fetched.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.android.quavarel.device.functions.Battery;
import com.android.quavarel.device.functions.CPU;
import com.android.quavarel.device.functions.Memory;
import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.device.functions.Storage;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class DevInfo extends OmaTreeNode {

    private static final String TAG = DevInfo.class.getSimpleName();
    /**
     * Set once in the constructor from the engine and read by GetNode; the fields are not
     * reassigned anywhere in this class.
     */
    private Battery BatteryObject;
    private Memory MemoryObject;
    private CPU CPUObject;
    private PhoneInfo PhoneObject;
    private Storage StorageObject;

    public DevInfo(Context context, OmaTreeEngine engine) {
        super(context, engine);
        PhoneObject = engine.getFunction(PhoneInfo.class);
        BatteryObject = engine.getFunction(Battery.class);
        MemoryObject = engine.getFunction(Memory.class);
        CPUObject = engine.getFunction(CPU.class);
        StorageObject = engine.getFunction(Storage.class);
    }

    @Override
    public int AddNode(OmaTreeItem uri) {
        // Add, Delete, Execute and Replace all return the same 405 status, which keeps the subtree
        // read-only.
        return 405;
    }

    @Override
    public void ClearCache() {
        // Removes exactly the five helper classes fetched in the constructor; the fields here keep
        // the objects they already hold.
        engine.removeFunction(PhoneInfo.class);
        engine.removeFunction(Battery.class);
        engine.removeFunction(Memory.class);
        engine.removeFunction(CPU.class);
        engine.removeFunction(Storage.class);
    }

    @Override
    public void CommitAdd(OmaTreeItem uri) {
        
    }

    @Override
    public int DeleteNode(String uri) {
        return 405;
    }

    @Override
    public int ExecuteNode(String uri) {
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String uri) {
        // Interior nodes carry no MIME type, and their value is the list of child names separated
        // by "/".
        if (uri.equals("./Ext/DevInfo")) {
            return new OmaTreeItem(uri, "node", null, "AppVer/BaseBandVersion/Battery/DateTime/Hardware/OS/SvnBuild");
        }

        if (uri.equals("./Ext/DevInfo/PackageName")) {
            String packageName = context.getPackageName();
            return new OmaTreeItem(uri, "chr", "text/plain", packageName);
        }

        if (uri.equals("./Ext/DevInfo/AppVer")) {
            try {
                // Flags 0 requests no extra package details. If the package lookup fails, the
                // caller gets null, the same result as for an unknown URI.
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return new OmaTreeItem(uri, "chr", "text/plain", pinfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger2.error(e);
                return null;
            }
        }
        if (uri.equals("./Ext/DevInfo/BaseBandVersion")) {
            // Concatenating with "" turns any value into a String, so a null baseband would be
            // reported as the text "null".
            return new OmaTreeItem(uri, "chr", "text/plain", "" + PhoneObject.getBaseband());
        }
        // Prefix tests pick a branch, then exact comparisons pick the leaf. A URI that matches a
        // prefix but no leaf, such as "./Ext/DevInfo/Battery/Foo", reaches the final return and
        // yields null.
        if (uri.startsWith("./Ext/DevInfo/Battery")) {
            if (uri.equals("./Ext/DevInfo/Battery")) {
                return new OmaTreeItem(uri, "node", null, "Level/State/Technology/Temperature/Voltage");
            } else if (uri.equals("./Ext/DevInfo/Battery/Level")) {
                return new OmaTreeItem(uri, "chr", "text/plain", "" + BatteryObject.getLevel());
            } else if (uri.equals("./Ext/DevInfo/Battery/State")) {
                return new OmaTreeItem(uri, "chr", "text/plain", "" + BatteryObject.getStatus());
            } else if (uri.equals("./Ext/DevInfo/Battery/Technology")) {
                // This is passed through as is, without the "" + conversion, so the item value is
                // whatever getTechnology returns, including null.
                return new OmaTreeItem(uri, "chr", "text/plain", BatteryObject.getTechnology());
            } else if (uri.equals("./Ext/DevInfo/Battery/Temperature")) {
                // The raw reading is in tenths of a degree: 315 is reported as 31.5.
                return new OmaTreeItem(uri, "chr", "text/plain", "" + (BatteryObject.getTemperature() / 10.0));
            } else if (uri.equals("./Ext/DevInfo/Battery/Voltage")) {
                return new OmaTreeItem(uri, "chr", "text/plain", "" + BatteryObject.getVoltage());
            }
        } else if (uri.startsWith("./Ext/DevInfo/DateTime")) {
            if (uri.equals("./Ext/DevInfo/DateTime")) {
                return new OmaTreeItem(uri, "node", null, "DeviceDate/DeviceTime");
            } else if (uri.equals("./Ext/DevInfo/DateTime/DeviceDate")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getDeviceDate());
            } else if (uri.equals("./Ext/DevInfo/DateTime/DeviceTime")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getDeviceTime());
            }
        } else if (uri.startsWith("./Ext/DevInfo/Hardware")) {
            if (uri.equals("./Ext/DevInfo/Hardware")) {
                return new OmaTreeItem(uri, "node", null, "CPU/MemoryCard/PhoneMemory/RAM");
            } else if (uri.startsWith("./Ext/DevInfo/Hardware/CPU")) {
                if (uri.equals("./Ext/DevInfo/Hardware/CPU")) {
                    return new OmaTreeItem(uri, "node", null, "Usage");
                } else if (uri.equals("./Ext/DevInfo/Hardware/CPU/Usage")) {
                    // The value is the used-percent figure from a fresh CPU times sample, taken on
                    // every read.
                    return new OmaTreeItem(uri, "chr", "text/plain", "" + CPUObject.getCpuTimes().getUsedPercent());
                }
            } else if (uri.startsWith("./Ext/DevInfo/Hardware/MemoryCard")) {
                if (uri.equals("./Ext/DevInfo/Hardware/MemoryCard")) {
                    return new OmaTreeItem(uri, "node", null, "Size/Usage");
                } else if (uri.equals("./Ext/DevInfo/Hardware/MemoryCard/Size")) {
                    // MemoryCard reads the external storage record, while PhoneMemory below reads
                    // the data storage record.
                    return new OmaTreeItem(uri, "chr", "text/plain", "" + StorageObject.externalStorage.getUsage().getTotal());
                } else if (uri.equals("./Ext/DevInfo/Hardware/MemoryCard/Usage")) {
                    return new OmaTreeItem(uri, "chr", "text/plain", "" + StorageObject.externalStorage.getUsage().getUsed());
                }
            } else if (uri.startsWith("./Ext/DevInfo/Hardware/PhoneMemory")) {
                if (uri.equals("./Ext/DevInfo/Hardware/PhoneMemory")) {
                    return new OmaTreeItem(uri, "node", null, "Size/Usage");
                } else if (uri.equals("./Ext/DevInfo/Hardware/PhoneMemory/Size")) {
                    return new OmaTreeItem(uri, "chr", "text/plain", "" + StorageObject.dataStorage.getUsage().getTotal());
                } else if (uri.equals("./Ext/DevInfo/Hardware/PhoneMemory/Usage")) {
                    return new OmaTreeItem(uri, "chr", "text/plain", "" + StorageObject.dataStorage.getUsage().getUsed());
                }
            } else if (uri.startsWith("./Ext/DevInfo/Hardware/Storage")) {

                // All three records and the flags below are computed and logged for every Storage
                // URI, including DiskFormat and unknown leaves.
                Storage.StorageRecord internal1 = StorageObject.dataStorage;
                Storage.StorageRecord internal2 = StorageObject.externalStorage;
                Storage.StorageRecord sdcard = StorageObject.getPrimaryStorage();

                Logger2.debug(TAG, "internal1: " + internal1, context);
                Logger2.debug(TAG, "internal2: " + internal2, context);
                Logger2.debug(TAG, "sdcard: " + sdcard, context);

                // check if internal2 is available or not
                boolean internal2_exists = !internal2.equals(sdcard);
                // Emulation only matters when a separate external record exists; it turns that
                // record's figures into -2.
                boolean internal2_emulated = StorageObject.isExternalStorageEmulated();
                boolean external_storage_mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean sdcard_exists = (sdcard != null);
                // When external storage and primary storage are the same record, the card counts
                // as mounted only if the platform reports MEDIA_MOUNTED. Otherwise, merely having
                // a primary record counts as mounted.
                boolean sdcard_mounted = internal2.equals(sdcard) ? external_storage_mounted : sdcard_exists;
                Logger2.debug(TAG, "internal2_exists: " + internal2_exists, context);
                Logger2.debug(TAG, "internal2_emulated: " + internal2_emulated, context);
                Logger2.debug(TAG, "external_storage_mounted: " + external_storage_mounted, context);
                Logger2.debug(TAG, "sdcard_exists: " + sdcard_exists, context);
                Logger2.debug(TAG, "sdcard_mounted: " + sdcard_mounted, context);

                if (uri.equals("./Ext/DevInfo/Hardware/Storage/Size")) {
                    long internal1_size = internal1.getUsage().getTotal();
                    // -1 means the storage is absent, and -2 means it is present but emulated
                    // (external) or not mounted (sdcard). Example: external equals primary and the
                    // media is unmounted. Then internal2_exists is false, giving -1, and
                    // sdcard_size is -2, so the result is
                    // "DataStorage=<n>;ExternalStorage=-1;SdcardStorage=-2".
                    long internal2_size = internal2_exists ? (internal2_emulated ? -2 : internal2.getUsage().getTotal()) : -1;
                    long sdcard_size = sdcard_exists ? (sdcard_mounted ? sdcard.getUsage().getTotal() : -2) : -1;
                    String size = String.format("DataStorage=%d;ExternalStorage=%d;SdcardStorage=%d", internal1_size, internal2_size, sdcard_size);
                    return new OmaTreeItem(uri, "chr", "text/plain", size);

                } else if (uri.equals("./Ext/DevInfo/Hardware/Storage/Usage")) {
                    long internal1_usage = internal1.getUsage().getUsed();
                    // Same -1/-2 encoding as the Size leaf, applied to used bytes instead of
                    // totals.
                    long internal2_usage = internal2_exists ? (internal2_emulated ? -2 : internal2.getUsage().getUsed()) : -1;
                    long sdcard_usage = sdcard_exists ? (sdcard_mounted ? sdcard.getUsage().getUsed() : -2) : -1;
                    String usage = String.format("DataStorage=%d;ExternalStorage=%d;SdcardStorage=%d", internal1_usage, internal2_usage, sdcard_usage);
                    return new OmaTreeItem(uri, "chr", "text/plain", usage);

                } else if (uri.equals("./Ext/DevInfo/Hardware/Storage/DiskFormat")) {
                    // Uses the static disk usage reader rather than the per-record figures.
                    return new OmaTreeItem(uri, "chr", "text/plain", "" + Storage.readDiskUsage());
                }
            } else if (uri.startsWith("./Ext/DevInfo/Hardware/RAM")) {
                if (uri.equals("./Ext/DevInfo/Hardware/RAM")) {
                    return new OmaTreeItem(uri, "node", null, "Size/Usage");
                } else if (uri.equals("./Ext/DevInfo/Hardware/RAM/Size")) {
                    // Size and Usage each take a fresh memory snapshot, so two reads may not come
                    // from the same moment.
                    return new OmaTreeItem(uri, "chr", "text/plain", "" + MemoryObject.getMemoryStats().getTotal());
                } else if (uri.equals("./Ext/DevInfo/Hardware/RAM/Usage")) {
                    return new OmaTreeItem(uri, "chr", "text/plain", "" + MemoryObject.getMemoryStats().getUsed());
                }
            }
        } else if (uri.startsWith("./Ext/DevInfo/OS")) {
            if (uri.equals("./Ext/DevInfo/OS")) {
                return new OmaTreeItem(uri, "node", null, "Build/Name/Release/Rooted");
            } else if (uri.equals("./Ext/DevInfo/OS/Build")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getBuild());
            } else if (uri.equals("./Ext/DevInfo/OS/Name")) {
                // Name reports the SDK level as a number, for example "33", not a release name.
                return new OmaTreeItem(uri, "chr", "text/plain", "" + Build.VERSION.SDK_INT);
            } else if (uri.equals("./Ext/DevInfo/OS/Release")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getRelease());
            } else if (uri.equals("./Ext/DevInfo/OS/Rooted")) {
                // Reported as "1" or "0" rather than a boolean word.
                return new OmaTreeItem(uri, "chr", "text/plain", isRooted() ? "1" : "0");
            }
        } else {
            // Handles direct leaves of DevInfo that none of the prefixes above claimed. Language
            // and country are joined with "-", e.g. "en-US"; an empty country leaves a trailing
            // "-".
            if (uri.equals("./Ext/DevInfo/Lang")) {
                Locale loc = Locale.getDefault();
                return new OmaTreeItem(uri, "chr", "text/plain", loc.getLanguage() + "-" + loc.getCountry());
            } else if (uri.equalsIgnoreCase("./Ext/DevInfo/RegisteredMCC")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getRegisteredMcc());
            } else if (uri.equalsIgnoreCase("./Ext/DevInfo/RegisteredMNC")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getRegisteredMnc());
            } else if (uri.equalsIgnoreCase("./Ext/DevInfo/SimMCC")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getSimMcc());
            } else if (uri.equalsIgnoreCase("./Ext/DevInfo/SimMNC")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getSimMnc());
            } else if (uri.equals("./Ext/DevInfo/SvnBuild")) {
                try {
                    PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // SvnBuild is filled from the app's integer versionCode, converted to text.
                    return new OmaTreeItem(uri, "chr", "text/plain", "" + pinfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger2.error(e);
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem uri) {
        return 405;
    }

    /**
     * Runs every check in turn and never resets the flag, so any single hit makes the result true.
     * Each check adds I/O to every read of the Rooted leaf. An exception from a fixed-path check
     * is logged and counts as no hit.
     */
    private boolean isRooted() {
        Logger2.debug(TAG, "Checking if device rooted...", context);
        boolean rooted = false;
        // Build.TAGS can be null, and without this guard contains would throw.
        if (android.os.Build.TAGS != null)
            rooted = (android.os.Build.TAGS.contains("test-keys"));

        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists())
                rooted = true;
        } catch (Exception e) {
            Logger2.error(e);
        }
        try {
            File file = new File("/system/bin/su");
            if (file.exists())
                rooted = true;
        } catch (Exception e) {
            Logger2.error(e);
        }

        try {
            File file = new File("/system/xbin/su");
            if (file.exists())
                rooted = true;
        } catch (Exception e) {
            Logger2.error(e);
        }


        // Each PATH entry gets "/su" appended, so "/system/bin" is tested again here. An empty
        // entry produces just "/su". Unlike the fixed-path checks above, this loop has no
        // try/catch.
        Map<String, String> env = System.getenv();
        if (env != null) {
            String path = env.get("PATH");
            if (path != null) {
                String[] entries = path.split(":");
                for (String entry : entries) {
                    File file = new File(entry + "/su");
                    if (file.exists())
                        rooted = true;
                }
            }
        }

        return rooted;
    }
}
