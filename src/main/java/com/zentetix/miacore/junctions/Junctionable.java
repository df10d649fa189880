package com.zentetix.miacore.junctions;

/**
 * An object whose signals can be linked to other objects' receptors.
 */
public interface Junctionable {

    void makeJunctionable(Object instance);

    void makeJunctionableAtRuntime(Object instance);

    boolean shouldDisableJunctions();

    void fireSignal(String name, Object args);

    Signal.Runtime getSignalExplById(String id);

    Signal.Runtime getSignalExplByName(String name);

    Receptor.Runtime getReceptorExplById(String id);

    Receptor.Runtime getReceptorExplByName(String name);
}
