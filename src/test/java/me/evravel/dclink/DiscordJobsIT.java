/*
 * Runs one server with LuckPerms and PlaceholderAPI against the Discord service in discord.yml,
 * and walks through the Discord-side jobs in @Order order. Tests share one server and hand state
 * forward through static fields and links: bobCode is requested in test 2 but only used in test
 * 14, and alice, linked in test 4, is the player the later chat, role, booster and ban tests act
 * on. The config numbers set what several tests count or wait for, such as the cooldown, the
 * connect attempt limit and the watchdog alert count.
 */
package me.evravel.dclink;

import static me.evravel.dclink.StandInServer.ALICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The Discord-side jobs on one server with LuckPerms and PlaceholderAPI, against the Discord stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiscordJobsIT {

    /**
     * The avatar URL expected for alice's head in embeds; DiscordGateIT reads it too.
     */
    static final String AVATAR = "https://mc-heads.net/avatar/40f5db53-a47a-33ee-b1f6-db0e20deded4/100";

    @TempDir
    static Path folder;
    static StandInServer server;
    /**
     * Set in test 2 and kept unused until test 14, because the connect attempts in test 5 are
     * refused before they can spend it.
     */
    static String bobCode;
    static String aliceCode;

    @BeforeAll
    static void start() throws Exception {
        // The numbers here drive later checks: CooldownSeconds 3 matches the pause in test 6,
        // AutoDeleteButtonReplySeconds 2 leads to the deleted message in test 2,
        // ConnectAttemptLimiterMaxAttempts 2 makes dave's third try fail in test 5, and
        // WatchdogTimeoutSeconds 10 with WatchdogMessageCount 2 sets the hang length and alert
        // count in test 12.
        server = StandInServer.withDiscord(folder, """
                LinkRequestChannelId: "300000000000000001"
                Channels: {link: "300000000000000001", global: "300000000000000002", server: "300000000000000003",
                           watchdog: "300000000000000004"}
                EmbedThumbnailUrl: "https://example.com/thumb.png"
                ServerStartStopEnabled: true
                LinkEventsEnabled: true
                ChatBridgeEnabled: true
                JoinQuitEnabled: true
                DeathsEnabled: true
                AdvancementsEnabled: true
                RoleSyncEnabled: true
                RoleSyncGroupToRole: {vip: "400000000000000002"}
                NicknameSyncEnabled: true
                NicknameSyncFormat: "%displayname%/%wdclink_did% on Minecraft"
                BanSyncMinecraftToDiscord: true
                BanSyncDiscordToMinecraft: true
                SuppressJoinQuitUntilLinked: true
                WatchdogEnabled: true
                WatchdogTimeoutSeconds: 10
                WatchdogMessageCount: 2
                ConsoleEnabled: true
                ConsoleChannelId: "300000000000000005"
                ConsoleMinLevel: INFO
                ConsoleFlushIntervalSeconds: 1
                CooldownSeconds: 3
                AutoDeleteButtonReplySeconds: 2
                ConnectAttemptLimiterMaxAttempts: 2
                """, "LuckPerms", "PlaceholderAPI");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    @Order(1)
    void startLogsInRegistersLinkAndAnnounces() {
        server.await("\\[DCLink\\] Connected to Discord successfully\\.");
        server.await("\\[Discord\\] /link registered in the guild");
        server.await("\\[Discord\\] #server <- 🟢 Server has started\\.");
    }

    @Test
    @Order(2)
    void slashLinkGivesAnEphemeralCodeThenCooldownAndWrongChannel() {
        server.send("discord slash bob link");
        // Group 2 is the message ID of the ephemeral reply; the await at the end of the test
        // expects that same message to be deleted after AutoDeleteButtonReplySeconds.
        var reply = server.await("ephemeral to bob: Your link code is \\*\\*(\\w{6})\\*\\*\\. .* within 15 minutes\\. \\(message (\\d+)\\)");
        bobCode = reply.group(1);
        server.run("discord slash bob link", "ephemeral to bob: You just asked for a code");
        // global is not the LinkRequestChannelId, so /link there is answered with a pointer to the
        // link channel.
        server.run("discord slash bob global", "ephemeral to bob: Please use /link in <#300000000000000001>\\.");
        server.await("deleted message " + reply.group(2));
    }

    @Test
    @Order(3)
    void postLinkEmbedPostsTheButtonThatGivesCodes() {
        server.send("postlinkembed");
        // Group 1 is the ID of the posted embed message, which the button click below needs.
        String message = server.await("#link <- embed \"Link your Minecraft account\" #5865F2 .* thumbnail https://example\\.com/thumb\\.png \\[button dclink_getcode\\] \\(message (\\d+)\\)").group(1);
        server.await("\\[to console\\] Posted the link embed with its button\\.");
        server.run("discord button alice " + message, "alice clicked dclink_getcode");
        aliceCode = server.await("ephemeral to alice: Your link code is \\*\\*(\\w{6})\\*\\*").group(1);
        server.run("postlinkembed 999", "\\[to console\\] That channel wasn't found\\.");
        // The console line above is also relayed to the console channel, wrapped in a code block.
        server.await("#console <- ```\\\\n.*\\[INFO\\] \\[to console\\] That channel wasn't found\\.");
    }

    @Test
    @Order(4)
    void connectLinksDmsAnnouncesSyncsAndReleasesTheJoin() {
        // SuppressJoinQuitUntilLinked is on and alice isn't linked yet, so her join broadcast must
        // be held back.
        server.send("join alice");
        // wdclink is sent only so that run can gather the lines printed so far and show that the
        // join broadcast isn't among them.
        String seen = server.run("wdclink", "Usage: /wdclink");
        assertFalse(seen.contains("alice joined the game"), seen);
        server.send("as alice connect " + aliceCode);
        server.await("\\[to alice\\] Your Discord account is now linked!");
        server.await("\\[broadcast\\] alice joined the game");
        server.await("DM with alice <- Your Discord account is now linked to \\*\\*alice\\*\\*\\.");
        server.await("#link <- embed \"✅ alice linked to <@" + ALICE + ">\" #57F287 author https://mc-heads.net/avatar/alice/100");
        // The format resolves to alice/ plus her 18-digit ID plus " on Minecraft", 37 characters;
        // the expected nickname stops after Mine at 32 characters, Discord's nickname limit, and $
        // pins the line's end.
        server.await("alice's nickname: alice/" + ALICE + " on Mine$");
    }

    @Test
    @Order(5)
    void connectRefusals() {
        // alice is already linked, so the refusal comes whatever the code.
        server.run("as alice connect " + bobCode, "\\[to alice\\] Your account is already linked\\.");
        server.run("connect " + bobCode, "\\[to console\\] Only players can use this command\\.");
        server.run("as alice connect", "\\[to alice\\] Usage: /connect <code>");
        server.send("join dave");
        // Two wrong codes use up the limit of two attempts.
        server.run("as dave connect AAAAAA", "\\[to dave\\] That code is invalid or has expired\\.");
        server.run("as dave connect AAAAAA", "\\[to dave\\] That code is invalid or has expired\\.");
        // The third attempt is refused by the limiter even though bobCode is valid, so bobCode
        // stays unspent.
        server.run("as dave connect " + bobCode, "\\[to dave\\] Too many wrong codes - try again in 60 seconds\\.");
    }

    @Test
    @Order(6)
    void slashLinkRefusesALinkedUser() throws Exception {
        // Waits out the three-second cooldown from alice's button request, so the answer must be
        // the already-linked refusal.
        Thread.sleep(3000);
        server.run("discord slash alice link", "ephemeral to alice: Your Discord account is already linked");
    }

    @Test
    @Order(8)
    void chatBridgeRelaysBothWays() {
        // ChatBridgeUseWebhook isn't set here, so chat goes out as a bot message with the name in
        // bold.
        server.run("chat alice hi there", "#global <- \\*\\*alice\\*\\*: hi there");
        server.run("discord say bob global <red>loud</red>", "\\[broadcast\\] \\[Discord\\] bob: <red>loud</red>");
    }

    @Test
    @Order(9)
    void announcementsFallBackToGlobalWithTheirColours() {
        // Channels has no entry for deaths, advancements or join and quit, so each embed goes to
        // global, each with its own colour.
        server.run("die alice alice fell", "#global <- embed \"☠️ alice fell\" #992D22 author " + AVATAR);
        server.run("advancement alice Stone Age", "#global <- embed \"alice has made the advancement Stone Age\" #FEE75C");
        server.run("quit alice", "#global <- embed \"alice left the server\" #ED4245");
        server.run("join alice", "#global <- embed \"alice joined the server\" #57F287");
    }

    @Test
    @Order(10)
    void roleSyncMirrorsGroupsAndRoles() {
        server.run("lp user alice parent add vip", "alice's roles: \\[member, vip\\]");
        // Role changes in Discord flow back to LuckPerms: removing vip empties alice's groups and
        // adding it restores them.
        server.run("discord role remove alice vip", "\\[LuckPerms\\] alice's groups: \\[\\]");
        server.run("discord role add alice vip", "\\[LuckPerms\\] alice's groups: \\[vip\\]");
        server.run("wdclink syncroles alice", "Role sync triggered for alice\\.");
        // carol has not linked at this point, so role sync is refused for her.
        server.run("wdclink syncroles carol", "\\[to console\\] carol isn't linked\\.");
        server.run("wdclink syncroles", "Usage: /wdclink syncroles <player>");
    }

    @Test
    @Order(11)
    void boostersAreLoggedListedAndShownInPlaceholders() {
        server.run("wdclink boosters", "No linked players are currently boosting\\.");
        // The log names the booster by the nickname synced in test 4 followed by the Discord ID.
        server.run("discord boost alice on", "\\[DCLink\\] alice/" + ALICE + " on Mine \\(" + ALICE + "\\) started boosting the server\\.");
        server.run("wdclink boosters", "Currently boosting: alice$");
        // Several placeholders joined by pipes are parsed in one go; the avatar is a default
        // avatar, so only its one-digit index is left open.
        server.run("papi parse alice %wdclink_dname%|%wdclink_dtag%|%wdclink_davatar%|%wdclink_booster%",
                "\\[PlaceholderAPI\\] alice\\|alice\\|https://cdn\\.discordapp\\.com/embed/avatars/\\d\\.png\\|yes$");
        server.run("discord boost alice off", "is no longer boosting the server\\.");
    }

    @Test
    @Order(12)
    void watchdogAlertsUpToItsCountThenRecovers() {
        // Thirteen seconds is longer than the ten-second timeout, so alerts fire before the
        // recovery message.
        server.send("hang 13");
        String seen = server.until("#watchdog <- ✅ Server is ticking normally again\\.");
        // Splitting on the alert text gives one more part than there are alerts, so 3 parts mean 2
        // alerts, the WatchdogMessageCount.
        assertEquals(2, seen.split("Server hasn't ticked in").length - 1, seen);
    }

    @Test
    @Order(13)
    void expiredCodesAreRefused() throws Exception {
        Path config = folder.resolve("plugins/DCLink/config.yml");
        // A zero-minute expiry makes any new code expire at once, so carol's fresh code is refused
        // below.
        Files.writeString(config, Files.readString(config) + "CodeExpiryMinutes: 0\n");
        server.run("wdclink reload", "configuration reloaded");
        server.send("discord slash carol link");
        String code = server.await("ephemeral to carol: Your link code is \\*\\*(\\w{6})\\*\\*").group(1);
        server.send("join carol");
        server.run("as carol connect " + code, "\\[to carol\\] That code is invalid or has expired\\.");
    }

    @Test
    @Order(14)
    void bansSyncBothWaysWithoutBouncing() throws Exception {
        server.send("join bob");
        // bob finally spends the code he got in test 2.
        server.run("as bob connect " + bobCode, "\\[to bob\\] Your Discord account is now linked!");
        // A Discord ban of a linked user turns into a Minecraft ban with the configured reason.
        server.run("discord ban bob", "Banned bob: You have been banned until further notice because you were banned on our Discord server\\.");
        server.send("ban alice");
        server.await("\\[Discord\\] banned alice: Banned on the Minecraft server");
        // Discord's GUILD_BAN_ADD for alice comes back to the plugin, which must not ban her again.
        Thread.sleep(1000);
        assertFalse(server.all().contains("Banned alice: You have been banned until further notice"), server.all());
        server.run("wdclink unlink bob", "#link <- embed \"❌ bob unlinked their Discord account\" #ED4245");
    }

    @Test
    @Order(15)
    void stopAnnouncesAndTheLinksSurviveARestart() throws Exception {
        // The server must exit with code 0; lines it printed stay readable afterwards, so the
        // shutdown line can still be awaited.
        assertEquals(0, server.stop());
        server.await("#server <- 🔴 Server is shutting down\\.");
        // With discord.yml gone and a null config, the restarted server keeps the old config.yml,
        // and the whois answer below has to come from the links saved in the folder.
        Files.delete(folder.resolve("discord.yml"));
        try (StandInServer again = new StandInServer(folder, null)) {
            again.run("wdclink whois alice", "alice -> Discord ID " + ALICE);
        }
    }
}
