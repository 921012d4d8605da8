/*
 * Checks which capability types a connected node reports as the simulator's state is varied. Each
 * test edits key=value entries of that state, then connects a fresh node through the fixture and
 * reads its capability set, so every check sees the state as it stands at connect time. Edits are
 * never reset within a test, so later calls in the same test inherit earlier switches.
 */
package veldanix;

import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.AIRFLOW;
import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.CONTROL_POWER_LIMIT;
import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.CPU_POWER;
import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.DYNAMIC_CUPS_DATA;
import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.IDRAC_SNMP_EVENT;
import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.MEM_POWER;
import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.MONITORING_HEALTH_CAPABILITY;
import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.MONITORING_SENSOR;
import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR;
import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.POWER;
import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.POWER_IN_CORRECTION_TIME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CapabilitiesTest {
    /**
     * JUnit makes one instance per test method, so each test gets its own fixture and simulator
     * port, and close stops that simulator afterwards.
     */
    final NodeFixture fx = new NodeFixture();

    CapabilitiesTest() throws Exception {
    }

    @AfterEach
    void close() {
        fx.close();
    }

    /** The node's capabilities with the simulated iDRAC's state changed by key=value pairs. */
    Set<NodeCapabilityType> caps(String... state) throws Exception {
        for (String kv : state) {
            // Each pair must contain '='. The text before the first '=' is the key and the text up
            // to the next '=' is the value, so a pair without '=' throws
            // ArrayIndexOutOfBoundsException.
            fx.sim.state.setProperty(kv.split("=")[0], kv.split("=")[1]);
        }
        // The node is connected only after the edits, so they take effect.
        return ((NodeCapabilities) NodeFixture.call(fx.connected()::getNodeCapabilities).value).getCapabilities();
    }

    @Test
    void monolithicNodeSupportingEverything() throws Exception {
        assertTrue(caps().containsAll(List.of(POWER, POWER_IN_CORRECTION_TIME, CONTROL_POWER_LIMIT, IDRAC_SNMP_EVENT,
                MONITORING_SENSOR, MONITORING_TEMP_HEALTH_SENSOR, MONITORING_HEALTH_CAPABILITY, AIRFLOW,
                DYNAMIC_CUPS_DATA, CPU_POWER, MEM_POWER)));
    }

    @Test
    void featuresSwitchedOffAreLeftOut() throws Exception {
        Set<NodeCapabilityType> c = caps("psu.monitoring=false", "cups.supported=false", "airflow.status=0");
        assertFalse(c.contains(POWER) || c.contains(CONTROL_POWER_LIMIT) || c.contains(DYNAMIC_CUPS_DATA)
                || c.contains(AIRFLOW));
        assertTrue(c.contains(CPU_POWER));

        // This call keeps cups.supported=false and airflow.status=0 from the first call; only
        // psu.monitoring is switched back on.
        c = caps("psu.monitoring=true", "nm.policy.licensed=false");
        assertTrue(c.contains(POWER));
        assertFalse(c.contains(CONTROL_POWER_LIMIT) || c.contains(POWER_IN_CORRECTION_TIME) || c.contains(CPU_POWER)
                || c.contains(MEM_POWER));
    }

    @Test
    void refusedNmDomainsFallBackToDirectMeasurement() throws Exception {
        assertTrue(caps("nm.domains=0").containsAll(List.of(CPU_POWER, MEM_POWER)));
        // nm.domains is still 0 from the call above. Switching component.power off as well leaves
        // neither CPU nor memory power.
        Set<NodeCapabilityType> c = caps("component.power=false");
        assertFalse(c.contains(CPU_POWER) || c.contains(MEM_POWER));
    }

    @Test
    void bladeGoesThroughPowerConsumption() throws Exception {
        Set<NodeCapabilityType> c = caps("platform=0x21", "psu.monitoring=false");
        assertTrue(c.containsAll(List.of(POWER, CONTROL_POWER_LIMIT)));
        // The state persists, so this second connection still sees psu.monitoring=false. The
        // comparison shows that a fresh connection under the same state yields an equal set.
        assertEquals(c, caps("platform=0x21"));
    }
}
