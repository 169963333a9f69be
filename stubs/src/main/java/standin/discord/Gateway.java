// Stand-in for Discord's gateway: a WebSocket server speaking JSON with zlib-stream compression, as JDA asks.
// It says HELLO, answers IDENTIFY with READY and GUILD_CREATE, acks heartbeats, answers member chunk requests
// and dispatches the stand-in's events to the sessions whose intents ask for them.
package standin.discord;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class Gateway extends WebSocketServer {

    private static final class Session {
        final Deflater deflater;
        int sequence;
        int intents = -1;

        Session(boolean compress) {
            deflater = compress ? new Deflater() : null;
        }
    }

    private final DiscordStandIn discord;
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();

    Gateway(DiscordStandIn discord, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.discord = discord;
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        Session session = new Session(socket.getResourceDescriptor().contains("compress=zlib-stream"));
        sessions.put(socket, session);
        // The heartbeat interval is fixed, and a session that stops heartbeating is never closed
        // here, whereas Discord's gateway drops it once heartbeats lapse.
        send(socket, session, DiscordStandIn.obj("op", 10, "d", DiscordStandIn.obj("heartbeat_interval", 41250)));
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        Session session = sessions.get(socket);
        JsonObject payload = JsonParser.parseString(message).getAsJsonObject();
        // Only heartbeat (1), identify (2) and member request (8) get a reply; other opcodes such
        // as resume (6) are ignored here, unlike Discord.
        int op = payload.get("op").getAsInt();
        if (op == 1) {
            send(socket, session, DiscordStandIn.obj("op", 11));
        } else if (op == 2) {
            JsonObject identify = payload.getAsJsonObject("d");
            if (!discord.token.equals(identify.get("token").getAsString())) {
                socket.close(4004, "Authentication failed.");
                return;
            }
            session.intents = identify.get("intents").getAsInt();
            send(socket, session, event("READY", discord.ready(), session));
            send(socket, session, event("GUILD_CREATE", discord.guildCreate(), session));
        } else if (op == 8) {
            // The same chunk comes back whatever query, user IDs or limit the request names,
            // whereas Discord answers with only the members matching them.
            JsonObject chunk = discord.membersChunk();
            if (payload.getAsJsonObject("d").has("nonce")) {
                chunk.add("nonce", payload.getAsJsonObject("d").get("nonce"));
            }
            send(socket, session, event("GUILD_MEMBERS_CHUNK", chunk, session));
        }
    }

    private static JsonObject event(String type, JsonObject data, Session session) {
        synchronized (session) {
            return DiscordStandIn.obj("op", 0, "t", type, "s", ++session.sequence, "d", data);
        }
    }

    /** Sends the event to every identified session whose intents include the one it needs (0: none). */
    void dispatch(String type, JsonObject data, int intent) {
        sessions.forEach((socket, session) -> {
            if (session.intents >= 0 && (intent == 0 || (session.intents & intent) != 0)) {
                send(socket, session, event(type, data, session));
            }
        });
    }

    /** Whether a connected session asked for this intent. */
    boolean wants(int intent) {
        return sessions.values().stream().anyMatch(s -> s.intents >= 0 && (s.intents & intent) != 0);
    }

    private static void send(WebSocket socket, Session session, JsonObject payload) {
        byte[] text = payload.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (session) {
            if (!socket.isOpen()) {
                return;
            }
            if (session.deflater == null) {
                socket.send(new String(text, StandardCharsets.UTF_8));
                return;
            }
            // One zlib stream for the whole session, each message ending in a sync flush (00 00 FF FF).
            session.deflater.setInput(text);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            do {
                length = session.deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
                out.write(buffer, 0, length);
            } while (length == buffer.length);
            socket.send(out.toByteArray());
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        sessions.remove(socket);
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer message) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        DiscordStandIn.LOG.warn("Gateway error", e);
    }

    @Override
    public void onStart() {
    }
}
