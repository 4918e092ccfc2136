/*
 * Orders remote files by ascending sequence; equal sequences compare as zero.
 */
package com.elsavo.photosync

import com.elsavo.photosync.media.RemoteFile

import java.util.Comparator

class RemoteFileComparator : Comparator<RemoteFile> {
    override fun compare(o1: RemoteFile, o2: RemoteFile): Int {
        if (o1.sequence > o2.sequence) return 1 else if (o1.sequence < o2.sequence) return -1
        return 0
    }
}
