package com.elsavo.photosync.services.smugmug

/**
 * NodeIdListener used to create a folder once the node ID of its parent is known.
 *
 * @property listener: listener invoked on completion, or null
 * @property client: the SmugMugRESTClient that will actually do the work
 * @property folder: name of the new folder
 * @property isFolder: boolean indicating folder type
 * @property isPublic: boolean indicating public access setting
 *
 */

class NodeIdListenerForCreateFolder(private val listener: SmugMugRESTClient.CreateFolderListener?, private val client: SmugMugRESTClient, private val folder: String, private val isFolder: Boolean, private val isPublic: Boolean) : SmugMugRESTClient.NodeIdListener {

    /**
     * The lookup's own status code and text are dropped; the caller always sees 400 with a fixed
     * message.
     */
    override fun onNodeIdFailure(statusCode: Int, statusText: String) {
        listener?.onCreateFolderFailure(400, "No node id for parent object")
    }

    override fun onNodeIdSuccess(nodeId: String) {
        // The folder is created only once the parent ID is resolved, so it lands under that node.
        client._createFolder(nodeId, folder, isFolder, isPublic, listener)
    }

}
