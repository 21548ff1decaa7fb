// Stand-in for the Bukkit API: a plugin's data folder, config.yml, commands, server and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    // Called by the stand-in server with the plugin's plugin.yml, before it enables the plugin
    @SuppressWarnings("unchecked")
    public final void init(Server server, Map<String, Object> description) {
        String name = (String) description.get("name");
        this.server = server;
        dataFolder = new File(server.folder, "plugins/" + name);
        ((Map<String, Object>) description.get("commands")).keySet().forEach(command -> commands.put(command, new PluginCommand(command)));
        logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) { server.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()); }
        };
    }

    public void onEnable() {}

    public void onDisable() {}

    public File getDataFolder() { return dataFolder; }

    // Copies the config.yml bundled with the plugin into the data folder, unless one is there
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Only the file is read here. Bukkit's reloadConfig also sets the bundled config.yml as
     * defaults, so here a missing key falls back to the getter's default value.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public PluginCommand getCommand(String name) { return commands.get(name); }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }
}
