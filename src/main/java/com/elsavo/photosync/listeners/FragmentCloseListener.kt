/*
 * Callback asked on fragment close, answering with a Boolean.
 */
package com.elsavo.photosync.listeners

interface FragmentCloseListener {
	fun onFragmentClose(): Boolean
}
