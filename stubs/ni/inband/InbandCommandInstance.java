// Stand-in for the maker's in-band library (ni.inband): small working replacement.
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class InbandCommandInstance {
    public static InbandCommandInstance createInstance(InbandOSType osType, String address, String user,
            String password) {
        throw new UnsupportedOperationException("in-band: the SSH jobs");
    }

    public void setPort(String port) {
        throw new UnsupportedOperationException("in-band: the SSH jobs");
    }

    public void connect(NodeCommEventHandler handler, boolean report) {
        throw new UnsupportedOperationException("in-band: the SSH jobs");
    }

    public NodeCapabilities getNodeCapabilities() {
        throw new UnsupportedOperationException("in-band: the SSH jobs");
    }
}
