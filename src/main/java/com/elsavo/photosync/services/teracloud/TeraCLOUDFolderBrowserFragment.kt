/*
 * Lets the user browse folders on the configured server and choose one as the target folder.
 * initClientConnection builds the client from config, and until it runs, client is null and
 * loading or creating folders does nothing. Listings arrive through the WebDAV listener callbacks,
 * are reduced to sorted folders and handed to the adapter in uiScope. A created folder triggers a
 * reload, and a failure shows an alert dialog.
 */
package com.elsavo.photosync.services.teracloud

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.webdav.WebDAVFile
import com.elsavo.photosync.services.webdav.WebDAVRESTClient
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import kotlinx.coroutines.launch

class TeraCLOUDFolderBrowserFragment: RemoteFolderListFragment(), WebDAVRESTClient.LoadDirectoryListener, WebDAVRESTClient.CreateFolderListener
{
  private var client : TeraCLOUDRESTClient? = null

  @SuppressLint("StringFormatMatches")
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val activity = activity
    if (activity != null) {
      val actionBar = (activity as AppCompatActivity).supportActionBar
      var schemePort = ""
      var portPart = ""
      var colonPart = ""
      config?.let { serviceConfiguration ->
        if ((serviceConfiguration.usessl == true && serviceConfiguration.port != 443) ||
          (serviceConfiguration.usessl == false && serviceConfiguration.port != 80)) {
          portPart = serviceConfiguration.port.toString()
          colonPart = ":"
        }
        if (actionBar != null) {
          actionBar.subtitle = String.format(
            "http%1\$s://%2\$s%3\$s%4\$s", if (serviceConfiguration.usessl == true) "s" else schemePort, serviceConfiguration.server,
            colonPart, portPart
          )
        }
      }
    }
  }

  override fun loadDirectory(reload: Boolean) {
    // The result comes back through onLoadDirectorySuccess or onLoadDirectoryFailure.
    startWaiting()
    client?.loadDirectory(getCurrentDirectory(), this)
  }

  override fun initClientConnection() {
    config?.let {
      client = TeraCLOUDRESTClient(it)
      client!!.setUseCache(false)
    }
  }

  override fun onCancelButtonClick(v: View?) {
    finishActivity(false)
  }

  override fun onOKButtonClick(v: View?) {
    // The target folder is set before config is saved, so the saved configuration includes it, and
    // the activity then finishes with a true result.
    config?.targetFolder = getCurrentDirectory()
    saveDirHistory()
    config?.save()
    finishActivity(true)
  }

  override fun onLoadDirectorySuccess(files: ArrayList<WebDAVFile>) {
    var dircontents = ArrayList<RemoteFile>(files.filter { file -> file.isDirectory!! == true })
    // Sorts case-insensitively by filename, ascending only when directorySortOrder is "asc" and
    // otherwise descending by negating the comparison, so "b" and "A" sort as A, b or as b, A.
    dircontents.sortWith {
        f: RemoteFile, t: RemoteFile ->
      if (directorySortOrder.equals("asc")) {
        f.filename.compareTo(t.filename, ignoreCase = true)
      } else {
        -f.filename.compareTo(t.filename, ignoreCase = true)
      }
    }
    uiScope.launch {
      updatePathInfo()
      adapter?.setEntries(dircontents)
      adapter?.notifyDataSetChanged()
      hideRefreshStatus()
    }
  }

  override fun onLoadDirectoryFailure(statusCode: Int, statusText: String?) {
    loadDirectoryFailure(statusCode, statusText)
  }

  override fun createFolder(foldername: String) {
    client?.createFolder(getCurrentDirectory(), foldername, this)
  }

  override fun onCreateFolderSuccess(statusCode: Int, statusText: String?) {
    // Reload directory
    loadDirectory(true)
  }

  override fun onCreateFolderFailure(statusCode: Int, statusText: String?) {
    // Show error
    val args = Bundle()
    args.putString("ttitle", resourceTranslation(R.string.error))
    // Falls back to the generic folder-creation error text when no status text is given.
    args.putString("tmessage", statusText ?: resourceTranslation(R.string.error_creating_folder))
    args.putString("tpositive", resourceTranslation(R.string.cancel))
    args.putInt("dialogtype", 2)
    activity?.let { startAlertDialogFor(it, emptyResultContract, args) }
  }

  companion object {
    val TAG = "TeraCLOUDFolderBrowserFragment"
  }
}
