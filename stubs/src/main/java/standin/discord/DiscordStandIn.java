// Stand-in for Discord, which the real JDA logs in to: one guild read from discord.yml in the server folder,
// REST on http://127.0.0.1:<port>/api/v10/ (the JDK's HttpServer) and the gateway on <port>+1. It keeps the
// messages, DMs, webhooks, nicknames, roles and bans the bot makes, prints each as a "[Discord]" line, and lets
// console commands act as Discord's users. Not Discord: no permissions, rate limits or other guilds.
package standin.discord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

public final class DiscordStandIn {

    static final Logger LOG = LogManager.getLogger("Discord");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final int GUILD_MEMBERS = 1 << 1;
    private static final int GUILD_MODERATION = 1 << 2;
    private static final int GUILD_MESSAGES = 1 << 9;
    private static final int DIRECT_MESSAGES = 1 << 12;
    private static final int MESSAGE_CONTENT = 1 << 15;
    private static final String JOINED = "2024-01-01T00:00:00.000000+00:00";

    private static final class User {
        final String id;
        final String name;
        final boolean bot;
        final Set<String> roles = ConcurrentHashMap.newKeySet();
        volatile String nick;
        volatile String boostingSince;

        User(String id, String name, boolean bot) {
            this.id = id;
            this.name = name;
            this.bot = bot;
        }
    }

    final String token;
    private final String guildId;
    private final String guildName;
    private final String ownerId;
    private final User bot;
    private final Map<String, String> channels = new LinkedHashMap<>();
    private final Map<String, String> roles = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> messages = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> webhooks = new ConcurrentHashMap<>();
    private final Map<String, String> dmChannels = new ConcurrentHashMap<>();
    private final Map<String, User> interactions = new ConcurrentHashMap<>();
    private final Set<String> ephemeralDefers = ConcurrentHashMap.newKeySet();
    private final Set<String> bans = ConcurrentHashMap.newKeySet();
    private final AtomicLong snowflake = new AtomicLong((System.currentTimeMillis() - 1420070400000L) << 22);
    private final HttpServer rest;
    private final Gateway gateway;
    private final String gatewayUrl;

    @SuppressWarnings("unchecked")
    private DiscordStandIn(Map<String, Object> world) throws IOException {
        int port = ((Number) world.getOrDefault("port", 8090)).intValue();
        token = String.valueOf(world.get("token"));
        Map<String, Object> botInfo = (Map<String, Object>) world.get("bot");
        bot = new User(String.valueOf(botInfo.get("id")), String.valueOf(botInfo.get("name")), true);
        Map<String, Object> guild = (Map<String, Object>) world.get("guild");
        guildId = String.valueOf(guild.get("id"));
        guildName = String.valueOf(guild.get("name"));
        ((Map<String, Object>) world.getOrDefault("channels", Map.of())).forEach((name, id) -> channels.put(name, String.valueOf(id)));
        ((Map<String, Object>) world.getOrDefault("roles", Map.of())).forEach((name, id) -> roles.put(name, String.valueOf(id)));
        ((Map<String, Map<String, Object>>) world.getOrDefault("users", Map.of())).forEach((name, info) -> {
            User user = new User(String.valueOf(info.get("id")), name, false);
            ((List<Object>) info.getOrDefault("roles", List.of())).forEach(role -> user.roles.add(roleId(String.valueOf(role))));
            user.nick = (String) info.get("nick");
            user.boostingSince = Boolean.TRUE.equals(info.get("boosting")) ? JOINED : null;
            users.put(user.id, user);
        });
        users.put(bot.id, bot);
        User owner = user(String.valueOf(guild.get("owner")));
        ownerId = owner == null ? String.valueOf(guild.get("owner")) : owner.id;
        // The bot's own role sits above every other role and may do anything, so JDA's checks pass.
        roles.put(bot.name, bot.id);
        bot.roles.add(bot.id);

        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        rest.createContext("/api/v10/", this::handle);
        rest.setExecutor(Executors.newCachedThreadPool());
        gateway = new Gateway(this, port + 1);
        gatewayUrl = "ws://127.0.0.1:" + (port + 1);
        rest.start();
        gateway.start();
        LOG.info("Discord stand-in: REST at http://127.0.0.1:{}/api/v10/, gateway at {}", port, gatewayUrl);
    }

