/*
 * Announces songs sent over a plain TCP socket as Bukkit chat broadcasts. On enable it makes sure
 * a key file in the data folder holds a secret (a random UUID on first run) and reads the plug_dj
 * settings. It then starts a listener thread that parses GET lines into song, dj and key values
 * and queues a Song when the key matches. A synchronous task drains that shared queue,
 * broadcasting one song per run. onDisable coordinates shutdown with the listener through
 * stoppingStatus (0 running, 1 stop requested, 2 listener finished), and the plugdj command lets
 * operators show or regenerate the key.
 */
package com.zalnelin.bukkit.plugdj;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PlugDJPlugin extends JavaPlugin {
	
	private Thread listenerThread;
	/**
	 * Shutdown handshake: onDisable writes 1, and the listener loop exits and writes 2; volatile
	 * so each thread sees the other's write.
	 */
	private volatile int stoppingStatus = 0;
	/**
	 * Filled by the listener thread and drained on the main thread by the scheduler task, so it
	 * must be a concurrent queue.
	 */
	private ConcurrentLinkedQueue<Song> queue;
	private ServerSocket server;
	private File keyfile;
	/**
	 * Alphabet of 36 characters used for level 2 keys.
	 */
	private char[] chars = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
	
	private String PASSWORD;
	/**
	 * Kept as text and parsed with Boolean.parseBoolean at broadcast time, so any value other than
	 * "true" (any case) hides the DJ.
	 */
	private String PRINTDJ;
	private int PORT;
	private static String PLUGDJ = ChatColor.AQUA + "[" + ChatColor.WHITE + "Plug" + ChatColor.AQUA + "." + ChatColor.WHITE + "dj" + ChatColor.AQUA + "] ";
	
	/**
	 * Requests a stop, then sleeps 1 ms per check for up to 10000 checks while waiting for the
	 * listener to report 2. Because accept times out every 1000 ms, the flag is normally seen
	 * within about a second. A null server means the listener never bound, so there is no wait.
	 */
	public void onDisable() {
		stoppingStatus = 1;
		int lock = 0;
		while (stoppingStatus != 2 && server != null) {
			if (lock++ == 10000) {
				Bukkit.broadcastMessage("debug plugdj wait-lock broken");
				break;
			}
			try { Thread.sleep(1); } catch (InterruptedException e) {}
		}
		
		try {
			// Also reached when the wait loop broke early, before the listener closed the socket
			// itself.
			if (server != null) server.close();
		} catch (IOException e) {e.printStackTrace();}
		getLogger().info(getName() + " has been Disabled!");
	}
	
	@SuppressWarnings("deprecation")
	public void onEnable() {
		keyfile = new File(getDataFolder() + "/sec.key");
		queue = new ConcurrentLinkedQueue<Song>();
		FileConfiguration config = getConfig();
		config.addDefault("plug_dj.print_dj", true);
		config.addDefault("plug_dj.port", 43210);
		config.options().copyDefaults(true);
		saveConfig();
		
		// First run: the key file is created with a random UUID as the key.
		if(!keyfile.exists() || !keyfile.isFile()) {
			try {
				keyfile.createNewFile();
			} catch (IOException e2) { e2.printStackTrace(); }
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new FileWriter(keyfile));
			} catch (IOException e1) { e1.printStackTrace(); }
			try {
				bw.write(UUID.randomUUID().toString());
				bw.close();
			} catch (IOException e) { e.printStackTrace(); }
		}
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(keyfile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		try {
			PASSWORD = br.readLine();
			br.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The boolean default comes back as the text "true" or "false".
		PRINTDJ = config.getString("plug_dj.print_dj");
		PORT = config.getInt("plug_dj.port");
		listenerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					server();
				} catch (IOException e) {e.printStackTrace();}
			}
			private void server() throws IOException {
				// Bound on the listener thread, so server stays null until this runs.
				server = new ServerSocket(PORT);
				// The one-second accept timeout throws SocketTimeoutException, which the catch
				// below swallows, letting the loop recheck stoppingStatus.
				server.setSoTimeout(1000);
				while (stoppingStatus == 0) {
					try (Socket s = server.accept()) {
						s.setKeepAlive(false);
						// The 100 ms read timeout ends handle once the client stops sending;
						// try-with-resources then closes the socket.
						s.setSoTimeout(100);
						handle(s);
					} catch(IOException e) {}
				}
				server.close();
				stoppingStatus = 2;
			}
			private void handle(Socket s) throws IOException {
				BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String in;
				// Reads lines until end of stream or timeout; only lines starting with GET are
				// used, so header lines are skipped.
				while((in = br.readLine()) != null) {
					if(in.startsWith("GET")) {
						// Example: "GET /?song=Hi%20There&dj=Bob&pass=abc HTTP/1.1" gives path
						// "/?song=..."; substring(2) drops "/?" and leaves
						// "song=Hi%20There&dj=Bob&pass=abc".
						String path = in.split(" ").length > 1 ? in.split(" ")[1] : "";
						String m = path.length() > 2 ? path.substring(2) : "";
						// Only these ten escapes are decoded; any other %XX stays literal.
						m = m.replaceAll("%20", " ");
						m = m.replaceAll("%22", "\"");
						m = m.replaceAll("%27", "'");
						m = m.replaceAll("%2C", ",");
						m = m.replaceAll("%3B", ";");
						m = m.replaceAll("%3C", "<");
						m = m.replaceAll("%3E", ">");
						m = m.replaceAll("%3F", "?");
						m = m.replaceAll("%5B", "[");
						m = m.replaceAll("%5D", "]");
						String song = null; String dj = null; String pass = null;
						try {
							// Values are taken by position, not by name: first is the song, second
							// the dj, third the key. A missing part throws, leaving the later
							// values null, so the key check fails. A value containing "=" is cut
							// there, so "a=x=y" yields "x".
							song = m.split("&")[0].split("=")[1];
							dj = m.split("&")[1].split("=")[1];
							pass = m.split("&")[2].split("=")[1];
						} catch(ArrayIndexOutOfBoundsException e) {
							Bukkit.getConsoleSender().sendMessage(ChatColor.RED + e.toString() + " = " + m);
						}
						// Case-insensitive match; pass is parsed last, so when it is set, song and
						// dj are set too.
						if(pass != null && pass.equalsIgnoreCase(getPassword())) {
							queue.add(new Song(song, dj));
						} else {
							Bukkit.getConsoleSender().sendMessage(PLUGDJ + ChatColor.RED + "WARNING!! Someone connected with wrong code!! (ip:" + s.getRemoteSocketAddress() + "connected_pass:" + pass + ")");
						}
					}
				}
			}
		});
		listenerThread.start();
		
		// Runs on the main thread every 20 ticks after a 20-tick delay and takes at most one song
		// per run, so a burst is announced one per run.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			@Override
			public void run() {
				Song s = queue.poll();
				if(s != null) {
					// stripColor removes color codes from the client-supplied names.
					Bukkit.broadcastMessage(PLUGDJ + ChatColor.RED + "Now playing: " + ChatColor.YELLOW + ChatColor.stripColor(s.getSongName()) + (Boolean.parseBoolean(shouldPrintDJ()) ? ChatColor.RED + " played by: " + ChatColor.YELLOW + ChatColor.stripColor(s.getDJ()) : ""));
				}
			}
		}, 20L, 20L);
		getLogger().info(getName() + " has been Enabled!");
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args2){
		// Non-operators get no output at all.
		if(!sender.isOp()) return true;
		// Padding makes args[0] to args[2] never null; missing arguments become empty strings.
		String[] args = new String[10];
		args[0] = "";
		args[1] = "";
		args[2] = "";
		if(args2.length >= 1) args[0] = args2[0];
		if(args2.length >= 2) args[1] = args2[1];
		if(args2.length >= 3) args[2] = args2[2];

		if(cmd.getLabel().equalsIgnoreCase("plugdj")) {
			if (args[0].equalsIgnoreCase("key")) {
				if(sender.hasPermission("plugdj.admin")) {
					sender.sendMessage(PLUGDJ + ChatColor.DARK_RED + "WARNING: " + ChatColor.RED +  "Do NOT share this key!! " + ChatColor.DARK_RED + "-- " + ChatColor.GOLD + getPassword() + ChatColor.DARK_RED + " --");
				} else {
					sender.sendMessage(PLUGDJ + ChatColor.DARK_RED + "NO PERMISSION!!!");
				}
			} else if(args[0].equalsIgnoreCase("security")) {
				if(sender.hasPermission("plugdj.admin")) {
					// Level 1: eight decimal digits from SecureRandom.
					if(args[1].equalsIgnoreCase("1")) {
						SecureRandom sr = new SecureRandom();
						String p = "";
						p += sr.nextInt(10);
						p += sr.nextInt(10);
						p += sr.nextInt(10);
						p += sr.nextInt(10);
						p += sr.nextInt(10);
						p += sr.nextInt(10);
						p += sr.nextInt(10);
						p += sr.nextInt(10);
						
						try {
							// The old file is replaced; assigning PASSWORD makes the new key take
							// effect at once, since the listener calls getPassword on every GET
							// line.
							keyfile.delete();
							keyfile.createNewFile();
						} catch (IOException e2) { e2.printStackTrace(); }
						BufferedWriter bw = null;
						try {
							bw = new BufferedWriter(new FileWriter(keyfile));
							bw.write(p);
							bw.close();
						} catch (IOException e) { e.printStackTrace(); }
						sender.sendMessage(PLUGDJ + ChatColor.RED + "New key: " + p);
						PASSWORD = p;
					} else if(args[1].equalsIgnoreCase("2")) {
						// Level 2: sixteen characters drawn from the 36-character alphabet.
						SecureRandom sr = new SecureRandom();
						String p = "";
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];
						p += chars[sr.nextInt(chars.length)];

						try {
							keyfile.delete();
							keyfile.createNewFile();
						} catch (IOException e2) { e2.printStackTrace(); }
						BufferedWriter bw = null;
						try {
							bw = new BufferedWriter(new FileWriter(keyfile));
							bw.write(p);
							bw.close();
						} catch (IOException e) { e.printStackTrace(); }
						sender.sendMessage(PLUGDJ + ChatColor.RED + "New key: " + p);
						PASSWORD = p;
					} else if(args[1].equalsIgnoreCase("3")) {
						// Level 3: a random UUID, the same form as the first-run key.
						try {
							keyfile.delete();
							keyfile.createNewFile();
						} catch (IOException e2) { e2.printStackTrace(); }
						String uuid = UUID.randomUUID().toString();
						BufferedWriter bw = null;
						try {
							bw = new BufferedWriter(new FileWriter(keyfile));
							bw.write(uuid);
							bw.close();
						} catch (IOException e) { e.printStackTrace(); }
						sender.sendMessage(PLUGDJ + ChatColor.RED + "New key: " + uuid);
						PASSWORD = uuid;
					} else {
						sender.sendMessage(PLUGDJ + ChatColor.RED + "Invalid value, usage: /plugdj security [1,2,3]");
					}
				} else {
					sender.sendMessage(PLUGDJ + ChatColor.DARK_RED + "NO PERMISSION!!!");
				}
			} else if(args[0].equalsIgnoreCase("help")) {
				// Both "help" and any unrecognised subcommand print the help text.
				printHelp(sender);
			}else {
				printHelp(sender);
			}
		}
		return true;
	}

	private void printHelp(CommandSender sender) {
		sender.sendMessage(PLUGDJ + ChatColor.DARK_AQUA + "===================================");
		sender.sendMessage(PLUGDJ + ChatColor.GOLD + "/plugdj help - show's this help message..");
		sender.sendMessage(PLUGDJ + ChatColor.GOLD + "/plugdj key - displays the secret key..");
		sender.sendMessage(PLUGDJ + ChatColor.GOLD + "/plugdj security [1,2,3] - if you think the current password it too long, you can change the security level..");
		sender.sendMessage(PLUGDJ + ChatColor.DARK_AQUA + "===================================");
	}

	/**
	 * Called by the listener thread for every GET line and by the key command.
	 */
	protected String getPassword() {
		return PASSWORD;
	}
	
	protected String shouldPrintDJ() {
		return PRINTDJ;
	}
}
