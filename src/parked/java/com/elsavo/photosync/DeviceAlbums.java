/*
 * Gathers four groups of album buckets and flattens them into one list for display. The
 * constructor takes a snapshot of each group from the media store and the USB device manager.
 * getList then builds a fresh list of mixed objects from the current fields.
 */
package com.elsavo.photosync;

import com.elsavo.photosync.media.MediaBucket;
import com.elsavo.photosync.usb.USBDeviceManager;

import java.util.ArrayList;

public class DeviceAlbums
{
	private ArrayList<MediaBucket> smartAlbums;
	private ArrayList<MediaBucket> specialAlbums;
	private ArrayList<MediaBucket> externalAlbums;
	private ArrayList<MediaBucket> mediaStoreAlbums;
	
	public DeviceAlbums()
	{
		this.setMediaStoreAlbums(VisualMediaStore.INSTANCE.getAllMediaBuckets());
		this.setSpecialAlbums(VisualMediaStore.INSTANCE.getSpecialBuckets());
		this.setExternalAlbums(USBDeviceManager.INSTANCE.getExternalBuckets());
		this.setSmartAlbums(VisualMediaStore.INSTANCE.getSmartBuckets());
	}

	public ArrayList<MediaBucket> getSmartAlbums()
	{
		return smartAlbums;
	}

	public void setSmartAlbums(ArrayList<MediaBucket> smartAlbums)
	{
		this.smartAlbums = smartAlbums;
	}

	public ArrayList<MediaBucket> getSpecialAlbums()
	{
		return specialAlbums;
	}

	public void setSpecialAlbums(ArrayList<MediaBucket> specialAlbums)
	{
		this.specialAlbums = specialAlbums;
	}

	public ArrayList<MediaBucket> getExternalAlbums()
	{
		return externalAlbums;
	}

	public void setExternalAlbums(ArrayList<MediaBucket> externalAlbums)
	{
		this.externalAlbums = externalAlbums;
	}

	public ArrayList<MediaBucket> getMediaStoreAlbums()
	{
		return mediaStoreAlbums;
	}

	public void setMediaStoreAlbums(ArrayList<MediaBucket> mediaStoreAlbums)
	{
		this.mediaStoreAlbums = mediaStoreAlbums;
	}
	
	public ArrayList<Object> getList()
	{
		// Output order is special, smart, external, then media-store albums. For example, one
		// special and two smart albums give four entries: the special album, a header, then the
		// two smart albums.
		ArrayList<Object> outList = new ArrayList<Object>();
		// Special albums lead and get no header. Each later group appears only when non-null and
		// non-empty, preceded by a section header with its localized title.
		if (this.specialAlbums != null && this.specialAlbums.size() > 0)
		{
			outList.addAll(this.specialAlbums);
		}
		if (this.smartAlbums != null && this.smartAlbums.size() > 0)
		{
			outList.add(new AlbumListSectionHeader(PhotoSyncApp.getApp().getString(R.string.smartalbums)));
			outList.addAll(this.smartAlbums);
		}
		if (this.externalAlbums != null && this.externalAlbums.size() > 0)
		{
			outList.add(new AlbumListSectionHeader(PhotoSyncApp.getApp().getString(R.string.external_storage)));
			outList.addAll(this.externalAlbums);
		}
		if (this.mediaStoreAlbums != null && this.mediaStoreAlbums.size() > 0)
		{
			outList.add(new AlbumListSectionHeader(PhotoSyncApp.getApp().getString(R.string.albums)));
			outList.addAll(this.mediaStoreAlbums);
		}
		return outList;
	}
}
