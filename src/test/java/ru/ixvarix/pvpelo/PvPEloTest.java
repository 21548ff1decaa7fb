package ru.ixvarix.pvpelo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts the stand-in server on a new folder, which loads the plugin from plugin.yml as the start does
class PvPEloTest {
    @TempDir
    File dir;
    /**
     * The server prints into this buffer through an autoflushing stream, so run sees every message
     * at once; run empties it after each read.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Server server;
    private PvPElo plugin;
    private String enableLog;

    @BeforeEach
    void start() throws Exception {
        server = new Server(dir, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        plugin = (PvPElo) server.enable();
        // Everything printed while the plugin enabled and the players joined is kept here, because
        // the next run call resets the buffer and that text would otherwise be lost.
        enableLog = run("join alice", "join bob", "op alice");
    }

    // Runs the lines as the server's input and gives what was printed since the last call, colour codes left out
    private String run(String... lines) {
        for (String line : lines) server.handle(line);
        // The pattern drops the section sign and the one code character after it, so "§cInvalid
        // number." becomes "Invalid number.", which is what the invalid-number assertion matches.
        String out = bytes.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
        bytes.reset();
        return out;
    }

    private int elo(String name) { return plugin.getElo(Player.uuidOf(name)); }

    /**
     * The folder is plugins/ plus the name from plugin.yml, as JavaPlugin.init builds it, so the
     * name's case must match "PvpElo" exactly.
     */
    private Path file(String name) { return dir.toPath().resolve("plugins/PvpElo/" + name); }

    /**
     * This is a plain text replace with no check. If the from text is not in the file, nothing
     * changes and the reload still runs, so only the assertions that follow can catch a bad edit.
     */
    private void editConfig(String from, String to) throws IOException {
        Files.writeString(file("config.yml"), Files.readString(file("config.yml")).replace(from, to));
        run("alice /elo reload");
    }

    @Test
    void enableWritesConfigAndDataAndDisableSavesData() throws IOException {
        assertTrue(enableLog.contains("[INFO] [PvpElo] Loaded 4 ranks from config"));
        assertTrue(Files.exists(file("config.yml")));
        assertTrue(Files.exists(file("data.yml")));
        run("alice /elo give bob 5");
        // Deleting data.yml first proves that disabling writes it anew, with bob at 1000 + 5 =
        // 1005.
        Files.delete(file("data.yml"));
        server.disable();
        assertTrue(Files.readString(file("data.yml")).contains(Player.uuidOf("bob") + ": 1005"));
    }

    @Test
    void eloShowsStartingEloAndRank() {
        assertTrue(run("bob /elo").contains("[bob] [PvpElo] Your ELO: 1000 | Rank: Silver"));
    }

    @Test
    void giveChangesEloAndAnnouncesRankOnlyFromStartingElo() {
        String out = run("alice /elo give bob 250");
        assertTrue(out.contains("[alice] [PvpElo] Gave 250 ELO to bob."));
        assertTrue(out.contains("[bob] [PvpElo] You received 250 ELO."));
        assertTrue(out.contains("[bob] [PvpElo] bob reached a new rank: Gold (1250 ELO)"));
        // This lowers bob from 1250 to 950, and the test requires no rank message for it. The next
        // give of -5000 from 950 must stop at 0, not go negative.
        assertFalse(run("alice /elo give bob -300").contains("new rank"));
        run("alice /elo give bob -5000");
        assertEquals(0, elo("bob"));
    }

    @Test
    void giveErrors() {
        assertTrue(run("bob /elo give alice 5").contains("[bob] [PvpElo] You do not have permission."));
        assertTrue(run("alice /elo give bob").contains("Usage: /elo give"));
        assertTrue(run("alice /elo give nobody 5").contains("Player not found."));
        assertTrue(run("alice /elo give bob five").contains("[alice] Invalid number."));
        // Bob still being at 1000 shows that none of the four failed gives changed anything.
        assertEquals(1000, elo("bob"));
    }

    @Test
    void reloadRereadsConfigAndDataAndUnknownSubcommandGivesUsage() throws IOException {
        // The data file is rewritten before the reload, so the reload must reread data as well as
        // config. At 1600 alice falls in the rank whose label was renamed from Diamond.
        Files.writeString(file("data.yml"), Player.uuidOf("alice") + ": 1600\n");
        editConfig("&bDiamond", "&bMaster");
        assertTrue(run("alice /elo").contains("Your ELO: 1600 | Rank: Master"));
        // "top" is not a subcommand of /elo, so the usage text comes back; the ranking is the
        // separate /elotop command.
        assertTrue(run("alice /elo top").contains("Usage: /elo [give"));
    }

    @Test
    void eloTopListsTenHighestFirstOrSaysEmpty() {
        assertTrue(run("alice /elotop").contains("No players yet."));
        // Player pi gets 1000 + i*100, so p1 has 1100 and p11 has 2100. With alice and bob at
        // 1000, the top ten is p11 down to p2. The check "p1 -" cannot match p11's line, since
        // there "p1" is followed by "1".
        for (int i = 1; i <= 11; i++) run("join p" + i, "alice /elo give p" + i + " " + i * 100);
        String out = run("alice /elotop");
        assertTrue(out.contains("1. p11 - 2100 Diamond"));
        assertTrue(out.contains("10. p2 - 1200 Gold"));
        assertFalse(out.contains("p1 -"));
    }

