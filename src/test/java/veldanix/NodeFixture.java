/*
 * Gives tests a running plug-in and an iDRAC simulator to aim it at. The constructor starts the
 * simulator on a loopback port, starts the activator against a mocked bundle context and captures
 * the PluginMgmt object that was registered. Tests then build nodes from properties() pointing at
 * that port. They run the node's asynchronous calls through call, which turns the handler callback
 * into a blocking Result. close must run after each test to stop the simulator.
 */
package veldanix;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import sim.IdracSimulator;

/** A simulated iDRAC on a free port and the plug-in started through its Activator, as the host does. */
class NodeFixture implements AutoCloseable {
    final IdracSimulator sim;
    final int port;
    final Activator activator = new Activator();
    final BundleContext bundleContext = mock(BundleContext.class);
    final ServiceRegistration<?> registration = mock(ServiceRegistration.class);
    final PluginMgmt plugin;
    /**
     * One context map is shared by every node this fixture creates, so a key a test puts (device
     * model, Redfish flag) reaches nodes created after it.
     */
    final ConcurrentMap<PluginContextKey, Object> context = new ConcurrentHashMap<>();

    NodeFixture() throws Exception {
        sim = new IdracSimulator(IdracSimulator.defaultState());
        // Port 0 lets the simulator bind any free port; the port it actually bound is returned and
        // later written into properties().
        port = sim.start("127.0.0.1", 0);
        // The stub must exist before start, so that registerService hands back the mock
        // registration, which stop later unregisters and ConnectTest verifies.
        doReturnRegistration();
        activator.start(bundleContext);
        ArgumentCaptor<Object> service = ArgumentCaptor.forClass(Object.class);
        // verify expects exactly one registration under the PluginMgmt interface name with a null
        // property dictionary and fails the constructor otherwise. The captor then yields the
        // registered plug-in object.
        org.mockito.Mockito.verify(bundleContext).registerService(eq(PluginMgmt.class.getName()), service.capture(),
                isNull());
        plugin = (PluginMgmt) service.getValue();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void doReturnRegistration() {
        when(bundleContext.registerService(any(String.class), any(), any())).thenReturn((ServiceRegistration) registration);
    }

    Properties properties() {
        Properties p = new Properties();
        p.setProperty(EntityProperty.BMC_ADDRESS.toString(), "127.0.0.1");
        p.setProperty(EntityProperty.BMC_PORT.toString(), String.valueOf(port));
        p.setProperty(EntityProperty.BMC_USER.toString(), "root");
        p.setProperty(EntityProperty.BMC_PASSWORD.toString(), "calvin");
        p.setProperty(EntityProperty.REQUESTED_TIMEOUT.toString(), "1");
        return p;
    }

    VeldaNixImpl node(Properties properties) throws Exception {
        return (VeldaNixImpl) plugin.getNodeMgmtInstance(properties, context);
    }

    /** A node of the simulated iDRAC, connected. */
    VeldaNixImpl connected() throws Exception {
        VeldaNixImpl node = node(properties());
        Result r = call(node::connect);
        if (!Boolean.TRUE.equals(r.value)) {
            // The handler's error, if any, becomes the cause, so a failed connect shows why.
            throw new AssertionError("connect failed", r.error);
        }
        return node;
    }

    interface Call {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    static final class Result {
        final Object value;
        final Throwable error;

        Result(Object value, Throwable error) {
            this.value = value;
            this.error = error;
        }
    }

    /** Runs one node call and waits for what its handler receives. */
    static Result call(Call c) throws Exception {
        CompletableFuture<Result> f = new CompletableFuture<>();
        // The handler completes the future with whatever value and error arrive. A
        // CompletableFuture completes only once, so a second invocation changes nothing.
        c.run((value, error) -> {
            f.complete(new Result(value, error));
            return 0;
        });
        // If the handler is never called, get throws TimeoutException after 20 seconds. An
        // exception thrown by run itself propagates before any waiting.
        return f.get(20, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        sim.stop();
    }
}
