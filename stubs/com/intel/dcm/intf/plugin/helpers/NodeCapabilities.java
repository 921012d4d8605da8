// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;
import java.util.Set;

/** A set of capabilities of a node or of the plug-in. */
public class NodeCapabilities {
    private final Set<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType type) {
        capabilities.add(type);
    }

    public void removeCapability(NodeCapabilityType type) {
        capabilities.remove(type);
    }

    public void addCapabilities(NodeCapabilities other) {
        capabilities.addAll(other.capabilities);
    }

    public Set<NodeCapabilityType> getCapabilities() {
        return capabilities;
    }

    @Override
    public String toString() {
        return capabilities.toString();
    }
}
