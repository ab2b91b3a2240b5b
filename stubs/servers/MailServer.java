// Stand-in for the mail service at MailSender.URL, which cannot be had here: it answers each
// recipient of a posted message "sent" where the address is well formed and "invalid" where it is
// not, and prints each mail that it accepts.
package servers;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class MailServer extends NanoHTTPD {

    private final PrintStream output;

    public MailServer(int port, PrintStream output) {
        super("127.0.0.1", port);
        this.output = output;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> body = new HashMap<String, String>();
            session.parseBody(body);
            JSONObject message = new JSONObject(body.get("postData")).getJSONObject("message");
            JSONArray to = message.getJSONArray("to");
            JSONArray answer = new JSONArray();
            for (int i = 0; i < to.length(); i++) {
                String email = to.getJSONObject(i).getString("email");
                boolean valid = email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
                if (valid) {
                    output.println("mail sent to " + email + ": " + message.getString("subject")
                            + " | " + message.getString("html"));
                }
                answer.put(new JSONObject().put("email", email).put("status", valid ? "sent" : "invalid"));
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
        }
    }
}