    /** Starts the stand-in when the server folder has a discord.yml. */
    public static DiscordStandIn startIfConfigured(File folder) throws IOException {
        File world = new File(folder, "discord.yml");
        if (!world.exists()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(world.toPath(), StandardCharsets.UTF_8)) {
            return new DiscordStandIn(new Yaml().load(reader));
        }
    }

    public void stop() {
        rest.stop(0);
        try {
            gateway.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- JSON ---

    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], pairs[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private static JsonArray array(Collection<?> items) {
        JsonArray array = new JsonArray();
        items.forEach(item -> array.add(item instanceof JsonElement e ? e : GSON.toJsonTree(item)));
        return array;
    }

    private String nextId() {
        return Long.toString(snowflake.incrementAndGet());
    }

    private static JsonObject userJson(User user) {
        return obj("id", user.id, "username", user.name, "global_name", null, "discriminator", "0", "avatar", null,
                "bot", user.bot, "public_flags", 0);
    }

    private JsonObject memberJson(User user) {
        return obj("user", userJson(user), "roles", array(user.roles), "nick", user.nick, "avatar", null,
                "joined_at", JOINED, "premium_since", user.boostingSince, "deaf", false, "mute", false, "flags", 0,
                "pending", false, "communication_disabled_until", null, "permissions", user.bot ? "8" : "0");
    }

    private JsonObject memberUpdate(User user) {
        JsonObject update = memberJson(user);
        update.addProperty("guild_id", guildId);
        return update;
    }

    private JsonObject channelJson(String name) {
        return obj("id", channels.get(name), "type", 0, "guild_id", guildId, "name", name, "position", 0,
                "permission_overwrites", new JsonArray(), "topic", null, "nsfw", false, "last_message_id", null,
                "rate_limit_per_user", 0, "parent_id", null, "flags", 0);
    }

    private JsonArray rolesJson() {
        JsonArray array = new JsonArray();
        array.add(obj("id", guildId, "name", "@everyone", "color", 0, "hoist", false, "position", 0,
                "permissions", "0", "managed", false, "mentionable", false, "flags", 0));
        int position = 1;
        for (Map.Entry<String, String> role : roles.entrySet()) {
            array.add(obj("id", role.getValue(), "name", role.getKey(), "color", 0, "hoist", false, "position", position++,
                    "permissions", role.getValue().equals(bot.id) ? "8" : "0", "managed", false, "mentionable", false, "flags", 0));
        }
        return array;
    }

    synchronized JsonObject ready() {
        return obj("v", 10, "user", userJson(bot), "guilds", array(List.of(obj("id", guildId, "unavailable", true))),
                "session_id", nextId(), "resume_gateway_url", gatewayUrl, "application", obj("id", bot.id, "flags", 0),
                "private_channels", new JsonArray(), "relationships", new JsonArray(), "presences", new JsonArray());
    }

    /** As Discord does without the presence intent, only the bot itself comes as a member; the rest are chunked. */
    synchronized JsonObject guildCreate() {
        return obj("id", guildId, "name", guildName, "icon", null, "owner_id", ownerId, "unavailable", false,
                "roles", rolesJson(), "channels", array(channels.keySet().stream().map(this::channelJson).toList()),
                "threads", new JsonArray(), "guild_scheduled_events", new JsonArray(), "emojis", new JsonArray(),
                "stickers", new JsonArray(), "voice_states", new JsonArray(), "presences", new JsonArray(),
                "members", array(List.of(memberJson(bot))), "member_count", users.size(), "large", false,
                "features", new JsonArray(), "premium_tier", 0, "preferred_locale", "en-US", "joined_at", JOINED, "afk_timeout", 300,
                "premium_subscription_count", users.values().stream().filter(u -> u.boostingSince != null).count());
    }

    synchronized JsonObject membersChunk() {
        // The whole member list goes out as one chunk; Discord splits a request into chunks of at
        // most 1000 members.
        return obj("guild_id", guildId, "members", array(users.values().stream().map(this::memberJson).toList()),
                "chunk_index", 0, "chunk_count", 1, "not_found", new JsonArray());
    }

    // --- Lookups by id or name ---

    private User user(String idOrName) {
        User user = users.get(idOrName);
        return user != null ? user : users.values().stream().filter(u -> u.name.equalsIgnoreCase(idOrName)).findFirst().orElse(null);
    }

    private String channelId(String idOrName) {
        return channels.getOrDefault(idOrName.replace("#", ""), idOrName);
    }

    private String channelName(String id) {
        return channels.entrySet().stream().filter(e -> e.getValue().equals(id)).map(e -> "#" + e.getKey()).findFirst()
                .orElseGet(() -> dmChannels.entrySet().stream().filter(e -> e.getValue().equals(id))
                        .map(e -> "DM with " + users.get(e.getKey()).name).findFirst().orElse("#" + id));
    }

    private String roleId(String idOrName) {
        return roles.getOrDefault(idOrName, idOrName);
    }

    private String roleNames(User user) {
        return roles.entrySet().stream().filter(e -> user.roles.contains(e.getValue()) && !e.getValue().equals(bot.id))
                .map(Map.Entry::getKey).collect(Collectors.joining(", ", "[", "]"));
    }

    // --- Messages ---

    private JsonObject message(String channelId, JsonObject author, JsonObject body) {
        JsonArray embedArray = body.has("embeds") ? body.getAsJsonArray("embeds") : new JsonArray();
        embedArray.forEach(embed -> {
            if (!embed.getAsJsonObject().has("type")) {
                embed.getAsJsonObject().addProperty("type", "rich");
            }
        });
        // mentions and mention_roles stay empty even when the content holds <@id> or <@&id>, which
        // Discord would list there.
        JsonObject message = obj("id", nextId(), "channel_id", channelId, "type", 0, "author", author,
                "content", body.has("content") ? body.get("content").getAsString() : "",
                "timestamp", OffsetDateTime.now().toString(), "edited_timestamp", null, "tts", false,
                "mention_everyone", false, "mentions", new JsonArray(), "mention_roles", new JsonArray(),
                "attachments", new JsonArray(), "embeds", embedArray,
                "components", body.has("components") ? body.get("components") : new JsonArray(),
                "pinned", false, "flags", body.has("flags") ? body.get("flags").getAsInt() : 0);
        if (channels.containsValue(channelId)) {
            message.addProperty("guild_id", guildId);
        }
        messages.put(message.get("id").getAsString(), message);
        return message;
    }

    /** One line for a message: its content, embeds, buttons and id. */
    private static String describe(JsonObject message) {
        StringBuilder text = new StringBuilder(message.get("content").getAsString().replace("\n", "\\n"));
        for (JsonElement element : message.getAsJsonArray("embeds")) {
            JsonObject embed = element.getAsJsonObject();
            String title = embed.has("title") ? embed.get("title").getAsString()
                    : embed.has("author") ? embed.getAsJsonObject("author").get("name").getAsString() : "";
            text.append(" embed \"").append(title).append('"');
            if (embed.has("color")) {
                text.append(String.format(" #%06X", embed.get("color").getAsInt()));
            }
            if (embed.has("description")) {
                text.append(" \"").append(embed.get("description").getAsString()).append('"');
            }
            for (String image : List.of("author", "thumbnail", "image")) {
                JsonObject part = embed.getAsJsonObject(image);
                String url = part == null ? null : part.has("icon_url") ? part.get("icon_url").getAsString()
                        : part.has("url") ? part.get("url").getAsString() : null;
                if (url != null) {
                    text.append(' ').append(image).append(' ').append(url);
                }
            }
        }
        for (String button : buttons(message)) {
            text.append(" [button ").append(button).append(']');
        }
        return text.append(" (message ").append(message.get("id").getAsString()).append(')').toString().trim();
    }

    private static List<String> buttons(JsonObject message) {
        List<String> ids = new ArrayList<>();
        for (JsonElement row : message.getAsJsonArray("components")) {
            JsonArray items = row.getAsJsonObject().getAsJsonArray("components");
            if (items != null) {
                items.forEach(item -> {
                    if (item.getAsJsonObject().has("custom_id")) {
                        ids.add(item.getAsJsonObject().get("custom_id").getAsString());
                    }
                });
            }
        }
        return ids;
    }

    // --- REST ---

    private record Response(int status, JsonElement body) {
    }

    private static Response error(int status, int code, String message) {
        return new Response(status, obj("message", message, "code", code));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath().substring("/api/v10/".length());
            String method = exchange.getRequestMethod();
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A body that isn't a JSON object, such as the multipart/form-data that carries file
            // uploads with a payload_json part, is read as empty here; Discord reads the message
            // from payload_json.
            JsonObject body = text.isBlank() || !text.startsWith("{") ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String reason = exchange.getRequestHeaders().getFirst("X-Audit-Log-Reason");
            boolean open = path.equals("gateway") || path.startsWith("webhooks/") || path.startsWith("interactions/");
            if (!open && !("Bot " + token).equals(authorization)) {
                response = error(401, 0, "401: Unauthorized");
            } else {
                synchronized (this) {
                    response = route(method, path.split("/"), body, reason == null ? null : URLDecoder.decode(reason, StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            LOG.warn("REST request failed", e);
            // Any exception inside a route, such as a member id with no user behind it, ends as
            // 400 Invalid Form Body; Discord would name the unknown object, as with 404 Unknown
            // Member.
            response = error(400, 50035, "Invalid Form Body");
        }
        if (response.body == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = response.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(response.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Response route(String method, String[] p, JsonObject body, String reason) {
        String route = method + " " + String.join("/", p).replaceAll("\\d{5,}", "#").replaceAll("(?<=webhooks/#/)[^/]+", "*")
                .replaceAll("(?<=interactions/#/)[^/]+", "*");
        switch (route) {
            case "GET users/@me":
                return ok(userJson(bot));
            case "GET gateway":
                return ok(obj("url", gatewayUrl));
            case "POST applications/#/guilds/#/commands":
            case "POST applications/#/commands": {
                boolean inGuild = p.length == 5;
                LOG.info("/{} registered {}", body.get("name").getAsString(), inGuild ? "in the guild" : "globally");
                // The command is echoed with an empty options list whatever the body sent; Discord
                // returns the options it stored.
                JsonObject command = obj("id", nextId(), "application_id", bot.id, "version", nextId(), "type", 1,
                        "name", body.get("name"), "description", body.get("description"), "options", new JsonArray(),
                        "default_member_permissions", null, "nsfw", false, "contexts", null, "integration_types", null);
                if (inGuild) {
                    command.addProperty("guild_id", p[3]);
                }
                return ok(command);
            }
            case "POST interactions/#/*/callback": {
                User user = interactions.get(p[2]);
                int type = body.get("type").getAsInt();
                JsonObject data = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
                boolean ephemeral = data.has("flags") && (data.get("flags").getAsInt() & 64) != 0;
                if (type == 5 && ephemeral) {
                    // As on Discord, the reply that ends an ephemeral "thinking..." is ephemeral too.
                    ephemeralDefers.add(p[2]);
                } else if (type == 4) {
                    LOG.info("{}{}: {}", ephemeral ? "ephemeral to " : "reply to ", user.name, data.get("content").getAsString());
                }
                return ok(obj("interaction", obj("id", p[1], "type", 2), "resource", obj("type", type)));
            }
            case "POST webhooks/#/*":
                return executeWebhook(p[1], p[2], body);
            case "DELETE webhooks/#/*/messages/#":
            case "DELETE channels/#/messages/#":
                LOG.info("deleted message {}", p[p.length - 1]);
                return messages.remove(p[p.length - 1]) == null ? error(404, 10008, "Unknown Message") : ok(null);
            case "POST channels/#/messages": {
                // A channel id that belongs to no channel still gets a message here; Discord
                // answers 404 Unknown Channel.
                JsonObject message = message(p[1], userJson(bot), body);
                LOG.info("{} <- {}", channelName(p[1]), describe(message));
                return ok(message);
            }
            case "GET users/#": {
                User user = users.get(p[1]);
                return user == null ? error(404, 10013, "Unknown User") : ok(userJson(user));
            }
            case "POST users/@me/channels": {
                User user = users.get(body.get("recipient_id").getAsString());
                if (user == null) {
                    return error(404, 10013, "Unknown User");
                }
                String channel = dmChannels.computeIfAbsent(user.id, id -> nextId());
                return ok(obj("id", channel, "type", 1, "last_message_id", null, "recipients", array(List.of(userJson(user)))));
            }
            case "GET guilds/#/members/#": {
                User user = users.get(p[3]);
                return user == null ? error(404, 10007, "Unknown Member") : ok(memberJson(user));
            }
            case "PATCH guilds/#/members/#": {
                User user = users.get(p[3]);
                // Only nick is applied; a roles array, which Discord uses to replace a member's
                // roles, is ignored here.
                if (body.has("nick")) {
                    user.nick = body.get("nick").isJsonNull() ? null : body.get("nick").getAsString();
                    LOG.info("{}'s nickname: {}", user.name, user.nick);
                    gateway.dispatch("GUILD_MEMBER_UPDATE", memberUpdate(user), GUILD_MEMBERS);
                }
                return ok(memberJson(user));
            }
            case "PUT guilds/#/members/#/roles/#":
            case "DELETE guilds/#/members/#/roles/#": {
                // Any role id is added, even one the guild doesn't have; Discord answers 404
                // Unknown Role.
                changeRole(users.get(p[3]), p[5], method.equals("PUT"));
                return ok(null);
            }
            case "PUT guilds/#/bans/#":
                ban(users.get(p[3]), reason);
                return ok(null);
            case "GET channels/#/webhooks":
                return ok(array(webhooks.values().stream().filter(w -> w.get("channel_id").getAsString().equals(p[1])).toList()));
            case "POST channels/#/webhooks": {
                String id = nextId();
                JsonObject webhook = obj("id", id, "type", 1, "guild_id", guildId, "channel_id", p[1], "name", body.get("name"),
                        "avatar", null, "token", "token" + id, "application_id", null, "user", userJson(bot));
                webhooks.put(id, webhook);
                LOG.info("{} webhook \"{}\" created", channelName(p[1]), body.get("name").getAsString());
                return ok(webhook);
            }
            default:
                LOG.info("no route for {} {}", method, String.join("/", p));
                return error(404, 0, "404: Not Found");
        }
    }

    private static Response ok(JsonElement body) {
        return new Response(200, body);
    }

    private Response executeWebhook(String id, String webhookToken, JsonObject body) {
        if (id.equals(bot.id)) {
            // An interaction's follow-up, sent through the application's webhook.
            User user = interactions.get(webhookToken);
            if (ephemeralDefers.remove(webhookToken)) {
                body.addProperty("flags", (body.has("flags") ? body.get("flags").getAsInt() : 0) | 64);
            }
            // A follow-up's channel_id comes from the body or is "0"; on Discord it is the channel
            // the interaction came from.
            JsonObject message = message(body.has("channel_id") ? body.get("channel_id").getAsString() : "0", userJson(bot), body);
            boolean ephemeral = (message.get("flags").getAsInt() & 64) != 0;
            message.addProperty("webhook_id", bot.id);
            LOG.info("{}{}: {}", ephemeral ? "ephemeral to " : "follow-up to ", user.name, describe(message));
            return ok(message);
        }
        // Discord answers an ordinary webhook with 204 and no body unless the URL asks for
        // ?wait=true; here the query is not read and the created message always comes back.
        JsonObject webhook = webhooks.get(id);
        if (webhook == null || !webhook.get("token").getAsString().equals(webhookToken)) {
            return error(404, 10015, "Unknown Webhook");
        }
        String username = body.has("username") ? body.get("username").getAsString() : webhook.get("name").getAsString();
        String avatar = body.has("avatar_url") ? body.get("avatar_url").getAsString() : "";
        String channel = webhook.get("channel_id").getAsString();
        JsonObject message = message(channel, obj("id", id, "username", username, "avatar", null, "bot", true, "discriminator", "0000"), body);
        message.addProperty("webhook_id", id);
        LOG.info("{} <- webhook \"{}\" ({}): {}", channelName(channel), username, avatar, describe(message));
        return ok(message);
    }

    private void changeRole(User user, String roleId, boolean add) {
        if (add ? user.roles.add(roleId) : user.roles.remove(roleId)) {
            LOG.info("{}'s roles: {}", user.name, roleNames(user));
            gateway.dispatch("GUILD_MEMBER_UPDATE", memberUpdate(user), GUILD_MEMBERS);
        }
    }

    private void ban(User user, String reason) {
        // Discord also removes a banned user from the guild and sends GUILD_MEMBER_REMOVE; here
        // the user stays a member and only GUILD_BAN_ADD goes out.
        if (bans.add(user.id)) {
            LOG.info("banned {}: {}", user.name, reason);
            gateway.dispatch("GUILD_BAN_ADD", obj("guild_id", guildId, "user", userJson(user)), GUILD_MODERATION);
        }
    }

    // --- Console: acting as Discord's users ---

    public synchronized void command(String[] words) {
        String action = words.length > 1 ? words[1] : "";
        // "discord role add|remove <user> <role>" names the user one word later than the others.
        int at = action.equals("role") ? 3 : 2;
        User user = words.length > at ? user(words[at]) : null;
        if (user == null) {
            LOG.info("Usage: discord slash|button|say|dm|role|ban|boost ... (users: {})", users.values().stream().map(u -> u.name).toList());
            return;
        }
        String rest = String.join(" ", List.of(words).subList(Math.min(words.length, at + 1), words.length));
        String[] channelAndText = (rest + " ").split(" ", 2);
        switch (action) {
            case "slash" -> interaction(user, 2, channelId(channelAndText[0]), obj("id", nextId(), "type", 1, "guild_id", guildId,
                    "name", channelAndText[1].isBlank() ? "link" : channelAndText[1].trim()), null);
            case "button" -> {
                JsonObject message = messages.get(rest);
                if (message == null || buttons(message).isEmpty()) {
                    LOG.info("No message {} with a button", rest);
                    return;
                }
                interaction(user, 3, message.get("channel_id").getAsString(),
                        obj("custom_id", buttons(message).get(0), "component_type", 2), message);
            }
            case "say" -> {
                JsonObject message = message(channelId(channelAndText[0]), userJson(user), obj("content", channelAndText[1].trim()));
                message.add("member", memberJson(user));
                receive(message, GUILD_MESSAGES);
            }
            case "dm" -> receive(message(dmChannels.computeIfAbsent(user.id, id -> nextId()), userJson(user), obj("content", rest)),
                    DIRECT_MESSAGES);
            case "role" -> changeRole(user, roleId(rest), words[2].equals("add"));
            case "ban" -> ban(user, "Banned on Discord");
            case "boost" -> {
                user.boostingSince = rest.equals("on") ? OffsetDateTime.now().toString() : null;
                LOG.info("{} boosting: {}", user.name, rest);
                gateway.dispatch("GUILD_MEMBER_UPDATE", memberUpdate(user), GUILD_MEMBERS);
            }
            default -> LOG.info("Unknown discord command {}", action);
        }
    }

    private void receive(JsonObject message, int intent) {
        LOG.info("{} -> {}: {}", message.getAsJsonObject("author").get("username").getAsString(),
                channelName(message.get("channel_id").getAsString()), message.get("content").getAsString());
        // Without the intent, Discord also empties embeds, attachments and components, but keeps
        // everything in DMs and in messages that mention the bot; here only content is emptied, in
        // every case.
        if (!gateway.wants(MESSAGE_CONTENT)) {
            message.addProperty("content", "");
        }
        gateway.dispatch("MESSAGE_CREATE", message, intent);
    }

    private void interaction(User user, int type, String channelId, JsonObject data, JsonObject message) {
        String id = nextId();
        String interactionToken = "interaction" + id;
        interactions.put(interactionToken, user);
        String name = channels.entrySet().stream().filter(e -> e.getValue().equals(channelId)).map(Map.Entry::getKey).findFirst().orElse(channelId);
        JsonObject interaction = obj("id", id, "application_id", bot.id, "type", type, "token", interactionToken, "version", 1,
                "guild_id", guildId, "guild", obj("id", guildId, "locale", "en-US", "features", new JsonArray()),
                "channel_id", channelId, "channel", channelJson(name), "member", memberJson(user),
                "locale", "en-US", "guild_locale", "en-US", "context", 0, "app_permissions", "8",
                "authorizing_integration_owners", obj("0", guildId), "entitlements", new JsonArray(), "data", data);
        if (message != null) {
            interaction.add("message", message);
        }
        LOG.info("{} {} in {}", user.name, type == 2 ? "used /" + data.get("name").getAsString() : "clicked " + data.get("custom_id").getAsString(), channelName(channelId));
        gateway.dispatch("INTERACTION_CREATE", interaction, 0);
    }
}
