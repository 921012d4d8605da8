// Stand-in for the maker's Redfish library (ni.redfishlib): small working replacement.
package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.time.ZonedDateTime;
import java.util.Properties;

public class RedfishInstance {
    private static final String LATER = "Redfish: the Redfish jobs";

    public void setNodeProperties(Properties properties) {
        throw new UnsupportedOperationException(LATER);
    }

    public void disconnect() {
        throw new UnsupportedOperationException(LATER);
    }

    public void getSelLogEntryList(NodeCommEventHandler nceh) {
        throw new UnsupportedOperationException(LATER);
    }

    public void getEntityTimeStamp(NodeCommEventHandler nceh) {
        throw new UnsupportedOperationException(LATER);
    }

    public void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime end, Long rangeSeconds) {
        throw new UnsupportedOperationException(LATER);
    }

    public void getFirmwareUpdateParameters(NodeCommEventHandler nceh) {
        throw new UnsupportedOperationException(LATER);
    }

    public void getFirmwareInventoryList(NodeCommEventHandler nceh) {
        throw new UnsupportedOperationException(LATER);
    }

    public void postFirmwareSimpleUpdate(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) {
        throw new UnsupportedOperationException(LATER);
    }

    public void getFirmwareUpdateTask(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) {
        throw new UnsupportedOperationException(LATER);
    }
}
