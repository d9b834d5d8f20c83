/* Stand-in for the game server: loads the jars in ./plugins, ticks 20 times a second on its main thread and runs typed console commands there. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			System.out.println(ChatColor.stripColor(message));
		}

		public boolean isOp() {
			return true;
		}

		public boolean hasPermission(String permission) {
			return true;
		}
	};

	public Server() {
		// Each new Server replaces the static one, unlike Bukkit, whose setServer throws once a
		// server is set.
		Bukkit.setServer(this);
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Broadcasts only reach the console in this stub, unlike Bukkit, which also sends them to
	 * players online.
	 */
	public void broadcastMessage(String message) {
		console.sendMessage(message);
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		Server server = new Server();
		List<JavaPlugin> plugins = new ArrayList<>();
		Map<String, JavaPlugin> commands = new HashMap<>();
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
			Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
			String name = (String) description.get("name");
			JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
			plugin.init(server, new File("plugins", name), name);
			plugin.onEnable();
			plugins.add(plugin);
			Map<String, Object> declared = (Map<String, Object>) description.get("commands");
			if (declared != null) for (String command : declared.keySet()) commands.put(command, plugin);
		}
		ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
		mainThread.scheduleAtFixedRate(server.scheduler::tick, 50, 50, TimeUnit.MILLISECONDS);
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = reader.readLine()) != null && !line.trim().equals("stop");) {
			String[] words = line.trim().split("\\s+");
			JavaPlugin plugin = commands.get(words[0]);
			if (plugin != null) mainThread.execute(() -> plugin.onCommand(server.console, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length)));
		}
		mainThread.execute(() -> {
			plugins.forEach(JavaPlugin::onDisable);
			System.exit(0);
		});
	}
}
