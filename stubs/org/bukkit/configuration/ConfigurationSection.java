// Stand-in for the Bukkit API: nested YAML values, read and written by dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<Object, Object> values;

    public ConfigurationSection(Map<Object, Object> values) { this.values = values; }

    // YAML keys may be numbers (the rank thresholds), so a path part matches a key by its text
    private Object get(String path) {
        Object at = values;
        for (String part : path.split("\\.")) {
            Object next = null;
            if (at instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> entry : map.entrySet()) if (String.valueOf(entry.getKey()).equals(part)) next = entry.getValue();
            }
            at = next;
        }
        return at;
    }

    public boolean contains(String path) { return get(path) != null; }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? String.valueOf(value) : def;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean bool ? bool : def; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<Object, Object> map = values;
        for (int i = 0; i < parts.length - 1; i++) map = (Map<Object, Object>) map.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
        // Setting null stores a null here, whereas Bukkit's set removes the key. New path parts
        // also become String keys, so they don't merge with number keys read from YAML; in Bukkit
        // all keys are strings.
        map.put(parts[parts.length - 1], value);
    }

    // The plugin asks only for the top level (deep = false)
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Object key : values.keySet()) keys.add(String.valueOf(key));
        return keys;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<Object, Object>) map) : null;
    }
}
