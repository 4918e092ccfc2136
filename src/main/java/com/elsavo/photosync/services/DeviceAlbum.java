package com.elsavo.photosync.services;

/**
 * An entry of a device's album or folder list. A plain DeviceAlbum only carries the name of a
 * folder still to be created (newFolder); the lists hold ComputerFolder and IOSAlbum entries.
 */
public class DeviceAlbum {
	private String newFolder;
	private boolean active;

	public String getNewFolder() {
		return newFolder;
	}

	public void setNewFolder(String newFolder) {
		this.newFolder = newFolder;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
