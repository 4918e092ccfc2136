/*
 * Receiver for overall percentage, text messages, per-file progress counts, and a final finish
 * call with a cancelled flag.
 */
package com.elsavo.photosync.listeners

interface MediaProgressListener {
	fun setTotalprogress(percentage: Float)
	fun setExtra(message: String?)
	fun setFileInfo(message: String?)
	fun setTargetInfo(message: String?)
	fun setFileProgress(percentage: String, done: Int, total: Int)
	fun finish(cancelled: Boolean)
}
