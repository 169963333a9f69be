// Stand-in for Paper's org.bukkit.configuration.MemorySection: values by dotted path over nested maps.
// As in Bukkit, get(path) falls back to the root's defaults; the getters given a default don't.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemorySection implements ConfigurationSection {

    protected final Map<?, ?> map;
    protected MemorySection defaults;

    protected MemorySection(Map<?, ?> map) {
        this.map = map;
    }

    public Object get(String path, Object def) {
        Object value = map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section) || !section.containsKey(key)) {
                return def;
            }
            value = section.get(key);
        }
        return value;
    }

    public Object get(String path) {
        return get(path, defaults == null ? null : defaults.get(path));
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number value ? value.intValue() : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Paper keeps only strings and primitive wrappers; here any non-null element, even a
            // map, becomes its toString().
            list.stream().filter(e -> e != null).forEach(e -> result.add(e.toString()));
        }
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // Unlike Paper, this doesn't fall back to the defaults' section, and the new section has
        // no defaults.
        return get(path, null) instanceof Map<?, ?> section ? new MemorySection(section) : null;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> values.put(String.valueOf(key),
                value instanceof Map<?, ?> section ? new MemorySection(section) : value));
        return values;
    }
}
