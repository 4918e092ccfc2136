package com.elsavo.photosync.fragments

import androidx.fragment.app.Fragment

//
// The base fragment for album content fragments.
// The subclass should override isRootDirectory() in order to determine if
// the fragment is at the root of the album hierarchy.
//
open class AlbumContentBaseFragment : Fragment() {

    /**
     * Returns false by default, so subclasses count as nested unless they override this.
     */
    open fun isRootDirectory(): Boolean {
        return false
    }
}
