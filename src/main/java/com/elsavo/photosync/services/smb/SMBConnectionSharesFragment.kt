/*
 * Shows the shares on the SMB server described by the fragment arguments, lets the user pick one,
 * and hands the choice back to the screen that opened it. onCreate builds the REST client from the
 * arguments, all read as strings. onViewCreated sets up the list, then loads the empty path on
 * networkScope and switches to uiScope to either fill the adapter or show an error dialog. Tapping
 * an entry returns its fullpath under PARAM_SMB_SHARE and closes the screen. Preferences are saved
 * whenever the fragment pauses.
 */
package com.elsavo.photosync.services.smb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.SimpleItemClickSupport
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.adapters.FolderBrowserRecyclerAdapter
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import kotlinx.coroutines.launch

class SMBConnectionSharesFragment : ServiceSettingsFragment() {
    /**
     * Argument keys; every value, the port included, is stored and read as a string.
     */
    companion object {
        val TAG = "SMBConnectionSharesFragment"
        val SMB_CLIENT_SERVER = "server"
        val SMB_CLIENT_PORT = "port"
        val SMB_CLIENT_LOGIN = "login"
        val SMB_CLIENT_PASSWORD = "password"
        val SMB_CLIENT_DOMAIN = "domain"
        val SMB_CLIENT_VERSION = "version"

        val PARAM_SMB_SHARE = "share"
    }

    /**
     * Stays null when the fragment was created without arguments, and then no directory load is
     * started.
     */
    private var client: SMBRESTClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            // A missing port gives "445", and a non-numeric one such as "abc" throws
            // NumberFormatException, which is swallowed so 445 stays in use.
            var port = 445
            try {
                port = args.getString(SMB_CLIENT_PORT, "445")!!.toInt()
            } catch (_: NumberFormatException) {
            }
            // Missing string arguments fall back to empty strings, and the version falls back to
            // "automatic".
            client = SMBRESTClient(
                args.getString(SMB_CLIENT_DOMAIN, ""),
                args.getString(SMB_CLIENT_SERVER, ""),
                port,
                args.getString(SMB_CLIENT_LOGIN, ""),
                args.getString(SMB_CLIENT_PASSWORD, ""),
                "",
                args.getString(SMB_CLIENT_VERSION, "automatic"),
                -1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.preference_fragment_custom, container, false)
    }

    protected var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    protected var recylerViewAdapter: FolderBrowserRecyclerAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity ?: return
        (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.shares)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The list is found through the activity's view hierarchy rather than through the view
        // passed in, so the recyclerview id must be present there.
        recyclerView = activity.findViewById<View>(R.id.recyclerview) as RecyclerView
        recyclerView?.let { recyclerView ->

            recyclerView.let { view ->
                SimpleItemClickSupport.addTo(view)
                    .setOnItemClickListener(object : SimpleItemClickSupport.OnItemClickListener {
                        override fun onItemClicked(recyclerView: RecyclerView?, position: Int, v: View?) {
                            // The position indexes the adapter's entries, and a null item makes
                            // the tap do nothing.
                            val item: RemoteFile? = recylerViewAdapter?.getItem(position)
                            item?.let {
                                val path = it.fullpath
                                val intent = Bundle()
                                intent.putString(PARAM_SMB_SHARE, path)
                                // The result goes to the listener before popOrClose, so the caller
                                // receives the share while this fragment is still on the stack.
                                returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(intent)
                                (activity as CustomSettingsActivity).popOrClose()
                            }
                        }
                    })
            }
            recyclerView.itemAnimator = DefaultItemAnimator()

            // The two branches differ only in the divider drawable, which follows the dark or
            // light theme.
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                val dividerDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.preference_divider_dark)
                val mDividerItemDecoration = DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL)
                mDividerItemDecoration.setDrawable(dividerDrawable!!)
                recyclerView.addItemDecoration(mDividerItemDecoration)
            } else {
                val dividerDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.preference_divider_light)
                val mDividerItemDecoration = DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL)
                mDividerItemDecoration.setDrawable(dividerDrawable!!)
                recyclerView.addItemDecoration(mDividerItemDecoration)
            }

            layoutManager = LinearLayoutManager(activity)
            recyclerView.layoutManager = layoutManager
            recylerViewAdapter = FolderBrowserRecyclerAdapter(requireActivity())
            recyclerView.adapter = recylerViewAdapter

            // The progress indicator covers the whole load, and each listener callback hides it
            // again.
            showProgress(resources.getString(R.string.loading))
            // The request runs on networkScope, and both callbacks hop to uiScope because they
            // touch views and the adapter.
            networkScope.launch {
                val client = client
                // The empty path asks for the top level, which this screen presents as the list of
                // shares.
                client?.loadDirectory("", object : SMBRESTClient.LoadDirectoryListener {
                    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String?) {
                        uiScope.launch {
                            hideProgress()

                            // When statusText is null, only the progress indicator is hidden and
                            // no dialog is shown.
                            statusText?.let {
                                val bundle = Bundle()
                                bundle.putString("ttitle", resourceTranslation(R.string.error))
                                bundle.putString("tmessage", it)
                                bundle.putString("tpositive", resourceTranslation(R.string.cancel))
                                bundle.putInt("dialogtype", 2)
                                // The qualified reference is needed because a plain "activity"
                                // inside the anonymous listener would not name the fragment's
                                // activity; the dialog's result goes to emptyResultContract.
                                this@SMBConnectionSharesFragment.activity?.startAlertDialogFor(emptyResultContract, bundle)
                            }
                        }
                    }

                    override fun onLoadDirectorySuccess(files: ArrayList<SMBFile>) {
                        uiScope.launch {
                            hideProgress()
                            // setEntries receives SMBFile entries, which the click handler later
                            // reads back as RemoteFile to get fullpath.
                            recylerViewAdapter?.setEntries(files)
                        }
                    }
                })
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // Saving on every pause keeps setting changes when the user leaves this screen or the app.
        PhotoSyncPrefs.save()
    }
}
