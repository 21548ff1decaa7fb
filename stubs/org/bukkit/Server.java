// Stand-in for a Minecraft server: loads the plugin that plugin.yml on the classpath names,
// then runs lines from standard input as players and the console would act (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final File folder;
    public final PrintStream out;
    // Every player that joined, by lower-case name
    final Map<String, Player> players = new HashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "console"; }

        @Override
        public void sendMessage(String message) { out.println("[console] " + message); }

        // The console holds every permission
        @Override
        public boolean hasPermission(String permission) { return true; }
    };
    private JavaPlugin plugin;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public JavaPlugin enable() throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, description);
        plugin.onEnable();
        return plugin;
    }

    // Runs what is still scheduled, then disables the plugin
    public void disable() {
        // Bukkit cancels a disabled plugin's pending tasks rather than running them; here they all
        // run first, so delayed teleports still happen.
        while (scheduler.tick()) {}
        plugin.onDisable();
    }

    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length < 2) return;
        try {
            switch (words[0]) {
                case "join" -> players.computeIfAbsent(words[1].toLowerCase(), name -> new Player(this, words[1])).setOnline(true);
                case "quit" -> online(words[1]).setOnline(false);
                case "op" -> online(words[1]).setOp(true);
                case "death" -> {
                    Player victim = online(words[1]);
                    victim.setKiller(Bukkit.getPlayer(words[2]));
                    PlayerDeathEvent event = new PlayerDeathEvent(victim, new ArrayList<>(Arrays.asList(words).subList(4, words.length)), Integer.parseInt(words[3]));
                    pluginManager.callEvent(event);
                    out.println(victim.getName() + " dropped " + event.getDroppedExp() + " experience and items " + event.getDrops());
                }
                default -> {
                    if (!words[1].startsWith("/")) throw new IllegalArgumentException("unknown line");
                    dispatch(words[0].equals("console") ? console : online(words[0]), line.substring(line.indexOf('/') + 1));
                }
            }
        } catch (RuntimeException e) {
            out.println("Error in '" + line + "': " + e);
        }
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null) {
            // A command that no plugin.yml here names is only printed, not run, whereas a real
            // server hands it to the plugin or built-in command that owns it.
            out.println(sender.getName() + " issued /" + commandLine + " (no plugin here handles it)");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Player online(String name) {
        Player player = Bukkit.getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.enable();
        // The server's one thread runs each line as it comes and, every 50 ms, a tick of the scheduler
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
        thread.scheduleAtFixedRate(server.scheduler::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line;
            thread.execute(() -> server.handle(command));
        }
        thread.submit(server::disable).get();
        thread.shutdownNow();
    }
}
