/*
 * Collects node power statistics through the inherited handler, first choosing the node shutdown
 * power value from the system type.
 */
package veldanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.idraclib.IdracSystemType;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15GetPowerMeasurementHandler;

public class DellIdrac8GetPowerMeasurementHandler extends Nm15GetPowerMeasurementHandler
{
    /**
     * System type passed to the constructor; start reads it to choose the shutdown power value.
     */
    protected IdracSystemType systemType;

    public DellIdrac8GetPowerMeasurementHandler(NodeCommEventHandler eventHandler, Nm15Commands commands,
            IdracSystemType systemType)
    {
        super(eventHandler, commands);
        this.systemType = systemType;
    }

    /**
     * The listed blade and DCS types of the 13G to 15G families use 5 for nodeShutdownPower, and
     * every other type uses 10. The phase is then reset and statistics for the power statistics
     * policy are requested with this as handler. Always returns 0.
     */
    public int start()
    {
        if ((systemType == IdracSystemType.DELL_13G_BLADE) || (systemType == IdracSystemType.DELL_13G_DCS)
                || (systemType == IdracSystemType.DELL_14G_BLADE) || (systemType == IdracSystemType.DELL_14G_DCS)
                || (systemType == IdracSystemType.DELL_15G_BLADE) || (systemType == IdracSystemType.DELL_15G_DCS))
        {
            nodeShutdownPower = 5;
        }
        else
        {
            nodeShutdownPower = 10;
        }

        PluginLogger.trace(nm15Commands.getBmcIp() + "start get power data");

        phaseIndex = 0;
        nm15Commands.getNodeManagerStatistics(false, nm15Commands.getPowerStatisticsPolicyId(), false, this);
        return 0;
    }
}
