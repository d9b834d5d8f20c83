/* Stand-in for the game server's command: the label it was typed with. */
package org.bukkit.command;

public class Command {
	private final String label;

	public Command(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
