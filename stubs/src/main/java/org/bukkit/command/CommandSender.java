/* Stand-in for the game server's command sender: a player or the console. */
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	boolean isOp();

	boolean hasPermission(String permission);
}