    @Test
    void inviteAndItsErrors() {
        String out = run("alice /pvpelo bob");
        assertTrue(out.contains("[alice] [PvpElo] Duel invite sent to bob."));
        assertTrue(out.contains("[bob] [PvpElo] alice invites you"));
        assertTrue(run("alice /pvpelo").contains("Usage: /pvpelo"));
        assertTrue(run("alice /pvpelo nobody").contains("Player not found."));
        assertTrue(run("alice /pvpelo alice").contains("You cannot invite yourself."));
        assertTrue(run("alice /pvpelo bob").contains("already have a pending invite"));
        // The invite is refused from either side while one is pending, whether it comes again from
        // the inviter or from the invited player.
        assertTrue(run("bob /pvpelo alice").contains("already have a pending invite"));
    }

    @Test
    void acceptStartsDuelAndBringsInviterFifteenTicksLater() {
        run("alice /pvpelo bob");
        String out = run("bob /pvpelo accept");
        assertTrue(out.contains("bob issued /rtp world world"));
        assertTrue(out.contains("[alice] [PvpElo] Duel with bob started!"));
        // The scheduler runs a task once its due tick (the tick when it was added plus the delay)
        // is reached. After 14 ticks nothing has moved; the 15th tick brings alice.
        for (int tick = 1; tick < 15; tick++) Bukkit.getScheduler().tick();
        assertFalse(run().contains("teleported"));
        Bukkit.getScheduler().tick();
        assertTrue(run().contains("alice is teleported to"));
        assertTrue(run("bob /pvpelo accept").contains("You have no pending invite."));
        // Carol invites bob and then leaves. Bob's first accept finds the inviter offline, and the
        // second shows that the invite was dropped by that failure.
        run("join carol", "carol /pvpelo bob", "quit carol");
        assertTrue(run("bob /pvpelo accept").contains("Player not found."));
        assertTrue(run("bob /pvpelo accept").contains("You have no pending invite."));
    }

    @Test
    void declineTellsBoth() {
        run("alice /pvpelo bob");
        String out = run("bob /pvpelo decline");
        assertTrue(out.contains("[alice] [PvpElo] The duel with bob was declined."));
        assertTrue(out.contains("[bob] [PvpElo] The duel with alice was declined."));
    }

    @Test
    void duelDeathMovesFixedEloAndClearsDropsOnce() {
        run("join carol");
        // A death line reads victim, killer, experience, items. Outside a duel the drops are left
        // as they were.
        assertTrue(run("death bob carol 7 bread").contains("bob dropped 7 experience and items [bread]"));
        run("alice /pvpelo bob", "bob /pvpelo accept");
        String out = run("death bob alice 7 bread");
        assertTrue(out.contains("[alice] [PvpElo] You won the duel: +50 ELO"));
        assertTrue(out.contains("[bob] [PvpElo] You lost the duel: -50 ELO"));
        assertTrue(out.contains("bob dropped 0 experience and items []"));
        assertEquals(1050, elo("alice"));
        assertEquals(950, elo("bob"));
        // A second death between the same pair keeps its drops, so the first death ended the duel.
        assertTrue(run("death bob alice 7 bread").contains("bob dropped 7 experience"));
    }

    @Test
    void randomEnabledRollsWithinReorderedRanges() throws IOException {
        // Each edit reloads the config. The test assumes the '60-80' range is the winner's gain
        // and '10-50' the loser's loss, and it writes the loss range backwards as '30-20'.
        editConfig("random-enabled: false", "random-enabled: true");
        editConfig("'60-80'", "'75-75'");
        editConfig("'10-50'", "'30-20'");
        run("alice /pvpelo bob", "bob /pvpelo accept", "death bob alice 0");
        assertEquals(1075, elo("alice"));
        // Bob must lose between 20 and 30, so the reversed range still rolls within its two
        // bounds, giving 970 to 980.
        assertTrue(elo("bob") >= 970 && elo("bob") <= 980);
    }

    @Test
    void otherPluginsReadAndChangeElo() {
        // 1490 + 20 = 1510, which lies in Diamond. A value of -1 is below every threshold, yet it
        // still gives the first rank, Novice.
        plugin.setElo(Player.uuidOf("bob"), 1490);
        plugin.addElo(Player.uuidOf("bob"), 20);
        assertEquals(1510, elo("bob"));
        assertEquals("&bDiamond", plugin.getSticker(1510));
        assertEquals("&7Novice", plugin.getSticker(-1));
    }

    @Test
    void consoleGivesEloButHasNoEloOfItsOwn() {
        assertTrue(run("console /elo give bob 20").contains("[console] [PvpElo] Gave 20 ELO to bob."));
        assertTrue(run("bob /elo").contains("Your ELO: 1020"));
        assertTrue(run("console /elo").contains("[console] This command can only be executed by players."));
    }
}
