package stubs.server;

import java.util.ArrayList;

import org.json.JSONObject;

import stubs.server.StubServer.Request;

/**
 * Part of the stand-in backend (see StubServer): the poll endpoint's entry. Keeps the "jsondata"
 * of each poll request with the server's data, so a test can tell what the app sent (user,
 * session key, update id, location): StubServer.received("jsondata"). Then answers it with
 * SyncApi.poll.
 */
class PollLog {

    static Object poll(Request request) throws Exception {
        String raw = request.fields.get("jsondata");
        if (raw != null) {
            StubServer.received.computeIfAbsent("jsondata", k -> new ArrayList<>()).add(new JSONObject(raw));
        }
        return SyncApi.poll(request);
    }
}
