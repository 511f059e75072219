// Part of the backend stand-in (see BackendServer): a small multipart/form-data parser for the
// uploads the app sends (file parts plus a text part "params" holding a JSON object).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** A small multipart/form-data parser: file parts go to files, text parts to fields (a params JSON object is spread out). */
final class Multipart {
    static class Part {
        final String fileName; final byte[] data;
        Part(String fileName, byte[] data) { this.fileName = fileName; this.data = data; }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    static void parse(String contentType, byte[] body, Map<String, String> fields, Map<String, Part> files)
            throws JSONException {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) return;
        byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no CRLF before it: search from a virtual CRLF
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher n = NAME.matcher(head), f = FILE.matcher(head);
            if (n.find()) {
                if (f.find()) files.put(n.group(1), new Part(f.group(1), data));
                else text(n.group(1), new String(data, StandardCharsets.UTF_8), fields);
            }
            pos = next + 2;
        }
    }

    private static void text(String name, String value, Map<String, String> fields) throws JSONException {
        if (name.equals("params") && value.trim().startsWith("{")) {
            JSONObject json = new JSONObject(value);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String k = keys.next();
                fields.put(k, json.isNull(k) ? null : json.optString(k));
            }
        } else {
            fields.put(name, value);
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
