/*
 * Covers the SSH paths of connect. For the 15G platform code, connect logs in over SSH to allow
 * IPMI I2C commands, and a refused login fails the whole connect. With in-band properties, the
 * node opens a session to the host OS and gains what that session offers. The simulator serves
 * both SSH sides and keeps the settings they change in its state.
 */
package veldanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SshTest {
    final NodeFixture fx = new NodeFixture();

    SshTest() throws Exception {
    }

    @AfterEach
    void close() {
        fx.close();
    }

    @Test
    void connectTo15GEnablesIpmiI2cOverSsh() throws Exception {
        // This test uses 0x40 as the 15G system code.
        fx.sim.state.setProperty("platform", "0x40");
        NodeFixture.Result r = NodeFixture.call(fx.node(fx.properties())::connect);
        assertEquals(true, r.value);
        assertNull(r.error);
        // A successful connect is expected to switch this simulator setting on.
        assertEquals("1", fx.sim.state.getProperty("idrac.security.allowipmii2ccommands"));
    }

    @Test
    void inbandSessionAddsWhatTheOsOffers() throws Exception {
        Properties p = fx.properties();
        p.setProperty("INBAND_ADDRESS", "127.0.0.1");
        p.setProperty("INBAND_USERNAME", "admin");
        p.setProperty("INBAND_PASSWORD", "linux");
        p.setProperty("INBAND_OS_TYPE", "Linux");
        // The in-band SSH port is the one the simulator published in its state.
        p.setProperty("INBAND_SSH_PORT", fx.sim.state.getProperty("inband.port"));
        VeldaNixImpl node = fx.node(p);
        assertEquals(true, NodeFixture.call(node::connect).value);

        NodeFixture.Result r = NodeFixture.call(node::getNodeCapabilities);
        // CPU utilization monitoring is expected once the in-band session is up.
        assertTrue(((NodeCapabilities) r.value).getCapabilities().contains(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
    }

    @Test
    void wrongSshPasswordFailsThe15GConnect() throws Exception {
        fx.sim.state.setProperty("platform", "0x40");
        // The simulator's SSH side now expects a different password from the one the node sends.
        fx.sim.state.setProperty("ssh.password", "other");
        NodeFixture.Result r = NodeFixture.call(fx.node(fx.properties())::connect);
        assertEquals(false, r.value);
        assertInstanceOf(PluginOperationFailedException.class, r.error);
        assertTrue(r.error.getMessage().contains("authentication"), r.error.getMessage());
        // After the refused login the setting stays off.
        assertEquals("0", fx.sim.state.getProperty("idrac.security.allowipmii2ccommands"));
    }
}
