// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

public class AirflowMeasurementData {
    public int data;

    @Override
    public String toString() {
        return "airflow " + data;
    }
}
