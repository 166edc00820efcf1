/*
 * The host example (a stand-in for the Dart UI and the device, not part of the app). It starts
 * MainActivity under Robolectric (through Device) and reads standard input, one line each:
 *   {"method": "NAME", "arguments": JSON}   a call on tallevan.driver/native; byte arrays are
 *                                          {"$bytes": "BASE64"}
 *   #event ...                             what the user or the device does (see handleEvent)
 * and prints one line per call: "ok <reply as JSON>", "error <CODE> <message>" or
 * "notImplemented". Lines starting with "# " are the host's own notes.
 */
package device;

import android.util.Base64;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class HostExample {
    /** Standard output for the host's lines; System.out goes to standard error (library noise). */
    final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    Device device;

    public static void main(String[] args) {
        System.setOut(System.err);
        int code = new JUnitCore().run(HostExample.class).wasSuccessful() ? 0 : 1;
        System.exit(code);
    }

    @Test
    public void run() throws Exception {
        this.device = Device.launch();
        this.device.onReply = this::print;
        this.device.onNote = note -> this.out.println("# " + note);
        this.out.println("# started MainActivity");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.startsWith("#")) {
                    if (!handleEvent(line.substring(1).trim().split("\\s+"))) {
                        return;
                    }
                } else {
                    JSONObject request = new JSONObject(line);
                    this.device.call(request.getString("method"), request.has("arguments") ? fromJson(request.get("arguments")) : null);
                }
            } catch (Exception error) {
                this.out.println("# host: " + error);
            }
        }
        this.device.quit();
    }

    void print(Device.Reply reply) {
        if (reply.status.equals("ok")) {
            this.out.println("ok " + toJson(reply.value));
        } else if (reply.status.equals("error")) {
            this.out.println("error " + reply.code + " " + reply.message);
        } else {
            this.out.println(reply.status);
        }
    }

    /** One host event; false ends the run. */
    boolean handleEvent(String[] words) throws Exception {
        switch (words[0]) {
            case "quit":
                this.device.quit();
                return false;
            case "grant":
            case "deny":
                this.device.answerPermissions(words[0].equals("grant"), Arrays.copyOfRange(words, 1, words.length));
                return true;
            case "settings":
                this.device.setPermissions(words[1].equals("grant"), Arrays.copyOfRange(words, 2, words.length));
                return true;
            case "background":
                this.device.background();
                return true;
            case "foreground":
                this.device.foreground();
                return true;
            case "location":
                if (words[1].equals("on") || words[1].equals("off")) {
                    this.device.setLocationEnabled(words[1].equals("on"));
                } else {
                    this.device.location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                }
                return true;
            case "idle":
                this.device.idle(Long.parseLong(words[1]));
                return true;
            case "camera":
                this.device.camera(words[1].equals("ok") ? Files.readAllBytes(Paths.get(words[2])) : null);
                return true;
            case "server":
                if (words[1].equals("tracking")) {
                    this.device.server.setTrackingEnabled(words[2].equals("on"));
                } else if (words[1].equals("start")) {
                    this.out.println("# server " + this.device.startServer(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 0).origin);
                } else {
                    this.device.stopServer();
                    this.out.println("# server stopped");
                }
                return true;
            default:
                this.out.println("# host: unknown event " + words[0]);
                return true;
        }
    }

    /** JSON input to the values the Dart side's codec sends. */
    static Object fromJson(Object json) throws Exception {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1 && object.has("$bytes")) {
                return Base64.decode(object.getString("$bytes"), Base64.NO_WRAP);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
            return ((Long) json).intValue();
        }
        return json;
    }

    /** A reply as JSON; byte arrays become {"$bytes": "BASE64"}. */
    static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof byte[]) {
            return "{\"$bytes\":" + JSONObject.quote(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)) + "}";
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':').append(toJson(entry.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(toJson(item));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(value);
    }
}
