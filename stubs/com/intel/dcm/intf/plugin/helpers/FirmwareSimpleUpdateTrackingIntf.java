// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

/** Implemented by the host: the image to install and where the update task is kept. */
public interface FirmwareSimpleUpdateTrackingIntf {
    String getImageUri();

    void setTaskUri(String taskUri);

    String getTaskUri();
}
