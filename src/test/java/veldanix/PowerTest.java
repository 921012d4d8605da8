/*
 * Exercises power, airflow, CPU, memory and CUPS readings of a connected node against the
 * simulator, reading results through NodeFixture.call. Several tests reach into the node directly:
 * its CUPS window fields, its timer task and its reply handlers. They feed samples or replies by
 * hand instead of waiting for the device. Expected numbers come from the simulator's default state
 * unless a test edits it first.
 */
package veldanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PowerTest {
    final NodeFixture fx = new NodeFixture();

    PowerTest() throws Exception {
    }

    @AfterEach
    void close() {
        fx.close();
    }

    /**
     * Builds one CUPS sample. The expectations below show that a field of -1 holds no valid
     * reading and is skipped by the window average.
     */
    static DynamicCUPSData cups(int cpu, int memory, int io) {
        DynamicCUPSData d = new DynamicCUPSData();
        d.CPUUsed = cpu;
        d.MemoryUsed = memory;
        d.DiskUsed = io;
        return d;
    }

    static String read(VeldaNixImpl node, StatisticsDomainId domain) throws Exception {
        NodeFixture.Result r = NodeFixture.call(h -> node.getNodePowerMeasurementEx(h, domain));
        // Both outcomes become text, so assertions can match either the reading's toString or the
        // error message.
        return r.error != null ? r.error.getMessage() : r.value.toString();
    }

    @Test
    void nodePowerIsJudgedAgainstTheShutdownPowerOfItsType() throws Exception {
        PowerMeasurementData p = (PowerMeasurementData) NodeFixture.call(fx.connected()::getNodePowerMeasurement).value;
        assertEquals(210, p.currentPower);
        assertTrue(p.powerOn);
        // A reading of 7 counts as off for the default type, yet it counts as on once the platform
        // code is 0x21, so the cut-off depends on the system type. Each check connects a fresh
        // node to pick up the edit.
        fx.sim.state.setProperty("power.0", "7");
        assertFalse(((PowerMeasurementData) NodeFixture.call(fx.connected()::getNodePowerMeasurement).value).powerOn);
        fx.sim.state.setProperty("platform", "0x21");
        assertTrue(((PowerMeasurementData) NodeFixture.call(fx.connected()::getNodePowerMeasurement).value).powerOn);
    }

    @Test
    void airflowIsRoundedHalfUpAndPendingIsAnError() throws Exception {
        VeldaNixImpl node = fx.connected();
        // The simulator's default airflow reading is expected to round half up to 124.
        assertEquals(124, ((AirflowMeasurementData) NodeFixture.call(node::getNodeAirflowMeasurement).value).data);
        // A status of 0 makes the measurement report an error mentioning pending instead of a
        // value.
        fx.sim.state.setProperty("airflow.status", "0");
        assertTrue(NodeFixture.call(node::getNodeAirflowMeasurement).error.getMessage().contains("pending"));
    }

    @Test
    void cpuAndMemoryPowerAndTheirSamplingPeriods() throws Exception {
        VeldaNixImpl node = fx.connected();
        assertTrue(read(node, StatisticsDomainId.CPU).startsWith("current 95 W"));
        assertTrue(read(node, StatisticsDomainId.MEMORY).startsWith("current 18 W"));

        SamplingPeriod[] periods = (SamplingPeriod[]) NodeFixture.call(
                h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.CPU)).value;
        assertEquals("1..3600", periods[0].toString());
        assertNull(NodeFixture.call(h -> node.setPowerSamplingPeriodEx(h, 30, StatisticsDomainId.CPU)).error);
        // The period set on the CPU domain lands in the simulator's policy entry. Asking 5000 of
        // the platform domain is refused by the device with completion code 0xC9, which the
        // exception carries.
        assertEquals("30", fx.sim.state.getProperty("policy.1.10.period"));
        PluginOperationFailedException e = (PluginOperationFailedException) NodeFixture.call(
                h -> node.setPowerSamplingPeriodEx(h, 5000, StatisticsDomainId.PLATFORM)).error;
        assertEquals((byte) 0xC9, e.getOperationFailureCompletionCode());
    }

    @Test
    void cupsWindowAveragesValidSamples() throws Exception {
        VeldaNixImpl node = fx.connected();
        SamplingPeriod[] periods = (SamplingPeriod[]) NodeFixture.call(
                h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA)).value;
        // The CUPS domain accepts 0, unlike CPU. Setting 0 enables CUPS monitoring with a sampling
        // frequency of 120.
        assertEquals("0..3600", periods[0].toString());

        assertNull(NodeFixture.call(h -> node.setPowerSamplingPeriodEx(h, 0, StatisticsDomainId.DYNAMIC_CUPS_DATA)).error);
        assertEquals("1", fx.sim.state.getProperty("cups.enabled"));
        assertEquals(120, node.CUPS_MONITORING_FRQUENCY);
        // Stopping the timer keeps device polls out, so only hand-fed samples enter the window.
        node.closeTimerTask(); // the window is fed by hand from here on
        node.updateCUPsData(cups(40, 30, 20));
        assertEquals("CPU 40%, memory 30%, IO 20%", read(node, StatisticsDomainId.DYNAMIC_CUPS_DATA));

        node.CUPS_MONITORING_FRQUENCY = 30;
        // With frequency 30, a 90-second window keeps three samples, as the expectations below
        // bear out.
        node.scheduleCUPSTask(90);
        node.closeTimerTask();
        node.updateCUPsData(cups(40, -1, 10));
        node.updateCUPsData(cups(50, 20, -1));
        // Only valid fields are averaged: CPU (40+50)/2 = 45, memory has only 20, IO has only 10.
        assertEquals("CPU 45%, memory 20%, IO 10%", read(node, StatisticsDomainId.DYNAMIC_CUPS_DATA));
        node.updateCUPsData(cups(60, 30, -1));
        node.updateCUPsData(cups(70, 40, -1));
        // The first sample has dropped out. CPU is (50+60+70)/3 = 60 and memory is (20+30+40)/3 =
        // 30. No valid IO sample is left, so -1 is reported.
        assertEquals("CPU 60%, memory 30%, IO -1%", read(node, StatisticsDomainId.DYNAMIC_CUPS_DATA));
    }

    @Test
    void cupsSampleArrivesFromTheDevice() throws Exception {
        VeldaNixImpl node = fx.connected();
        assertNull(NodeFixture.call(h -> node.setPowerSamplingPeriodEx(h, 30, StatisticsDomainId.DYNAMIC_CUPS_DATA)).error);
        // Polls every half second for up to 35 seconds until the first device sample replaces the
        // initial -1 values.
        long end = System.currentTimeMillis() + 35_000;
        while (read(node, StatisticsDomainId.DYNAMIC_CUPS_DATA).startsWith("CPU -1") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertEquals("CPU 40%, memory 30%, IO 20%", read(node, StatisticsDomainId.DYNAMIC_CUPS_DATA));

        fx.sim.stop();
        // Runs one poll by hand against the stopped simulator. The sleep gives the asynchronous
        // reply time to arrive, after which the stored CUPS result is the error text.
        node.new PtasTask(node).run();
        Thread.sleep(1500);
        assertTrue(read(node, StatisticsDomainId.DYNAMIC_CUPS_DATA).startsWith("NM 3.0 get cups data error"));
    }

    @Test
    void cupsConfigurationReadBackMustMatch() throws Exception {
        // With the simulator's maximum at 60, a request of 240 reads back a different
        // configuration, and the set fails with Unexpected configuration.
        fx.sim.state.setProperty("cups.period.max", "60");
        VeldaNixImpl node = fx.connected();
        NodeFixture.Result r = NodeFixture.call(h -> node.setPowerSamplingPeriodEx(h, 240, StatisticsDomainId.DYNAMIC_CUPS_DATA));
        assertTrue(r.error.getMessage().contains("Unexpected configuration"));
    }

    @Test
    void repliesOfAnotherLengthAreErrors() throws Exception {
        VeldaNixImpl node = fx.connected();
        // The reply carries only 5 data bytes; both handlers are expected to reject it by its
        // length.
        IpmiPayloadResponse shortReply = new IpmiPayloadResponse(0x2F, 0xC8, (byte) 0, new byte[5]);
        NodeFixture.Result r = NodeFixture.call(h -> new DellIdrac8GetAirflowMeasurementHandler(h,
                (Nm30Commands) node.nmCommands).handleEvent(shortReply, null));
        assertTrue(r.error.getMessage().contains("Additional data result unexpected"));
        // The CUPS handler reports to the node rather than to a caller, so its error is read back
        // through the CUPS domain.
        new DellIdrac8GetDynamicCupsMeasurememtHandler(node, (Nm30Commands) node.nmCommands).handleEvent(shortReply, null);
        assertTrue(read(node, StatisticsDomainId.DYNAMIC_CUPS_DATA).contains("Additional data result unexpected"));
    }
}
