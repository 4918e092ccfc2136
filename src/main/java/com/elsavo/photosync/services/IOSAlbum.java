package com.elsavo.photosync.services;

/**
 * An album or folder of a phone or tablet target (or of a computer's Photokit library).
 * roll is 1 for the device's camera roll.
 */
public class IOSAlbum extends DeviceAlbum {
	private final String id;
	private final String name;
	private final int roll;
	private final boolean album;

	public IOSAlbum(String id, String name, int roll, boolean album) {
		this.id = id;
		this.name = name;
		this.roll = roll;
		this.album = album;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isAlbum() {
		return album;
	}

	public boolean isFolder() {
		return !album;
	}
}
