// Device stand-in: the Redfish service of the simulated iDRAC (plain HTTP, basic authentication),
// answering from the simulator's state: manager clock, SEL, update service, firmware inventory, tasks.
package sim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimRedfish {
    private static final String ROOT = "/redfish/v1";
    private static final String MANAGER = ROOT + "/Managers/iDRAC.Embedded.1";
    private static final String UPDATE = ROOT + "/UpdateService";
    private static final String TASKS = ROOT + "/TaskService/Tasks/";
    /** Each read of a task moves it one state on, up to Completed. */
    private static final Map<String, String> NEXT_STATE = Map.of("New", "Running", "Running", "Completed");

    private final IdracSimulator sim;
    private final HttpServer server;

    SimRedfish(IdracSimulator sim, String address) throws IOException {
        this.sim = sim;
        server = HttpServer.create(new InetSocketAddress(address, sim.num("redfish.port")), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String credentials = sim.get("user") + ":" + sim.get("password");
        String path = x.getRequestURI().getPath().replaceAll("/+$", "");
        String request = x.getRequestMethod() + " " + path;
        // Any query that mentions $expand expands the collections fully, and the levels and other
        // options of a Redfish $expand query are ignored.
        boolean expand = String.valueOf(x.getRequestURI().getQuery()).contains("$expand");
        // Every request needs Basic credentials here, the service root included, whereas the
        // Redfish standard lets the service root be read without authentication and also accepts
        // session login tokens, which this stub never accepts.
        if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .equals(x.getRequestHeaders().getFirst("Authorization"))) {
            send(x, 401, error("Invalid username or password"));
        } else if (request.equals("GET " + ROOT)) {
            send(x, 200, new JSONObject().put("Id", "RootService").put("RedfishVersion", "1.6.0")
                    .put("Managers", link(ROOT + "/Managers")).put("UpdateService", link(UPDATE))
                    .put("TaskService", link(ROOT + "/TaskService")));
        } else if (request.equals("GET " + MANAGER)) {
            send(x, 200, new JSONObject().put("Id", "iDRAC.Embedded.1").put("DateTime", OffsetDateTime
                    .now(ZoneOffset.of(sim.get("redfish.utc.offset"))).truncatedTo(ChronoUnit.SECONDS).toString()));
        } else if (request.equals("GET " + MANAGER + "/LogServices/Sel/Entries")) {
            send(x, 200, members("sel.", MANAGER + "/LogServices/Sel/Entries/", expand, v -> new JSONObject()
                    .put("EntryType", "SEL").put("Created", v[0]).put("Severity", v[1]).put("Message", v[2])));
        } else if (request.equals("GET " + UPDATE)) {
            send(x, 200, new JSONObject().put("ServiceEnabled", true)
                    .put("FirmwareInventory", link(UPDATE + "/FirmwareInventory"))
                    .put("Actions", new JSONObject().put("#UpdateService.SimpleUpdate", new JSONObject()
                            .put("target", UPDATE + "/Actions/UpdateService.SimpleUpdate")
                            .put("TransferProtocol@Redfish.AllowableValues", sim.get("update.protocols").split(",")))));
        } else if (request.equals("GET " + UPDATE + "/FirmwareInventory")) {
            send(x, 200, members("fw.", UPDATE + "/FirmwareInventory/", expand, v -> new JSONObject()
                    .put("Name", v[0]).put("Version", v[1]).put("Updateable", Boolean.parseBoolean(v[2]))));
        } else if (request.equals("POST " + UPDATE + "/Actions/UpdateService.SimpleUpdate")) {
            String image = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .optString("ImageURI");
            if (image.isEmpty()) {
                send(x, 400, error("ImageURI is required"));
                return;
            }
            long tasks = sim.state.stringPropertyNames().stream().filter(k -> k.startsWith("task.")).count();
            String id = "JID_" + (tasks + 1);
            sim.state.setProperty("task." + id, "New");
            x.getResponseHeaders().add("Location", TASKS + id);
            send(x, 202, task(id));
        } else if (request.startsWith("GET " + TASKS) && !sim.get("task." + path.substring(TASKS.length())).isEmpty()) {
            String id = path.substring(TASKS.length());
            sim.state.setProperty("task." + id, NEXT_STATE.getOrDefault(sim.get("task." + id), sim.get("task." + id)));
            send(x, 200, task(id));
        } else {
            send(x, 404, error("No resource " + request));
        }
    }

    private JSONObject task(String id) {
        return new JSONObject().put("@odata.id", TASKS + id).put("Id", id).put("TaskState", sim.get("task." + id));
    }

    /** A collection of the state's prefix.<id>=a|b|c entries; members in full when expanded, else links. */
    private JSONObject members(String prefix, String uri, boolean expand, Function<String[], JSONObject> member) {
        JSONArray members = new JSONArray();
        for (String key : new TreeSet<>(sim.state.stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                String id = key.substring(prefix.length());
                members.put(expand ? member.apply(sim.get(key).split("\\|")).put("Id", id).put("@odata.id", uri + id)
                        : link(uri + id));
            }
        }
        return new JSONObject().put("Members", members).put("Members@odata.count", members.length());
    }

    private static JSONObject link(String uri) {
        return new JSONObject().put("@odata.id", uri);
    }

    /**
     * The error object carries only a message; a Redfish error response also has a code and
     * extended message info, which this stub leaves out.
     */
    private static JSONObject error(String message) {
        return new JSONObject().put("error", new JSONObject().put("message", message));
    }

    private static void send(HttpExchange x, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
