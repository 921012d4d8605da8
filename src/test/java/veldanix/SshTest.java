package veldanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
        fx.sim.state.setProperty("platform", "0x40");
        NodeFixture.Result r = NodeFixture.call(fx.node(fx.properties())::connect);
        assertEquals(true, r.value);
        assertNull(r.error);
        assertEquals("1", fx.sim.state.getProperty("idrac.security.allowipmii2ccommands"));
    }

    @Test
    void inbandSessionAddsWhatTheOsOffers() throws Exception {
        Properties p = fx.properties();
        p.setProperty("INBAND_ADDRESS", "127.0.0.1");
        p.setProperty("INBAND_USERNAME", "admin");
        p.setProperty("INBAND_PASSWORD", "linux");
        p.setProperty("INBAND_OS_TYPE", "Linux");
        p.setProperty("INBAND_SSH_PORT", fx.sim.state.getProperty("inband.port"));
        VeldaNixImpl node = fx.node(p);
        assertEquals(true, NodeFixture.call(node::connect).value);

        NodeFixture.Result r = NodeFixture.call(node::getNodeCapabilities);
        assertTrue(((NodeCapabilities) r.value).getCapabilities().contains(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
    }

    @Test
    void wrongSshPasswordReachesTheConnectHandlerAsAnError() throws Exception {
        // The listener's answer, caught at the connect handler: its DISCONNECT phase drops it (connect answers true).
        fx.sim.state.setProperty("ssh.password", "other");
        VeldaNixImpl node = fx.node(fx.properties());
        CompletableFuture<Throwable> seen = new CompletableFuture<>();
        new DellIdracSSHCommand().enableIpmii2c("127.0.0.1", "root", "calvin",
                new DellIdrac8ConnectHandler(null, node.idracCommand, node.nmCommands, node) {
                    @Override
                    public int handleEvent(Object result, Throwable e) {
                        seen.complete(e);
                        return 0;
                    }
                });
        Throwable e = seen.get(20, TimeUnit.SECONDS);
        assertInstanceOf(PluginOperationFailedException.class, e);
        assertTrue(e.getMessage().contains("authentication"), e.getMessage());
        assertEquals("0", fx.sim.state.getProperty("idrac.security.allowipmii2ccommands"));
    }
}
