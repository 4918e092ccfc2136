/*
 * Shows the transfer log screen: a themed activity with a toolbar whose up arrow closes it, and a
 * vertical list filled by TransferLogRecyclerViewAdapter. All setup happens once in onCreate, and
 * the adapter is given no data here.
 */
package com.elsavo.photosync.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.TransferLogRecyclerViewAdapter

class TransferLogActivity : PhotoSyncAppCompatActivity() {

	companion object {
		val TAG: String = "TransferLogActivity"
	}

	private var layoutManager: LinearLayoutManager? = null
	private var recyclerView: RecyclerView? = null
	private var recylerViewAdapter: TransferLogRecyclerViewAdapter? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views use it.
		setTheme(PhotoSyncApp.getThemeStyle(0))
		super.onCreate(savedInstanceState)
		setContentView(R.layout.transfer_log_view)

		// The nullable cast lets a layout without this toolbar skip setSupportActionBar instead of
		// failing.
		findViewById<Toolbar?>(R.id.photosync_toolbar)?.also {
			setSupportActionBar(it)
		}

		supportActionBar?.apply {
			title = resourceTranslation(R.string.transfer_logs)
			setDisplayHomeAsUpEnabled(true)
		}

		// If the id is missing, the field stays null and the safe calls below leave the list
		// unset.
		recyclerView = findViewById(R.id.configurationlist)
		recyclerView?.itemAnimator = DefaultItemAnimator()
		layoutManager = LinearLayoutManager(this)
		recyclerView?.layoutManager = layoutManager

		recylerViewAdapter = TransferLogRecyclerViewAdapter()
		recyclerView?.adapter = recylerViewAdapter
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// handle arrow click here
		if (item.itemId == android.R.id.home) {
			finish() // close this activity
			return true
		}

		return super.onOptionsItemSelected(item)
	}

}
