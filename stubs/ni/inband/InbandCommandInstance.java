// Stand-in for the maker's in-band library (ni.inband): small working replacement.
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;
import ni.ssh2lib.SSH2ResponseListener;

/**
 * SSH to the node's OS (ni.ssh2lib, one exec channel per command). Connect logs in, asks the OS for its
 * CPU utilisation and logs out; the node offers MONITORING_NODE_CPU_UTIL in-band when the answer has it.
 * Only Linux is known: its command is {@code top -bn1}, whose "%Cpu(s)" line gives the idle share.
 */
public class InbandCommandInstance {
    private static final SSH2Instance SSH = new SSH2Instance();
    private static final Pattern CPU_IDLE = Pattern.compile("Cpu\\(s\\):.*?([\\d.]+) id");
    private final InbandOSType osType;
    private final String address;
    private final String user;
    private final String password;
    private String port = "";
    private CompletableFuture<NodeCapabilities> capabilities;

    private interface Step {
        void run(SSH2ResponseListener listener) throws Exception;
    }

    private InbandCommandInstance(InbandOSType osType, String address, String user, String password) {
        this.osType = osType;
        this.address = address;
        this.user = user;
        this.password = password;
    }

    public static InbandCommandInstance createInstance(InbandOSType osType, String address, String user,
            String password) {
        return new InbandCommandInstance(osType, address, user, password);
    }

    /** The OS's SSH port; empty for 22. */
    public void setPort(String port) {
        this.port = port;
    }

    /** Starts the session; with report, the handler gets true, or false and the error. */
    public void connect(NodeCommEventHandler handler, boolean report) {
        capabilities = new CompletableFuture<>();
        new Thread(() -> {
            try {
                capabilities.complete(probe());
            } catch (Exception e) {
                capabilities.completeExceptionally(e);
            }
        }, "inband").start();
        if (report) {
            capabilities.whenComplete((c, e) -> handler.handleEvent(e == null, e));
        }
    }

    /** What the OS offers in-band, once connect is done; nothing when it failed. */
    public NodeCapabilities getNodeCapabilities() {
        try {
            return capabilities.join();
        } catch (RuntimeException e) {
            return new NodeCapabilities();
        }
    }

    private NodeCapabilities probe() throws Exception {
        SSH2Impl ssh = SSH.createImplement();
        SSH.setInstance(ssh, false);
        ssh.setTimeout(10000);
        step(l -> ssh.asynConnect(address, port.isEmpty() ? 22 : Integer.parseInt(port), user, password, l, null));
        NodeCapabilities caps = new NodeCapabilities();
        if (osType == InbandOSType.LINUX && CPU_IDLE.matcher(step(l -> ssh.asynExec("top -bn1", l, null, 1))).find()) {
            caps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
        }
        step(l -> ssh.asynDisconnect(l, null));
        return caps;
    }

    /** Runs one SSH step and waits for its answer. */
    private static String step(Step step) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        step.run((out, ctx) -> {
            if (ctx.error == null) {
                answer.complete(out);
            } else {
                answer.completeExceptionally(ctx.error);
            }
        });
        return answer.get();
    }
}
