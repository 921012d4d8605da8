// Stand-in for the maker's Redfish library (ni.redfishlib): small working replacement. It sends HTTP
// requests with basic authentication to the iDRAC's Redfish service and parses the JSON answers.
package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.FirmwareInventoryEntry;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.FirmwareUpdateParameters;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SelLogEntry;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Redfish client of one iDRAC, on http://BMC_ADDRESS:REDFISH_PORT (default 80). Every result reaches the
 * handler asynchronously; HTTP errors and unreadable answers as a PluginOperationFailedException.
 */
public class RedfishInstance {
    static final String ROOT = "/redfish/v1";
    static final String MANAGER = ROOT + "/Managers/iDRAC.Embedded.1";
    static final String SEL = MANAGER + "/LogServices/Sel/Entries";
    static final String UPDATE = ROOT + "/UpdateService";
    static final String EXPAND = "?$expand=*($levels=1)";

    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private URI base;
    private String authorization;

    public RedfishInstance(Properties nodeProperties) {
        setNodeProperties(nodeProperties);
    }

    public void setNodeProperties(Properties p) {
        base = URI.create("http://" + p.getProperty(EntityProperty.BMC_ADDRESS.toString()) + ":"
                + p.getProperty("REDFISH_PORT", "80"));
        String credentials = p.getProperty(EntityProperty.BMC_USER.toString(), "") + ":"
                + p.getProperty(EntityProperty.BMC_PASSWORD.toString(), "");
        authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /** Basic authentication keeps no session on the service: nothing to close. */
    public void disconnect() {
    }

    /** Reads the service root: SEL monitoring when it offers Managers, inventory when it offers UpdateService. */
    public void connect(NodeCommEventHandler nceh) {
        get(ROOT, nceh, root -> {
            NodeCapabilities caps = new NodeCapabilities();
            if (root.has("Managers")) {
                caps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
            }
            if (root.has("UpdateService")) {
                caps.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
            }
            return caps;
        });
    }

    /** Answers a List of SelLogEntry. */
    public void getSelLogEntryList(NodeCommEventHandler nceh) {
        get(SEL + EXPAND, nceh, RedfishInstance::selEntries);
    }

    /** Answers the manager's DateTime as a ZonedDateTime. */
    public void getEntityTimeStamp(NodeCommEventHandler nceh) {
        get(MANAGER, nceh, manager -> ZonedDateTime.parse(manager.getString("DateTime")));
    }

    /** Answers the SEL entries created in (end - rangeSeconds, end]: the start excluded, the end included. */
    public void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime end, Long rangeSeconds) {
        ZonedDateTime start = end.minusSeconds(rangeSeconds);
        get(SEL + EXPAND, nceh, entries -> selEntries(entries).stream()
                .filter(e -> e.created.isAfter(start) && !e.created.isAfter(end)).collect(Collectors.toList()));
    }

    /** Answers the update service's FirmwareUpdateParameters. */
    public void getFirmwareUpdateParameters(NodeCommEventHandler nceh) {
        get(UPDATE, nceh, service -> {
            JSONObject action = service.getJSONObject("Actions").getJSONObject("#UpdateService.SimpleUpdate");
            FirmwareUpdateParameters p = new FirmwareUpdateParameters();
            p.serviceEnabled = service.getBoolean("ServiceEnabled");
            p.simpleUpdateUri = action.getString("target");
            p.transferProtocols = action.getJSONArray("TransferProtocol@Redfish.AllowableValues").toList().stream()
                    .map(String::valueOf).collect(Collectors.toList());
            return p;
        });
    }

    /** Answers a List of FirmwareInventoryEntry. */
    public void getFirmwareInventoryList(NodeCommEventHandler nceh) {
        get(UPDATE + "/FirmwareInventory" + EXPAND, nceh, inventory -> members(inventory, m -> {
            FirmwareInventoryEntry e = new FirmwareInventoryEntry();
            e.id = m.getString("Id");
            e.name = m.getString("Name");
            e.version = m.getString("Version");
            e.updateable = m.getBoolean("Updateable");
            return e;
        }));
    }

    /** Starts SimpleUpdate with the tracking object's image URI; keeps the task URI there and answers it. */
    public void postFirmwareSimpleUpdate(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) {
        String body = new JSONObject().put("ImageURI", tracking.getImageUri()).toString();
        send(HttpRequest.newBuilder().header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)), UPDATE + "/Actions/UpdateService.SimpleUpdate", nceh,
                response -> {
                    String task = response.headers().firstValue("Location").orElseThrow();
                    tracking.setTaskUri(task);
                    return task;
                });
    }

    /** Answers the TaskState (New, Running, Completed, Exception...) of the tracked update task. */
    public void getFirmwareUpdateTask(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) {
        if (tracking.getTaskUri() == null) {
            nceh.handleEvent(null, new PluginOperationFailedException("No firmware update task started"));
            return;
        }
        get(tracking.getTaskUri(), nceh, task -> task.getString("TaskState"));
    }

    private static List<SelLogEntry> selEntries(JSONObject entries) {
        return members(entries, m -> {
            SelLogEntry e = new SelLogEntry();
            e.id = m.getString("Id");
            e.created = ZonedDateTime.parse(m.getString("Created"));
            e.severity = m.getString("Severity");
            e.message = m.getString("Message");
            return e;
        });
    }

    private static <T> List<T> members(JSONObject collection, Function<JSONObject, T> parse) {
        List<T> list = new ArrayList<>();
        collection.getJSONArray("Members").forEach(m -> list.add(parse.apply((JSONObject) m)));
        return list;
    }

    private void get(String path, NodeCommEventHandler nceh, Function<JSONObject, Object> parse) {
        send(HttpRequest.newBuilder().GET(), path, nceh, response -> parse.apply(new JSONObject(response.body())));
    }

    /** Sends the request to path on the service; a 2xx answer is parsed, anything else answers a failure. */
    private void send(HttpRequest.Builder request, String path, NodeCommEventHandler nceh,
            Function<HttpResponse<String>, Object> parse) {
        request.uri(base.resolve(path)).header("Authorization", authorization).header("Accept", "application/json");
        client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() / 100 != 2) {
                throw new CompletionException(new PluginOperationFailedException(
                        "Redfish " + path + ": HTTP " + response.statusCode()));
            }
            return parse.apply(response);
        }).handle((result, e) -> {
            Throwable cause = e instanceof CompletionException ? e.getCause() : e;
            return nceh.handleEvent(result, cause == null || cause instanceof PluginOperationFailedException ? cause
                    : new PluginOperationFailedException("Redfish " + path + ": " + cause));
        });
    }
}
