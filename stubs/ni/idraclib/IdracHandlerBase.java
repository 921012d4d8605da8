// Stand-in for the maker's iDRAC library (ni.idraclib): small working replacement.
package ni.idraclib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

/** Base of the iDRAC handlers: a chain of requests, then one answer to the user's handler. */
public abstract class IdracHandlerBase implements NodeCommEventHandler {
    protected NodeCommEventHandler userCallback;
    protected IdracCommandExecutor commandExecutor;

    public IdracHandlerBase(NodeCommEventHandler userCallback, IdracCommandExecutor commandExecutor) {
        this.userCallback = userCallback;
        this.commandExecutor = commandExecutor;
    }

    public abstract void issueCommand() throws PluginIllegalArgumentException;

    protected void scheduleUserCallback(NodeCommEventHandler handler, Object result, Throwable e) {
        handler.handleEvent(result, e);
    }
}
