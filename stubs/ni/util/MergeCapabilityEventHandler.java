// Stand-in for the maker's utility library (ni.util): small working replacement.
package ni.util;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/** Gathers the expected number of NodeCapabilities results and answers the handler once with their union. */
public class MergeCapabilityEventHandler implements NodeCommEventHandler {
    private final NodeCommEventHandler handler;
    private final NodeCapabilities merged = new NodeCapabilities();
    private int remaining;

    public MergeCapabilityEventHandler(NodeCommEventHandler handler, int expected) {
        this.handler = handler;
        this.remaining = expected;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        synchronized (this) {
            if (result instanceof NodeCapabilities) {
                merged.addCapabilities((NodeCapabilities) result);
            }
            if (--remaining != 0) {
                return 0;
            }
        }
        return handler.handleEvent(merged, null);
    }
}
