/*
 * Starts a directory listing in a coroutine and picks one of three routes from the path. An empty
 * path or / loads the root. The value -1 loads every gallery. Any other path is converted with
 * fixLocalPath and looked up as a node, and SmugMugRESTClientDirectoryListingNodeListener handles
 * the result. Results reach the caller only through the listener.
 */
package com.elsavo.photosync.services.smugmug

import kotlinx.coroutines.CoroutineScope

internal class SmugMugRESTClientDirectoryListingTask(private val localpath: String,
                                                     private val client: SmugMugRESTClient,
                                                     private val listener: SmugMugRESTClient.LoadDirectoryListener?,
                                                     private val listFiles: Boolean,
                                                     private val filterNames: String) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        // A new list is made for each run; the root route never receives it.
        val files = ArrayList<SmugMugFile>()
        if (localpath.isEmpty() || localpath == "/") {
            client.loadRoot(listener)
        } else if (localpath == "-1") {
            client.loadAllGalleries(files, listener)
        } else {
            val nodeuri = client.fixLocalPath(localpath)
            client.getNodeInfo(nodeuri, SmugMugRESTClientDirectoryListingNodeListener(client,
                                                                                       localpath,
                                                                                       listener,
                                                                                       listFiles,
                                                                                       files,
                                                                                       filterNames))
        }
    }
}
