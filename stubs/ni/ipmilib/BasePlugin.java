// Stand-in for the maker's IPMI library (ni.ipmilib): small working replacement.
package ni.ipmilib;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Base of the node plug-ins: keeps the context map the host hands in. */
public abstract class BasePlugin implements NodeMgmt {
    protected ConcurrentMap<PluginContextKey, Object> context = new ConcurrentHashMap<>();

    public void setContext(ConcurrentMap<PluginContextKey, Object> context) {
        this.context = context;
    }
}
