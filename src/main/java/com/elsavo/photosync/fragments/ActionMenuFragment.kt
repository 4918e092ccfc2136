/*
 * Shows either a single download tab or a pair of send and receive tabs, chosen by
 * PhotoSyncApp.isActionMenuDownload, and swaps a matching pager fragment into R.id.tabcontent when
 * a tab is picked. onCreateView inflates the layout and builds the tabs, then onViewCreated checks
 * whether the activity was started by a share intent, attaches the selection listener and picks
 * the starting tab. updateTab saves the chosen tab key under "last_transfer_type", which a later
 * onViewCreated reads to decide whether to reopen the receive tab. createTabs has to run before
 * onViewCreated, because the listener compares incoming tabs against the fields it fills.
 */
package com.elsavo.photosync.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.downloading.ActionMenuDownloadPagerFragment
import com.elsavo.photosync.receiving.ActionMenuReceivePagerFragment
import com.elsavo.photosync.sending.ActionMenuSendPagerFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs

class ActionMenuFragment : Fragment() {

    private var tablayout: TabLayout? = null
    private var mRoot: View? = null

    /**
     * Set to 0 for the send or download tab and 1 for the receive tab; nothing in this class reads
     * it back.
     */
    private var currentTab: Int = 0
    private var sendTab: TabLayout.Tab? = null
    private var receiveTab: TabLayout.Tab? = null
    private var downloadTab: TabLayout.Tab? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent, so the layout's root parameters are not resolved against the
        // container.
        mRoot = inflater.inflate(R.layout.actionmenu, null)

        mRoot?.let {
            tablayout = it.findViewById<View>(R.id.tablayout) as TabLayout

            createTabs()
        }
        return mRoot
    }

    private fun createTabs() {
        // onViewCreated reads this flag again, so both calls must see the same value or the
        // listener will compare against tab fields that were never set.
        if (PhotoSyncApp.isActionMenuDownload) {
            tablayout?.let {
                downloadTab = it.newTab().also { tab ->
                    tab.setText(R.string.download)
                    it.addTab(tab)
                }
            }
        } else {
            tablayout?.let {
                sendTab = it.newTab().also { tab ->
                    tab.setText(R.string.send)
                    it.addTab(tab)
                }
                receiveTab = it.newTab().also { tab ->
                    tab.setText(R.string.receive)
                    it.addTab(tab)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps this instance, and with it the tab fields, across configuration changes of the
        // activity.
        setRetainInstance(true)

        // Restore last tab being displayed
        var shareExtension: Boolean = false
        activity?.let {
            val intentObject = it.intent
            if (intentObject != null) {
                val action: String? = intentObject.getAction()
                val type: String? = intentObject.getType()
                // A send or multi-send intent with a non-null MIME type counts as a share, and it
                // forces the send tab below.
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    //
                    // Probably the extension was tapped, handle the extension.
                    //
                    shareExtension = true
                } else if ( Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    //
                    // Probably the extension was tapped, handle the extension.
                    //
                    shareExtension = true
                }
            }
        }

        if (PhotoSyncApp.isActionMenuDownload) {
            tablayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (tab == downloadTab) {
                        updateTab(TAB_DOWNLOAD, R.id.tabcontent)
                        currentTab = 0
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })

            currentTab = 0
            // The first added tab is already selected, so this select reports a reselection, which
            // the listener ignores; the direct updateTab call below loads the content.
            tablayout?.selectTab(downloadTab)
            updateTab(TAB_DOWNLOAD, R.id.tabcontent)
        } else {
            tablayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (tab == sendTab) {
                        updateTab(TAB_SEND, R.id.tabcontent)
                        currentTab = 0
                    } else if (tab == receiveTab) {
                        updateTab(TAB_RECEIVE, R.id.tabcontent)
                        currentTab = 1
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })

            val selectedAssetCount: Int = Selections.size()
            // Example: with no share intent, zero selections and "receive" stored, the receive tab
            // opens; with Selections.size() of 3 the send tab opens whatever was stored.
            if (
                shareExtension == false &&
                selectedAssetCount <= 0 &&
                PhotoSyncPrefs.getStringPreference(
                    "last_transfer_type",
                    TAB_SEND
                ) != TAB_SEND
            ) {
                currentTab = 1
                tablayout?.selectTab(receiveTab)
                updateTab(TAB_RECEIVE, R.id.tabcontent)
            } else {
                currentTab = 0
                tablayout?.selectTab(sendTab)
                updateTab(TAB_SEND, R.id.tabcontent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun updateTab(tab: String, tabcontentview: Int) {
        // Saved before the fragment is chosen, so even a key outside the three constants is
        // stored, though it then yields null and no transaction runs.
        PhotoSyncPrefs.setStringPreference(
            "last_transfer_type",
            tab
        )

        val frag = parentFragmentManager

        val fragobject: Fragment? = when (tab) {
            TAB_DOWNLOAD -> ActionMenuDownloadPagerFragment()
            TAB_RECEIVE -> ActionMenuReceivePagerFragment()
            TAB_SEND -> ActionMenuSendPagerFragment()
            else -> null
        }

        fragobject?.let {
            // The tab key becomes the fragment's tag, and the commit is asynchronous, so the new
            // pager appears after the current call returns.
            frag.beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(
                    tabcontentview,
                    fragobject,
                    tab
                ).commit()
        }
    }

    companion object {
        val TAG: String = "ActionMenuFragment"
        /**
         * These keys also serve as the stored values of the "last_transfer_type" preference.
         */
        const val TAB_SEND: String = "send"
        const val TAB_RECEIVE: String = "receive"
        const val TAB_DOWNLOAD: String = "download"
    }
}
