/*
 * Runs one server with DiscordSRV and PlaceholderAPI but no bot token, and checks the commands,
 * migration, placeholders and join handling that work without Discord. The ordered tests share the
 * server and build on each other: alice's link, migrated in test 2, is queried, used and finally
 * removed. The last test starts its own bare server in a separate folder to check the warnings
 * when the other plugins are missing.
 */
package me.evravel.dclink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that need no Discord, on one server with DiscordSRV and PlaceholderAPI installed. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsIT {

    /**
     * Only ever handed to DiscordSRV and then read back; no Discord service is running here.
     */
    static final String ALICE_ID = "111111111111111111";

    @TempDir
    static Path folder;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        // A null config means no config.yml is written, so the plugin starts from its own
        // defaults.
        server = new StandInServer(folder, null, "DiscordSRV", "PlaceholderAPI");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    @Order(1)
    void startWritesTheDefaultsAndKeepsRunningWithoutAToken() {
        // The missing token is logged as an error, yet the server keeps running and the commands
        // below still answer.
        server.await("ERROR\\]: \\[DCLink\\] No BotToken set in config.yml");
        assertTrue(Files.exists(folder.resolve("plugins/DCLink/config.yml")));
        assertTrue(Files.exists(folder.resolve("plugins/DCLink/messages.yml")));
        server.run("postlinkembed", "\\[to console\\] Usage: /postlinkembed <channelId>");
    }

    @Test
    @Order(2)
    void migrateCopiesDiscordSrvLinksOfKnownPlayers() {
        // Joining makes alice and carol known players; dave never joins, so his DiscordSRV link is
        // skipped.
        server.send("join alice");
        server.send("join carol");
        server.send("discordsrv link alice " + ALICE_ID);
        server.send("discordsrv link dave 222222222222222222");
        server.send("wdclink migrate");
        // Two known players are checked and only alice has a DiscordSRV link, so one link is
        // migrated.
        server.await("checked 2 known players, migrated 1 new link\\(s\\), 0 already present");
        // Running it again finds alice's link already present and migrates nothing.
        server.run("wdclink migrate", "checked 2 known players, migrated 0 new link\\(s\\), 1 already present");
    }

    @Test
    @Order(3)
    void whoisAnswersFromEitherSide() {
        server.run("wdclink whois alice", "\\[to console\\] alice -> Discord ID " + ALICE_ID);
        server.run("wdclink whois " + ALICE_ID, "Discord ID " + ALICE_ID + " -> alice \\(");
        server.run("wdclink whois carol", "\\[to console\\] carol isn't linked\\.");
        server.run("wdclink whois 999999999999999999", "No Minecraft account linked to Discord ID 999999999999999999");
    }

    @Test
    @Order(4)
    void placeholdersTellLinkAndDiscordId() {
        server.run("papi parse alice %wdclink_linked% %wdclink_did%", "\\[PlaceholderAPI\\] yes " + ALICE_ID + "$");
        // carol isn't linked, so the ID placeholder is empty and the line ends right after the
        // pipe.
        server.run("papi parse carol %wdclink_linked%|%wdclink_did%", "\\[PlaceholderAPI\\] no\\|$");
    }

    @Test
    @Order(5)
    void reloadRereadsConfigAndMessages() throws Exception {
        Path config = folder.resolve("plugins/DCLink/config.yml");
        // The replacements only work on the default config text, which holds both settings as
        // false.
        Files.writeString(config, Files.readString(config)
                .replace("LinkEventsEnabled: false", "LinkEventsEnabled: true")
                .replace("SuppressJoinQuitUntilLinked: false", "SuppressJoinQuitUntilLinked: true"));
        Path messages = folder.resolve("plugins/DCLink/messages.yml");
        Files.writeString(messages, Files.readString(messages).replace("DCLink configuration reloaded.", "Fresh wording."));
        server.send("wdclink reload");
        server.await("\\[to console\\] Fresh wording\\.");
        // No bot is connected, so a link-event channel can't resolve and reload warns about it.
        server.await("\\[to console\\] Warning: LinkEventsEnabled is true, but no channel ID resolves");
    }

    @Test
    @Order(6)
    void unlinkedPlayersJoinAndQuitSilently() {
        // bob isn't linked and SuppressJoinQuitUntilLinked is now on, so neither his join nor his
        // quit is broadcast.
        server.send("join bob");
        server.send("quit bob");
        String seen = server.run("wdclink", "Usage: /wdclink");
        assertFalse(seen.contains("bob joined the game") || seen.contains("bob left the game"), seen);
        // alice is linked, so her quit is still broadcast.
        server.run("quit alice", "\\[broadcast\\] alice left the game");
    }

    @Test
    @Order(7)
    void unlinkRemovesTheLink() {
        server.run("wdclink unlink alice", "\\[to console\\] Unlinked alice\\.");
        server.run("wdclink whois " + ALICE_ID, "No Minecraft account linked to Discord ID " + ALICE_ID);
        // A second unlink finds nothing to remove.
        server.run("wdclink unlink alice", "\\[to console\\] alice isn't linked\\.");
    }

    /**
     * Uses its own folder and server, so it doesn't depend on the shared server's state.
     */
    @Test
    void startAndStopWithoutTheOtherPlugins(@TempDir Path other) throws Exception {
        try (StandInServer bare = new StandInServer(other, "RoleSyncEnabled: true\nLinkEventsEnabled: true\nLinkingGateEnabled: true\n")) {
            bare.await("WARN\\]: \\[DCLink\\] RoleSync is enabled in config.yml but LuckPerms isn't installed");
            bare.await("WARN\\]: \\[DCLink\\] LinkEventsEnabled is true, but no channel ID resolves for it");
            bare.run("wdclink migrate", "\\[to console\\] DiscordSRV isn't installed - nothing to migrate from\\.");
            // The gate is on but no bot can connect, so a joining player is refused as still
            // connecting.
            bare.run("join zed", "\\[zed was refused\\] Still connecting to Discord to check your link status");
            assertEquals(0, bare.stop());
        }
    }
}
