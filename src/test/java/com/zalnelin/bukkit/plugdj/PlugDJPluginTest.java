/*
 * Tests PlugDJPlugin end to end: each test enables it on a temporary data folder and a Server
 * whose broadcasts and console output go to two recording senders. It then sends raw HTTP lines to
 * the plugin's port and drives the scheduler by hand. Songs only show up in chat after ticks, so
 * second() stands in for one second of server time. The plugin and port fields carry over between
 * helpers, and disable() closes the plugin after each test so the next test can bind the port
 * again.
 */
package com.zalnelin.bukkit.plugdj;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlugDJPluginTest {
	/**
	 * Records what the plugin says with colour codes stripped. The list is copy-on-write because
	 * other threads add to it while refused() streams over it. admin grants only "plugdj.admin".
	 */
	static class Sender implements CommandSender {
		final boolean op, admin;
		final List<String> messages = new CopyOnWriteArrayList<>();

		Sender(boolean op, boolean admin) {
			this.op = op;
			this.admin = admin;
		}

		public void sendMessage(String message) {
			messages.add(ChatColor.stripColor(message));
		}

		public boolean isOp() {
			return op;
		}

		public boolean hasPermission(String permission) {
			return admin && permission.equals("plugdj.admin");
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The console is both op and admin, so it passes any check made in keyOnlyForAdmins.
	 */
	final Sender chat = new Sender(false, false), console = new Sender(true, true);
	/**
	 * Building it makes it the static Bukkit server in the stub, so Bukkit.broadcastMessage also
	 * ends up in chat.
	 */
	final Server server = new Server() {
		public void broadcastMessage(String message) {
			chat.sendMessage(message);
		}

		public CommandSender getConsoleSender() {
			return console;
		}
	};
	static final String UUID = "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";
	PlugDJPlugin plugin;
	/**
	 * Equals the default port written to config.yml, and enableWritesDefaultsAndKeepsKey moves it
	 * to 43211 before re-enabling.
	 */
	int port = 43210;

	/**
	 * A null config leaves the folder absent so the plugin writes its defaults. The empty send
	 * blocks until the listener accepts, so no test races the start.
	 */
	PlugDJPlugin enable(String config) throws Exception {
		File data = new File(folder.getRoot(), "PlugDJ");
		if (config != null) {
			data.mkdirs();
			Files.write(new File(data, "config.yml").toPath(), config.getBytes());
		}
		plugin = new PlugDJPlugin();
		plugin.init(server, data, "PlugDJ");
		plugin.onEnable();
		send("");
		return plugin;
	}

	void send(String request) throws Exception {
		for (int i = 0;; i++) {
			try (Socket s = new Socket("localhost", port)) {
				s.getOutputStream().write(request.getBytes());
				return;
			} catch (ConnectException e) {
				// Gives up after 101 tries, about 5 seconds.
				if (i == 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	// waits until the console warns of a request, so that all sent before it are queued
	void refused(String path) throws Exception {
		int warnings = console.messages.size();
		send("GET /" + path + " HTTP/1.1\r\n\r\n");
		// Skips the warnings from before this call. After 100 polls it returns without failing.
		for (int i = 0; i < 100 && console.messages.stream().skip(warnings).noneMatch(m -> m.contains("WARNING!!")); i++) Thread.sleep(50);
	}

	List<String> second() {
		// 20 ticks is one second at the stub's rate. The live list is returned, so calls add up:
		// in the songs test the list holds 1, then 2, then still 2 messages.
		for (int i = 0; i < 20; i++) server.getScheduler().tick();
		return chat.messages;
	}

	List<String> command(Sender sender, String... args) {
		sender.messages.clear();
		plugin.onCommand(sender, new Command("plugdj"), "plugdj", args);
		// A copy, so later messages don't change the result.
		return new ArrayList<>(sender.messages);
	}

	String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(plugin.getDataFolder(), file).toPath()));
	}

	@After
	public void disable() {
		if (plugin != null) plugin.onDisable();
	}

	@Test
	public void enableWritesDefaultsAndKeepsKey() throws Exception {
		String key = enable(null).getPassword();
		assertEquals("plug_dj:\n  print_dj: true\n  port: 43210\n", read("config.yml"));
		assertTrue(key.matches(UUID));
		assertEquals(key, read("sec.key"));
		plugin.onDisable();
		port = 43211;
		assertEquals(key, enable("plug_dj:\n  port: 43211\n").getPassword());
	}

	@Test
	public void songsAreDecodedAndPlayedOneASecond() throws Exception {
		String key = enable(null).getPassword();
		// Two requests go in one write. "It%27s%2C%20Me" must come out as "It's, Me".
		send("GET /?song=It%27s%2C%20Me&dj=Ann&pass=" + key + " HTTP/1.1\r\nGET /?song=Two&dj=Bob&pass=" + key + " HTTP/1.1\r\n");
		refused("?song=x&dj=y&pass=wrong");
		// Nothing after 19 ticks, so the first song lands exactly on the 20th.
		for (int i = 0; i < 19; i++) server.getScheduler().tick();
		assertEquals(0, chat.messages.size());
		assertEquals(Arrays.asList("[Plug.dj] Now playing: It's, Me played by: Ann"), second());
		assertEquals("[Plug.dj] Now playing: Two played by: Bob", second().get(1));
		assertEquals(2, second().size());
	}

	@Test
	public void wrongOrMissingKeyIsRefused() throws Exception {
		enable(null);
		refused("");
		refused("?song=x&dj=y&pass=wrong");
		assertTrue(console.messages.get(2).endsWith("connected_pass:wrong)"));
		refused("?song=x&dj=y");
		// With no pass, the query has only two parameters, so the plugin indexes past an array of
		// length 2. The console gets the exception and the query, then a warning naming a null
		// pass.
		assertEquals("java.lang.ArrayIndexOutOfBoundsException: Index 2 out of bounds for length 2 = song=x&dj=y", console.messages.get(3));
		assertTrue(console.messages.get(4).endsWith("connected_pass:null)"));
		assertEquals(0, second().size());
	}

	@Test
	public void keyOnlyForAdmins() throws Exception {
		String key = enable(null).getPassword();
		assertTrue(command(console, "key").get(0).contains("-- " + key + " --"));
		assertEquals(Arrays.asList("[Plug.dj] NO PERMISSION!!!"), command(new Sender(true, false), "key"));
		// An admin who isn't op gets no reply at all, so both op and the permission are needed.
		assertEquals(0, command(new Sender(false, true), "key").size());
	}

	@Test
	public void securityLevelsChangeKey() throws Exception {
		String old = enable(null).getPassword();
		// Levels 1 to 3 give 8 digits, 16 lowercase letters or digits, and a UUID.
		String[] patterns = { "[0-9]{8}", "[0-9a-z]{16}", UUID };
		for (int level = 1; level <= 3; level++) {
			String answer = command(console, "security", "" + level).get(0);
			assertEquals("[Plug.dj] New key: " + read("sec.key"), answer);
			assertTrue(read("sec.key").matches(patterns[level - 1]));
		}
		send("GET /?song=New&dj=Ann&pass=" + read("sec.key") + " HTTP/1.1\r\n");
		// The key from before the changes must now be refused, so only "New" plays.
		refused("?song=Old&dj=Ann&pass=" + old);
		assertEquals(Arrays.asList("[Plug.dj] Now playing: New played by: Ann"), second());
		assertEquals(1, second().size());
		assertEquals("[Plug.dj] Invalid value, usage: /plugdj security [1,2,3]", command(console, "security", "4").get(0));
	}

	@Test
	public void helpWithOrWithoutArgument() throws Exception {
		enable(null);
		// The third help line describes "key", and bare "/plugdj" prints the same help.
		assertEquals("[Plug.dj] /plugdj key - displays the secret key..", command(console, "help").get(2));
		assertEquals(command(console, "help"), command(console));
	}

	@Test
	public void printDjOff() throws Exception {
		String key = enable("plug_dj:\n  print_dj: false\n").getPassword();
		send("GET /?song=Solo&dj=Ann&pass=" + key + " HTTP/1.1\r\n");
		refused("?song=x&dj=y&pass=wrong");
		assertEquals(Arrays.asList("[Plug.dj] Now playing: Solo"), second());
	}

	@Test(expected = ConnectException.class)
	public void disableClosesPort() throws Exception {
		enable(null).onDisable();
		// Cleared so @After doesn't disable the plugin a second time.
		plugin = null;
		new Socket("localhost", port);
	}
}
