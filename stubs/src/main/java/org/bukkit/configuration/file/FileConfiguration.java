/* Stand-in for the game server's plug-in configuration: a YAML file, a dotted path standing for nested sections. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private Map<String, Object> values = new LinkedHashMap<>();
	private boolean copyDefaults;

	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}

	/**
	 * Returns the configuration itself, unlike Bukkit, which returns a separate options object.
	 */
	public FileConfiguration options() {
		return this;
	}

	public FileConfiguration copyDefaults(boolean copyDefaults) {
		this.copyDefaults = copyDefaults;
		return this;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	private Object get(String path) {
		Object value = find(path, false);
		return value == null ? defaults.get(path) : value;
	}

	@SuppressWarnings("unchecked")
	private Object find(String path, boolean create) {
		Map<String, Object> section = values;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1 && section != null; i++) {
			if (create) section.putIfAbsent(keys[i], new LinkedHashMap<String, Object>());
			Object child = section.get(keys[i]);
			section = child instanceof Map ? (Map<String, Object>) child : null;
		}
		if (section == null) return null;
		if (create) section.putIfAbsent(keys[keys.length - 1], defaults.get(path));
		return section.get(keys[keys.length - 1]);
	}

	public void load(File file) throws IOException {
		// A missing file just leaves the values empty, unlike Bukkit's load, which throws
		// FileNotFoundException.
		if (!file.isFile()) return;
		try (Reader reader = new FileReader(file)) {
			Map<String, Object> loaded = new Yaml().load(reader);
			if (loaded != null) values = loaded;
		}
	}

	public void save(File file) throws IOException {
		if (copyDefaults) for (String path : defaults.keySet()) find(path, true);
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new FileWriter(file)) {
			new Yaml(options).dump(values, writer);
		}
	}
}
