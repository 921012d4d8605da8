/*
 * Checks sensor data read from the simulated device's sensor records. It covers conversion of raw
 * readings into named, typed values with units, health marking from per-sensor thresholds set on
 * the node, and how the record types decide the sensor capabilities. Each capability check
 * connects a fresh node, so edits to the simulator state take effect.
 */
package veldanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.SensorReading;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SensorTest {
    /**
     * These three capabilities appear or vanish together, depending on the sensor records.
     */
    static final List<NodeCapabilityType> SENSOR_CAPS = List.of(NodeCapabilityType.MONITORING_SENSOR,
            NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR, NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
    final NodeFixture fx = new NodeFixture();

    SensorTest() throws Exception {
    }

    @AfterEach
    void close() {
        fx.close();
    }

    SensorReading[] readings(VeldaNixImpl node) throws Exception {
        NodeFixture.Result r = NodeFixture.call(node::getAllSensorData);
        assertNull(r.error);
        // Any error fails the test, so callers get readings only.
        return (SensorReading[]) r.value;
    }

    @Test
    void getAllSensorDataAnswersConvertedReadings() throws Exception {
        SensorReading[] s = readings(fx.connected());
        // Readings come back in the simulator's sensor order. Each toString joins name, type code,
        // converted value and unit.
        assertEquals(3, s.length);
        assertEquals("Inlet Temp (type 0x01): 24.0 degrees C", s[0].toString());
        assertEquals("Fan1 RPM (type 0x04): 7200.0 RPM", s[1].toString());
        assertEquals("PS1 Voltage (type 0x08): 230.0 Volts", s[2].toString());
    }

    @Test
    void readingAboveItsThresholdIsUnhealthy() throws Exception {
        VeldaNixImpl node = fx.connected();
        UnhealthySensorThresholdData temp = new UnhealthySensorThresholdData();
        temp.sensorName = "Inlet Temp";
        temp.threshold = 20;
        UnhealthySensorThresholdData fan = new UnhealthySensorThresholdData();
        fan.sensorName = "Fan1 RPM";
        fan.threshold = 9000;
        // Thresholds are matched by sensor name. 24.0 exceeds 20, so Inlet Temp is unhealthy; 7200
        // stays below 9000, so Fan1 stays healthy.
        node.setSensorsThreshold(List.of(temp, fan));
        SensorReading[] s = readings(node);
        assertTrue(s[0].unhealthy);
        assertFalse(s[1].unhealthy);
    }

    @Test
    void sensorCapabilitiesFollowTheSdr() throws Exception {
        assertTrue(capabilities().containsAll(SENSOR_CAPS));

        // All three default sensors are given this one type, after which none of the three sensor
        // capabilities is expected while the SNMP event capability stays.
        for (int n = 1; n <= 3; n++) {
            fx.sim.state.setProperty("sensor." + n + ".type", "0x07"); // processor
        }
        Set<NodeCapabilityType> caps = capabilities();
        assertTrue(caps.contains(NodeCapabilityType.IDRAC_SNMP_EVENT));
        // The capability name is the failure message, naming the one still present.
        SENSOR_CAPS.forEach(c -> assertFalse(caps.contains(c), c.name()));
    }

    Set<NodeCapabilityType> capabilities() throws Exception {
        return ((NodeCapabilities) NodeFixture.call(fx.connected()::getNodeCapabilities).value).getCapabilities();
    }
}
