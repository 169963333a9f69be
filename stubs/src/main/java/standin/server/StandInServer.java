// Stand-in for the Paper server that loads DCLink: it reads plugin.yml from the plugin jar, loads the jar in a
// class loader of its own, enables and disables the plugin, runs its scheduler, fires the events that console
// lines act out and prints what players and the console are sent. Not a Minecraft server: there is no world.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import github.scarsz.discordsrv.DiscordSRV;
import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import standin.discord.DiscordStandIn;

public final class StandInServer implements Server, PluginManager {

    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    static final Logger LOG = LogManager.getLogger("Server");

    private final File folder;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Set<UUID> banned = ConcurrentHashMap.newKeySet();
    final Set<UUID> whitelist = ConcurrentHashMap.newKeySet();
    final Map<String, String> permissionDefaults = new HashMap<>();
    private volatile boolean whitelistOn;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private JavaPlugin plugin;
    private LuckPermsStandIn luckPerms;
    private DiscordStandIn discord;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
        }

        @Override
        public void sendMessage(Component message) {
            print("to console", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private StandInServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        // As on Paper, java.util.logging (the plugin's logger) goes into Log4j.
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        if (args.length < 2) {
            System.err.println("Usage: java -jar <stand-in jar> <server folder> <plugin jar> [LuckPerms] [PlaceholderAPI] [DiscordSRV]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]));
        Bukkit.setServer(server);
        server.start(new File(args[1]), Arrays.asList(args).subList(2, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.console(line.trim());
            }
        }
        server.stop();
    }

    private void start(File jar, List<String> installed) throws Exception {
        folder.mkdirs();
        discord = DiscordStandIn.startIfConfigured(folder);
        scheduler.mainThread.start();
        if (installed.contains("LuckPerms")) {
            luckPerms = new LuckPermsStandIn(this);
            install(new JavaPlugin() { }, "LuckPerms", null);
        }
        if (installed.contains("PlaceholderAPI")) {
            install(new JavaPlugin() { }, "PlaceholderAPI", null);
        }
        if (installed.contains("DiscordSRV")) {
            install(new DiscordSRV(), "DiscordSRV", null);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> declared = section(description, "commands");
        // Only each command's name and permission are read here; aliases and the other plugin.yml
        // command keys are ignored, so an alias that Bukkit would accept gets the unknown-command
        // reply.
        declared.forEach((name, command) -> commands.put(name, new PluginCommand(name, (String) command.get("permission"))));
        section(description, "permissions").forEach((name, permission) ->
                permissionDefaults.put(name, String.valueOf(permission.get("default"))));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        install(plugin, (String) description.get("name"), loader);
        LOG.info("Enabling {} v{}", plugin.getName(), description.get("version"));
        // Only enabling is done; Bukkit calls onLoad on each plugin before any plugin is enabled.
        onMain(() -> plugin.setEnabled(true));
        LOG.info("Done! Plugins: {}", plugins.keySet());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> section(Map<String, Object> description, String key) {
        return (Map<String, Map<String, Object>>) description.getOrDefault(key, Map.of());
    }

    private void install(JavaPlugin plugin, String name, URLClassLoader loader) {
        plugin.init(name, this, new File(folder, "plugins/" + name), loader, loader == null ? Map.of() : commands);
        plugins.put(name, plugin);
    }

    private void stop() {
        LOG.info("Stopping the server");
        onMain(() -> {
            plugin.setEnabled(false);
            players.values().forEach(p -> p.online = false);
        });
        scheduler.stop();
        if (discord != null) {
            discord.stop();
        }
        LOG.info("Stopped");
        LogManager.shutdown();
        System.exit(0);
    }

    /** Runs on the main thread and waits, so each console line is done before the next is read. */
    private void onMain(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(plugin, () -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.join();
        } catch (Exception e) {
            LOG.error("Error on the main thread", e.getCause());
        }
    }

    void print(String to, Component message) {
        LOG.info("[{}] {}", to, PlainTextComponentSerializer.plainText().serialize(message));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null || !player.online) {
            LOG.info("{} isn't online", name);
            return null;
        }
        return player;
    }

    private void console(String line) {
        String[] words = line.split(" ");
        String rest = words.length > 2 ? line.split(" ", 3)[2] : "";
        StandInPlayer player;
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> {
                if ((player = online(words[1])) != null) {
                    onMain(() -> {
                        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
                        callEvent(event);
                        player.online = false;
                        if (event.quitMessage() != null) {
                            broadcast(event.quitMessage());
                        }
                    });
                }
            }
            case "chat" -> {
                if ((player = online(words[1])) != null) {
                    callEvent(new AsyncChatEvent(player, Component.text(rest)));
                    // The line is broadcast exactly as typed, whatever the listeners did; on
                    // Paper, a cancelled chat event is not sent and a changed message is sent in
                    // its changed form.
                    broadcast(Component.text("<" + player.getName() + "> " + rest));
                }
            }
            case "die" -> {
                if ((player = online(words[1])) != null) {
                    Component message = Component.text(rest.isEmpty() ? player.getName() + " died" : rest);
                    onMain(() -> {
                        callEvent(new PlayerDeathEvent(player, message));
                        // The death message that listeners set on the event is ignored here; on
                        // Paper, changing it or setting it to null changes or silences the
                        // broadcast.
                        broadcast(message);
                    });
                }
            }
            case "advancement" -> {
                if ((player = online(words[1])) != null) {
                    AdvancementDisplay display = new AdvancementDisplay() {
                        @Override
                        public boolean doesAnnounceToChat() {
                            return true;
                        }

                        @Override
                        public Component title() {
                            return Component.text(rest);
                        }
                    };
                    onMain(() -> {
                        callEvent(new PlayerAdvancementDoneEvent(player, () -> display));
                        // The advancement message on the event is not consulted here, so listeners
                        // can neither change nor silence it as they can on Paper.
                        broadcast(Component.text(player.getName() + " has made the advancement [" + rest + "]"));
                    });
                }
            }
            case "as" -> {
                if ((player = online(words[1])) != null) {
                    onMain(() -> dispatch(player, rest));
                }
            }
            case "ban" -> onMain(() -> getOfflinePlayer(words[1]).banPlayer("Banned by an operator."));
            case "whitelist" -> {
                if (words[1].equals("add")) {
                    whitelist.add(getOfflinePlayer(words[2]).getUniqueId());
                } else {
                    whitelistOn = words[1].equals("on");
                }
                LOG.info("Whitelist {}: {} player(s)", whitelistOn ? "on" : "off", whitelist.size());
            }
            case "hang" -> onMain(() -> {
                LOG.info("Main thread hangs for {} s", words[1]);
                try {
                    Thread.sleep(Long.parseLong(words[1]) * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            case "stop" -> stop();
            case "lp" -> {
                if (luckPerms != null && words.length == 6) {
                    luckPerms.change(getOfflinePlayer(words[2]).getUniqueId(), words[5], words[4].equals("add"));
                } else {
                    LOG.info("Usage (with LuckPerms installed): lp user <name> parent add|remove <group>");
                }
            }
            case "papi" -> {
                if (plugins.containsKey("PlaceholderAPI") && words.length > 3) {
                    LOG.info("[PlaceholderAPI] {}", PlaceholderAPI.setPlaceholders(getOfflinePlayer(words[2]), line.split(" ", 4)[3]));
                } else {
                    LOG.info("Usage (with PlaceholderAPI installed): papi parse <name> <text>");
                }
            }
            case "discordsrv" -> {
                if (plugins.containsKey("DiscordSRV") && words.length == 4) {
                    DiscordSRV.getPlugin().link(getOfflinePlayer(words[2]).getUniqueId(), words[3]);
                    LOG.info("[DiscordSRV] linked {} to {}", words[2], words[3]);
                } else {
                    LOG.info("Usage (with DiscordSRV installed): discordsrv link <name> <discordId>");
                }
            }
            case "discord" -> {
                if (discord != null) {
                    discord.command(words);
                } else {
                    LOG.info("No Discord stand-in: put a discord.yml in the server folder");
                }
            }
            default -> onMain(() -> dispatch(console, line));
        }
    }

    private void join(String name) {
        UUID uuid = StandInPlayer.offlineUuid(name);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, uuid);
        callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " was refused", login.kickMessage());
            return;
        }
        // No PlayerLoginEvent is fired, and a ban or a closed whitelist refuses the player without
        // any event; Bukkit reports both through PlayerLoginEvent, whose listeners can allow or
        // disallow the login.
        if (banned.contains(uuid) || whitelistOn && !whitelist.contains(uuid)) {
            LOG.info("{} was refused: {}", name, banned.contains(uuid) ? "banned" : "not whitelisted");
            return;
        }
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(), n -> new StandInPlayer(this, name, uuid));
        onMain(() -> {
            player.online = true;
            PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
            callEvent(event);
            if (event.joinMessage() != null) {
                broadcast(event.joinMessage());
            }
        });
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
        } else {
            // The executor's return value is ignored; Bukkit sends the command's usage message
            // when the executor returns false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    void ban(StandInPlayer player, String reason) {
        banned.add(player.getUniqueId());
        Component message = LegacyComponentSerializer.legacySection().deserialize(reason);
        LOG.info("Banned {}: {}", player.getName(), PlainTextComponentSerializer.plainText().serialize(message));
        if (player.online) {
            player.online = false;
            print(player.getName() + " was kicked", message);
        }
    }

    // --- PluginManager ---

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Only methods declared on the listener's own class are scanned, and the annotation's
            // ignoreCancelled flag is not kept; Bukkit also registers inherited public handler
            // methods and skips cancelled events for handlers that set that flag.
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(annotation.priority(), listener, method));
            }
        }
    }

    /** Calls each listener of the event in EventPriority order. */
    private void callEvent(Event event) {
        // No thread is checked here, unlike Bukkit, which throws when a synchronous event is fired
        // off the main thread. Handlers are matched by whether their parameter type accepts the
        // event, not through the event's handler list.
        handlers.stream()
                .filter(h -> h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .forEach(h -> {
                    try {
                        h.method.invoke(h.listener, event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        LOG.error("Could not pass event {} to {}", event.getClass().getSimpleName(), h.listener.getClass().getName(),
                                e instanceof InvocationTargetException ite ? ite.getCause() : e);
                    }
                });
    }

    // --- Server ---

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new StandInPlayer(this, null, id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = players.get(name.toLowerCase());
        // This is always the offline-mode UUID, and an unknown name gives a new object that is not
        // stored, so later calls return a different object; Bukkit in online mode may look the
        // name's profile up instead.
        return known != null ? known : new StandInPlayer(this, name, StandInPlayer.offlineUuid(name));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public Set<OfflinePlayer> getBannedPlayers() {
        Set<OfflinePlayer> result = ConcurrentHashMap.newKeySet();
        banned.forEach(uuid -> result.add(getOfflinePlayer(uuid)));
        return result;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public int broadcast(Component message) {
        print("broadcast", message);
        return getOnlinePlayers().size();
    }

    @Override
    public boolean hasWhitelist() {
        return whitelistOn;
    }
}
