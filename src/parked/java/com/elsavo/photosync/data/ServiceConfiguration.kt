package com.elsavo.photosync.data

fun String.isRemoteViewModeGridMode(): Boolean {
    // An empty value counts as grid, so grid is the default.
    return this.isEmpty() or (this == "grid_view")
}
