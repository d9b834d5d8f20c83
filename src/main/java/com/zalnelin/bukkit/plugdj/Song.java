/*
 * Holds the song name and DJ name as one unit, passed from the socket listener to the broadcast
 * task.
 */
package com.zalnelin.bukkit.plugdj;

public class Song {
	private final String name;
	private final String dj;
	
	public Song(String name, String dj) {
		this.name = name;
		this.dj = dj;
	}
	
	public String getSongName() {
		return name;
	}

	public String getDJ() {
		return dj;
	}
}
