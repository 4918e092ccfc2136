package com.elsavo.photosync.services;

/**
 * A folder or album of a computer target, identified by its uuid.
 */
public class ComputerFolder extends DeviceAlbum {
	private final String title;
	private final String path;
	private final String uuid;
	private final boolean album;

	public ComputerFolder(String title, String path, String uuid, boolean album) {
		this.title = title;
		this.path = path;
		this.uuid = uuid;
		this.album = album;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isAlbum() {
		return album;
	}

	public boolean isFolder() {
		return !album;
	}
}
