// Stand-in for the maker's Redfish library (ni.redfishlib): small working replacement.
package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/** Hands the gathered NodeSysInfo, or the failure, on to the host's handler. */
public class GetNodeSysInfoListenersCallbackHandler implements NodeCommEventHandler {
    private final NodeCommEventHandler handler;

    public GetNodeSysInfoListenersCallbackHandler(RedfishInstance redfishInstance, NodeCommEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        return handler.handleEvent(result, e);
    }
}
