package com.elsavo.photosync.widgets

/**
 * One level of the folder selection history: the shown name and the path (id) sent to the device.
 */
class DirEntry(val name: String, val path: String)
