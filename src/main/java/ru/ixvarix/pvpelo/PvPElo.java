/*
 * A Bukkit plugin that keeps an ELO score for each player in data.yml, maps scores to rank labels
 * from the config's ranks section, and runs invite-based duels whose result moves both players'
 * scores. Commands all pass through onCommand: /elo shows a score or, for admins, gives points or
 * reloads; /elotop lists the top ten; /pvpelo invites, accepts or declines. Accepting calls
 * startDuel, which pairs the two players in activeDuels, and onDeath then settles only a kill
 * between paired players. Invites and duels live only in memory, while scores persist through data
 * and dataFile, which loadData must fill before any score is read.
 */
package ru.ixvarix.pvpelo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PvPElo extends JavaPlugin implements CommandExecutor, Listener {

    private File dataFile;
    /**
     * Top-level keys are player UUID strings with integer scores; /elotop skips any key that does
     * not parse as a UUID.
     */
    private FileConfiguration data;

    /**
     * Maps inviter to invitee, so each player has at most one outgoing invite.
     */
    private final Map<UUID, UUID> pendingInvites = new HashMap<>();
    /**
     * Stored in both directions, so each duelist maps to their opponent; the only removal shown is
     * the one made when a duel kill is settled.
     */
    private final Map<UUID, UUID> activeDuels = new HashMap<>();

    // Кэш для быстрого поиска рангов. TreeMap идеально подходит для floorEntry().
    private final TreeMap<Integer, String> rankCache = new TreeMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml if none exists, so that loadRanks below has a ranks
        // section and starting-elo to read.
        saveDefaultConfig();
        loadData();
        loadRanks();
        
        // getCommand returns null for a command not declared in plugin.yml, so each one is guarded
        // rather than risking a NullPointerException.
        if (getCommand("pvpelo") != null) getCommand("pvpelo").setExecutor(this);
        if (getCommand("elo") != null) getCommand("elo").setExecutor(this);
        if (getCommand("elotop") != null) getCommand("elotop").setExecutor(this);
        
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("PvpElo enabled! (RTP duels + Configurable ELO)");
    }

    @Override
    public void onDisable() {
        saveData();
        getLogger().info("PvpElo disabled.");
    }

    private void loadData() {
        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            // If creation fails, the error is logged and the load below still runs.
            try { dataFile.createNewFile(); } catch (IOException e) {
                getLogger().severe("Could not create data.yml!");
                e.printStackTrace();
            }
        }
        data = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Writes the whole YAML file; setElo calls this on every score change.
     */
    private void saveData() {
        try { data.save(dataFile); } catch (IOException e) {
            getLogger().severe("Could not save data.yml!");
            e.printStackTrace();
        }
    }

    /**
     * Only direct keys of ranks that parse as integers become thresholds; "default" and
     * non-numeric keys are skipped. For example, 0: Bronze and 1000: Silver give two entries, and
     * a score of 999 later resolves to Bronze.
     */
    private void loadRanks() {
        rankCache.clear();
        ConfigurationSection section = getConfig().getConfigurationSection("ranks");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            if (key.equalsIgnoreCase("default")) continue;
            try {
                int threshold = Integer.parseInt(key);
                String name = section.getString(key);
                rankCache.put(threshold, name);
            } catch (NumberFormatException ignored) {}
        }
        getLogger().info("Loaded " + rankCache.size() + " ranks from config");
    }

    public void reloadFiles() {
        // Config is reloaded before loadRanks so the rank cache is rebuilt from the new file
        // rather than the old one.
        reloadConfig();
        loadData();
        loadRanks();
        getLogger().info("Configuration and data reloaded!");
    }

    public int getElo(UUID uuid) {
        // A player with no stored score reads as starting-elo, but that value is not written until
        // setElo runs.
        return data.contains(uuid.toString()) ? data.getInt(uuid.toString()) : getConfig().getInt("starting-elo");
    }

    public void setElo(UUID uuid, int elo) {
        // The old score is read before overwriting, because the rank comparison below needs both
        // values.
        int oldElo = getElo(uuid);
        // Scores are clamped at zero, so a loss of 50 from 30 stores 0.
        int newElo = Math.max(0, elo);
        
        data.set(uuid.toString(), newElo);
        saveData();

        // Сообщаем о смене ранга только если ELO больше или равен стартовому.
        if (newElo >= getConfig().getInt("starting-elo")) {
            String oldSticker = getSticker(oldElo);
            String newSticker = getSticker(newElo);
            
            // Если ранг действительно изменился
            if (!oldSticker.equals(newSticker)) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                // When the server has no name for this UUID, its first eight characters are shown
                // instead.
                String name = op.getName() != null ? op.getName() : uuid.toString().substring(0, 8);
                String msg = formatMsg("rank-up", createVars("player", name, "elo", String.valueOf(newElo), "sticker", newSticker));
                
                if (op.isOnline() && op.getPlayer() != null) {
                    op.getPlayer().sendMessage(msg);
                }
            }
        }
    }

    /**
     * A negative amount subtracts; setElo still clamps the result at zero.
     */
    public void addElo(UUID uuid, int amount) { setElo(uuid, getElo(uuid) + amount); }

    // Поиск ранга через TreeMap: наибольший порог, не превышающий ELO
    public String getSticker(int elo) {
        Map.Entry<Integer, String> entry = rankCache.floorEntry(elo);
        // Scores below the lowest threshold, or any score when no numeric ranks were loaded, fall
        // back to ranks.default.
        return (entry != null) ? entry.getValue() : getConfig().getString("ranks.default", "&7Novice");
    }

    /**
     * Parses a "min-max" string and orders the pair, so "80-60" yields [60, 80]. Because it splits
     * on every hyphen, "-5-10" splits into "", "5" and "10", the empty part fails to parse, and
     * the defaults are returned.
     */
    private int[] parseRange(String rangeStr, int defaultMin, int defaultMax) {
        if (rangeStr != null && rangeStr.contains("-")) {
            String[] parts = rangeStr.split("-");
            try {
                int min = Integer.parseInt(parts[0].trim());
                int max = Integer.parseInt(parts[1].trim());
                return new int[]{Math.min(min, max), Math.max(min, max)};
            } catch (NumberFormatException ignored) {}
        }
        return new int[]{defaultMin, defaultMax};
    }

    private String formatMsg(String key, Map<String, String> vars) {
        // The prefix is prepended, then every %key% placeholder is replaced, and only after that
        // are & color codes translated.
        String msg = getConfig().getString("prefix", "&6[&ePvpElo&6] ") + getConfig().getString("messages." + key, "&cMessage not found");
        if (vars != null) for (Map.Entry<String, String> e : vars.entrySet()) msg = msg.replace("%" + e.getKey() + "%", e.getValue());
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    private Map<String, String> createVars(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments alternate key and value; an odd trailing key is ignored.
        for (int i = 0; i < pairs.length - 1; i += 2) map.put(pairs[i], pairs[i+1]);
        return map;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // From the console only elo give and reload run: the console has no score of its own.
        if (!(sender instanceof Player) && (!cmd.getName().equalsIgnoreCase("elo") || args.length == 0)) {
            sender.sendMessage("This command can only be executed by players."); return true;
        }
        // p is null only for the console, which by the check above can only reach the /elo
        // subcommands.
        Player p = sender instanceof Player ? (Player) sender : null;

        if (cmd.getName().equalsIgnoreCase("elo")) {
            if (args.length == 0) {
                // args is empty here, so the sender is a player and p is not null.
                int elo = getElo(p.getUniqueId());
                p.sendMessage(formatMsg("elo-info", createVars("elo", String.valueOf(elo), "sticker", getSticker(elo))));
                return true;
            }

            // The permission check covers reload, give, and the usage reply for unknown
            // subcommands alike.
            if (!sender.hasPermission("pvpelo.admin")) { sender.sendMessage(formatMsg("no-permission", Collections.emptyMap())); return true; }

            if (args[0].equalsIgnoreCase("reload")) {
                reloadFiles();
                sender.sendMessage(formatMsg("reload-success", Collections.emptyMap()));
                return true;
            }

            if (args[0].equalsIgnoreCase("give")) {
                if (args.length < 3) { sender.sendMessage(formatMsg("usage-elo-give", Collections.emptyMap())); return true; }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                // A target whose returned player has no name is rejected before any score is
                // touched.
                if (target.getName() == null) { sender.sendMessage(formatMsg("player-not-found", Collections.emptyMap())); return true; }
                
                int amount;
                // This reply is hard-coded rather than taken from the config messages.
                try { amount = Integer.parseInt(args[2]); } catch (NumberFormatException e) { sender.sendMessage(ChatColor.RED + "Invalid number."); return true; }
                
                addElo(target.getUniqueId(), amount);
                sender.sendMessage(formatMsg("give-success", createVars("target", target.getName(), "amount", String.valueOf(amount))));
                if (target.isOnline() && target.getPlayer() != null) target.getPlayer().sendMessage(formatMsg("give-target", createVars("amount", String.valueOf(amount))));
                return true;
            }
            sender.sendMessage(formatMsg("usage-elo", Collections.emptyMap())); return true;
        }

        if (cmd.getName().equalsIgnoreCase("elotop")) {
            p.sendMessage(formatMsg("elo-top-header", Collections.emptyMap()));
            
            // Сортировка и вывод первых 10 игроков
            Map<UUID, Integer> all = new HashMap<>();
            // Every /elotop call rebuilds the list from all stored scores.
            for (String k : data.getKeys(false)) {
                try { all.put(UUID.fromString(k), data.getInt(k)); } catch (IllegalArgumentException ignored) {}
            }

            if (all.isEmpty()) {
                p.sendMessage(formatMsg("elo-top-empty", Collections.emptyMap()));
                return true;
            }

            List<Map.Entry<UUID, Integer>> sorted = new ArrayList<>(all.entrySet());
            // Sorts by score, highest first; the order among equal scores follows HashMap
            // iteration and is not defined.
            sorted.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));
            
            int rank = 1;
            for (Map.Entry<UUID, Integer> e : sorted) {
                // At most ten entries are sent, even when more scores are stored.
                if (rank > 10) break;
                OfflinePlayer op = Bukkit.getOfflinePlayer(e.getKey());
                String name = op.getName() != null ? op.getName() : e.getKey().toString().substring(0, 8);
                p.sendMessage(formatMsg("elo-top-entry", createVars("rank", String.valueOf(rank), "player", name, "elo", String.valueOf(e.getValue()), "sticker", getSticker(e.getValue()))));
                rank++;
            }
            return true;
        }

        if (cmd.getName().equalsIgnoreCase("pvpelo")) {
            if (args.length == 0) { p.sendMessage(formatMsg("usage-pvpelo", Collections.emptyMap())); return true; }

            String sub = args[0].toLowerCase();
            // Any first argument other than accept or decline is treated as a player name to
            // invite.
            if (!sub.equals("accept") && !sub.equals("decline")) {
                Player target = Bukkit.getPlayer(args[0]);
                if (target == null || !target.isOnline()) { p.sendMessage(formatMsg("player-not-found", Collections.emptyMap())); return true; }
                if (target.getUniqueId().equals(p.getUniqueId())) { p.sendMessage(formatMsg("self-invite", Collections.emptyMap())); return true; }
                // Refuses if p already has an outgoing invite or is the target of someone else's
                // pending invite.
                if (pendingInvites.containsKey(p.getUniqueId()) || pendingInvites.containsValue(p.getUniqueId())) {
                    p.sendMessage(formatMsg("already-invited", Collections.emptyMap())); return true;
                }
                pendingInvites.put(p.getUniqueId(), target.getUniqueId());
                p.sendMessage(formatMsg("invite-sent", createVars("target", target.getName())));
                target.sendMessage(formatMsg("invite-received", createVars("inviter", p.getName())));
                return true;
            } else {
                UUID inviter = null;
                // Linear scan by invitee; if several inviters target p, the first found in HashMap
                // order is used.
                for (Map.Entry<UUID, UUID> e : pendingInvites.entrySet()) {
                    if (e.getValue().equals(p.getUniqueId())) { inviter = e.getKey(); break; }
                }
                if (inviter == null) { p.sendMessage(formatMsg("no-pending-invite", Collections.emptyMap())); return true; }
                
                Player inviterPlayer = Bukkit.getPlayer(inviter);
                // An offline inviter makes the invite void, so it is dropped.
                if (inviterPlayer == null || !inviterPlayer.isOnline()) { p.sendMessage(formatMsg("player-not-found", Collections.emptyMap())); pendingInvites.remove(inviter); return true; }
                // The invite is removed before either branch, so both accept and decline consume
                // it.
                pendingInvites.remove(inviter);
                if (sub.equals("accept")) startDuel(p, inviterPlayer);
                else { 
                    inviterPlayer.sendMessage(formatMsg("invite-declined", createVars("target", p.getName()))); 
                    p.sendMessage(formatMsg("invite-declined", createVars("target", inviterPlayer.getName()))); 
                }
                return true;
            }
        }
        return false;
    }

    private void startDuel(Player p1, Player p2) {
        // p1 is the player who accepted, so the configured RTP command runs as them.
        String rtpCmd = getConfig().getString("rtp-command", "rtp world world");
        p1.performCommand(rtpCmd);
        
        // Через 15 тиков после RTP телепортируем второго игрока к первому
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Both players must still be online when the delayed task runs; 15 ticks is 0.75
            // seconds at 20 ticks per second.
            if (p1.isOnline() && p2.isOnline()) {
                p2.teleport(p1.getLocation());
            }
        }, 15L);

        // The pair is recorded right away, before the teleport, so a kill between them counts from
        // this moment.
        activeDuels.put(p1.getUniqueId(), p2.getUniqueId());
        activeDuels.put(p2.getUniqueId(), p1.getUniqueId());
        p1.sendMessage(formatMsg("invite-accepted", createVars("target", p2.getName())));
        p2.sendMessage(formatMsg("invite-accepted", createVars("target", p1.getName())));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        Player killer = victim.getKiller();
        // Deaths without a player killer never affect scores or duels.
        if (killer == null) return;
        UUID kUUID = killer.getUniqueId(), vUUID = victim.getUniqueId();

        if (activeDuels.containsKey(vUUID) && activeDuels.containsKey(kUUID)) {
            // Both must be dueling, and the victim's recorded opponent must be this killer.
            if (!activeDuels.get(vUUID).equals(kUUID)) return;

            int winElo, lossElo;
            
            boolean randomEnabled = getConfig().getBoolean("elo-settings.random-enabled", false);

            if (randomEnabled) {
                int[] winRange = parseRange(getConfig().getString("elo-settings.win-range", "60-80"), 60, 80);
                int[] lossRange = parseRange(getConfig().getString("elo-settings.loss-range", "10-50"), 10, 50);
                
                // The upper bound is exclusive in nextInt, hence +1, so "60-80" can yield anything
                // from 60 to 80 inclusive.
                winElo = ThreadLocalRandom.current().nextInt(winRange[0], winRange[1] + 1);
                lossElo = ThreadLocalRandom.current().nextInt(lossRange[0], lossRange[1] + 1);
            } else {
                // In fixed mode both sides move by the same amount: with 50, a 1000 vs 1000 duel
                // ends 1050 and 950.
                int fixed = getConfig().getInt("elo-settings.fixed-amount", 50);
                winElo = fixed;
                lossElo = fixed;
            }

            setElo(kUUID, getElo(kUUID) + winElo);
            // The loser's new score goes through the zero clamp in setElo.
            setElo(vUUID, getElo(vUUID) - lossElo);

            killer.sendMessage(formatMsg("win-message", createVars("win_elo", String.valueOf(winElo))));
            victim.sendMessage(formatMsg("lose-message", createVars("loss_elo", String.valueOf(lossElo))));

            // Both entries are removed, so the duel ends after one settled kill.
            activeDuels.remove(kUUID); activeDuels.remove(vUUID);

            // The victim's items and experience are not dropped into the world after a duel kill.
            e.getDrops().clear();
            e.setDroppedExp(0);
        }
    }
}
