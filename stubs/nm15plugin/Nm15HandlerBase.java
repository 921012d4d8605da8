// Stand-in for the maker's NM 1.5 plug-in library (nm15plugin): small working replacement.
package nm15plugin;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.AsyncIpmiInterface;
import ni.nmlib.Nm15Commands;

/** Base of the NM handlers: a chain of requests whose replies come back to handleEvent. */
public abstract class Nm15HandlerBase implements NodeCommEventHandler {
    protected NodeCommEventHandler externalEventHandler;
    protected AsyncIpmiInterface ipmiInterface;
    protected Nm15Commands nm15Commands;
    protected int phaseIndex;
    protected int ianaIdBytesLen = 3;

    public Nm15HandlerBase(NodeCommEventHandler externalEventHandler, Nm15Commands commands) {
        this.externalEventHandler = externalEventHandler;
        this.nm15Commands = commands;
        this.ipmiInterface = commands.getIpmiInstance();
    }

    protected void debugPrint(String message) {
        PluginLogger.trace(message);
    }

    public abstract int start();
}
