package me.evravel.dclink.storage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * The links between Minecraft UUIDs and Discord IDs, kept in links.yml in the data folder as
 * {@code uuid: 'discordId'}. Loaded when constructed and written on every change; every method is
 * synchronized, so the main, async and JDA threads can all use it.
 */
public class LinkStore {

    private final File file;
    private final Logger logger;
    /**
     * Insertion-ordered, so links.yml is written in the order links were made. uuids is the
     * reverse index and always holds the same pairs.
     */
    private final Map<UUID, String> discordIds = new LinkedHashMap<>();
    private final Map<String, UUID> uuids = new HashMap<>();

    public LinkStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "links.yml");
        this.logger = logger;
        load();
    }

    private synchronized void load() {
        if (!file.exists()) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                // This goes through put, so if the file lists one Discord ID under two UUIDs, only
                // the later entry survives.
                map.forEach((uuid, discordId) -> put(UUID.fromString(String.valueOf(uuid)), String.valueOf(discordId)));
            }
        } catch (IOException | RuntimeException e) {
            // A malformed UUID throws and ends the load there. Entries read before it stay loaded.
            logger.severe("Couldn't read " + file + " - starting without its links: " + e);
        }
    }

    // One account on each side: whatever either of the two was linked to before is dropped, so both
    // directions stay in step.
    private void put(UUID uuid, String discordId) {
        // Example: with A→x and B→y, linking A to y drops both A→x and B→y, leaving only A→y.
        remove(uuid);
        UUID previous = uuids.remove(discordId);
        if (previous != null) {
            discordIds.remove(previous);
        }
        discordIds.put(uuid, discordId);
        uuids.put(discordId, uuid);
    }

    private boolean remove(UUID uuid) {
        String discordId = discordIds.remove(uuid);
        if (discordId == null) {
            return false;
        }
        uuids.remove(discordId);
        return true;
    }

    private void save() {
        Map<String, String> data = new LinkedHashMap<>();
        discordIds.forEach((uuid, discordId) -> data.put(uuid.toString(), discordId));
        try {
            // The parent is the data folder, which may not exist before the first link.
            Files.createDirectories(file.getParentFile().toPath());
            // The whole file is rewritten from memory on each change.
            Files.writeString(file.toPath(), new Yaml().dump(data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.severe("Couldn't save " + file + ": " + e);
        }
    }

    public synchronized void link(UUID uuid, String discordId) {
        put(uuid, discordId);
        save();
    }

    public synchronized void unlink(UUID uuid) {
        // Unlinking someone who isn't linked writes nothing.
        if (remove(uuid)) {
            save();
        }
    }

    public synchronized boolean isLinked(UUID uuid) {
        return discordIds.containsKey(uuid);
    }

    public synchronized boolean isLinked(String discordId) {
        return uuids.containsKey(discordId);
    }

    public synchronized String getDiscordId(UUID uuid) {
        return discordIds.get(uuid);
    }

    public synchronized UUID getUuid(String discordId) {
        return uuids.get(discordId);
    }

    /** A copy, so callers can walk it while links change. */
    public synchronized Map<UUID, String> all() {
        return new LinkedHashMap<>(discordIds);
    }

    public synchronized void close() {
        // Every change is already on disk and no file is held open, so nothing is left to do.
    }
}
