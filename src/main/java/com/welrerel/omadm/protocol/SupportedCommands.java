/*
 * Maps each supported command to its class and builds instances reflectively, each bound to the
 * given tree engine; a constant's name equals its class's simple name, which is what name()
 * returns.
 */
package com.welrerel.omadm.protocol;

import com.android.quavarel.util.ReflectUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.protocol.commands.Add;
import com.welrerel.omadm.protocol.commands.Alert;
import com.welrerel.omadm.protocol.commands.Delete;
import com.welrerel.omadm.protocol.commands.Exec;
import com.welrerel.omadm.protocol.commands.Get;
import com.welrerel.omadm.protocol.commands.Replace;
import com.welrerel.omadm.protocol.commands.Results;
import com.welrerel.omadm.protocol.commands.Sequence;
import com.welrerel.omadm.protocol.commands.Status;

/**
 * List of supported commands internally as client or server.
 */
public enum SupportedCommands {
    Add(Add.class),
    Alert(Alert.class),
    Delete(Delete.class),
    Exec(Exec.class),
    Get(Get.class),
    Replace(Replace.class),
    Results(Results.class),
    Sequence(Sequence.class),
    Status(Status.class);

    private final Class<? extends AbstractCommand> clazz;

    SupportedCommands(Class<? extends AbstractCommand> clazz) {
        this.clazz = clazz;
    }

    /**
     * Calls the constructor taking one OmaTreeEngine, so every listed class must declare it; the
     * result is cast unchecked to whatever type the caller assigns, e.g. Status status =
     * SupportedCommands.Status.create(engine).
     */
    public <E extends AbstractCommand> E create(OmaTreeEngine engine) {
        return (E) ReflectUtils.createInstance(clazz, new Class[]{OmaTreeEngine.class}, new Object[]{engine});
    }
}
