/*
 * Drives one server with the linking gate, the webhook chat bridge and a console relay, and checks
 * them test by test in @Order order, each test relying on what the earlier ones left behind: alice
 * is linked and holds the required role after test 1, so later tests can expect her joins to be
 * let through. The console channel ID in the config is not among the channels listed in the
 * discord.yml that StandInServer writes, and test 4 depends on that.
 */
package me.evravel.dclink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The linking gate, and chat and announcements posted through webhooks as the player. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiscordGateIT {

    /**
     * Static, so all four ordered tests share one folder and one running server.
     */
    @TempDir
    static Path folder;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        // AnnouncementsUseEmbeds is false, so the join announcement in test 3 is posted as text
        // through the webhook. The required role ID belongs to vip in the discord.yml roles, and
        // alice starts with only member.
        server = StandInServer.withDiscord(folder, """
                Channels: {global: "300000000000000002"}
                ChatBridgeEnabled: true
                ChatBridgeUseWebhook: true
                JoinQuitEnabled: true
                AnnouncementsUseEmbeds: false
                LinkingGateEnabled: true
                LinkingGateRequiredRoleId: "400000000000000002"
                LinkingGateBypassNames: [Admin]
                ConsoleEnabled: true
                ConsoleChannelId: "300000000000000099"
                ConsoleMinLevel: INFO
                ConsoleFlushIntervalSeconds: 1
                """);
        // Each test assumes the bot is already logged in, so nothing starts until this line
        // appears.
        server.await("Connected to Discord successfully\\.");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    @Order(1)
    void gateHandsOutACodeThatLinksByDmThenWantsTheRole() throws Exception {
        server.send("join alice");
        server.await("\\[alice was refused\\] You must link your Discord account to play\\.");
        // Group 1 is the six-character code; it is only printed after a refused join, so it is
        // read here rather than sent in.
        String code = server.await("Send a DM to DCLinkBot containing just (\\w{6}) to link your account\\.").group(1);
        server.run("discord dm alice " + code, "DM with alice <- Your Discord account is now linked to \\*\\*alice\\*\\*\\.");
        // Linking alone isn't enough: alice still lacks vip, the role LinkingGateRequiredRoleId
        // names.
        server.run("join alice", "\\[alice was refused\\] You're linked, but you don't have the required Discord role to play yet\\.");
        server.run("discord role add alice vip", "alice's roles: \\[member, vip\\]");
        // The gate reads the member from JDA's cache, which the member update reaches a moment later.
        Thread.sleep(1000);
        // Passes only after the one-second pause has let the role change reach the cache.
        server.run("join alice", "\\[broadcast\\] alice joined the game");
    }

    @Test
    @Order(2)
    void bypassNamesAndWhitelistedPlayersSkipTheGate() {
        // The bypass list holds Admin while the player joins as admin, so the test expects names
        // to match without regard to case.
        server.run("join admin", "\\[broadcast\\] admin joined the game");
        // carol is neither linked nor in the bypass list, so only the whitelist can let her in.
        server.send("whitelist add carol");
        server.send("whitelist on");
        server.run("join carol", "\\[broadcast\\] carol joined the game");
        // Turned off again so later joins go through the gate.
        server.send("whitelist off");
    }

    @Test
    @Order(3)
    void chatAndAnnouncementsGoThroughTheWebhookAsThePlayer() {
        // Expects the join text with the player's name and head as the webhook's username and
        // avatar, not the bot's own name.
        server.await("#global <- webhook \"alice\" \\(" + DiscordJobsIT.AVATAR + "\\): \\*\\*alice\\*\\* joined the server");
        server.run("chat alice hello", "#global <- webhook \"alice\" \\(" + DiscordJobsIT.AVATAR + "\\): hello");
    }

    @Test
    @Order(4)
    void consoleRelayWarnsOnceAboutAChannelThatDoesNotResolve() throws Exception {
        // Lets the flushes of the earlier tests' lines pass first.
        Thread.sleep(2000);
        String warning = "Channel ID 300000000000000099 didn't resolve";
        // Counts earlier warnings first, so the check below looks only at new ones.
        long before = server.all().lines().filter(line -> line.contains(warning)).count();
        // Any console line triggers a flush to the channel that doesn't resolve; whitelist off is
        // simply a command that prints one.
        server.run("whitelist off", warning);
        Thread.sleep(3000);
        // The three seconds cover about three one-second flushes, yet only one more warning may
        // appear: with 1 before, exactly 2 are expected.
        assertEquals(before + 1, server.all().lines().filter(line -> line.contains(warning)).count());
    }
}
