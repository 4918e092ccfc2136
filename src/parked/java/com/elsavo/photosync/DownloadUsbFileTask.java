/*
 * Copies one file from a USB device to local storage in the background and reports the outcome to
 * a listener on the UI thread. The target is either a fresh temporary file or a caller-given path.
 * A cancelled task deletes whatever was written there.
 */
package com.elsavo.photosync;

import android.os.AsyncTask;

import com.github.mjdev.libaums.fs.UsbFile;
import com.elsavo.photosync.usb.USBDeviceManager;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DownloadUsbFileTask extends AsyncTask<Void,Void,Void>
{
	private static final String TAG = DownloadUsbFileTask.class.getSimpleName();

	private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

	private UsbFile usbFile;
	private String targetPath;
	private String filename;
	private String mimetype;
	private long size;
	private String errorString;
	private DownloadAsyncListener listener;
	private boolean downloadComplete;

	public DownloadUsbFileTask(UsbFile usbFile, DownloadAsyncListener inListener)
	{
		this.usbFile = usbFile;
		File tempFile = PhotoSyncApp.getApp().getTemporaryFile(".tmp");
		this.targetPath = tempFile.getAbsolutePath();
		this.listener = inListener;
		this.errorString = null;
		this.downloadComplete = false;
		this.mimetype = "";
		this.filename = null;
		this.size = 0;
	}
	
	public DownloadUsbFileTask(UsbFile usbFile, String inTargetPath, DownloadAsyncListener inListener)
	{
		this.usbFile = usbFile;
		this.targetPath = inTargetPath;
		this.listener = inListener;
		this.errorString = null;
		this.downloadComplete = false;
		this.mimetype = "";
		this.filename = null;
		this.size = 0;
	}
	
	@Override
	protected void onCancelled()
	{
		File stopFile = new File(this.targetPath);
		if (stopFile.exists())
		{
			stopFile.delete();
		}
		super.onCancelled();
	}
	
	@Override
	protected Void doInBackground(Void... parm)
	{
		try
		{
			// The copy result is stored rather than acted on here; success is decided later
			// together with a check of the file on disk.
			this.downloadComplete = USBDeviceManager.INSTANCE.copyUsbFileToFile(usbFile, new File(targetPath));
		}
		catch (Exception error) 
		{
			if (error.getMessage() != null)
			{
				Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + error.getMessage());
				this.errorString = error.getMessage();
			}
			else
			{
				// A null message still records a generic error, so the listener receives some
				// text.
				this.errorString = "Download error";
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void nothing)
	{
		File fileCheck = new File(targetPath);
		// Success needs all three: the copy reported done, the file exists, and it is non-empty.
		// Otherwise the error callback gets errorString, which is null when the copy returned
		// false without throwing.
		if (this.downloadComplete && fileCheck.exists() && fileCheck.length() > 0)
		{
			if (this.listener != null)
			{
				// Mimetype, filename and size are passed as the constructor set them, since
				// nothing in this class assigns them afterward.
				this.listener.downloadCompletedWithSuccess(this.targetPath, this.mimetype, this.filename, this.size);
			}
		}
		else
		{
			if (this.listener != null)
			{
				this.listener.downloadStoppedWithError(this.errorString);
			}
		}
		super.onPostExecute(nothing);
	}	
}
