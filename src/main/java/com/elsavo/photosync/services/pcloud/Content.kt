package com.elsavo.photosync.services.pcloud

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * pCloud metadata of a file or folder, as found in listfolder, uploadfile and deletefile replies.
 * Folders carry folderid and, when listed, their contents; files carry fileid and size. Keys
 * absent from the response stay null.
 */
@JsonRootName("Content")
data class Content(
    @set:JsonProperty("path")
    var path: String? = null,
    @set:JsonProperty("name")
    var name: String? = null,
    @set:JsonProperty("id")
    var id: String? = null,
    @set:JsonProperty("isfolder")
    var isfolder: Boolean? = null,
    @set:JsonProperty("folderid")
    var folderid: Long? = null,
    @set:JsonProperty("fileid")
    var fileid: Long? = null,
    @set:JsonProperty("size")
    var size: Long? = null,
    @set:JsonProperty("contents")
    var contents: Array<Content>? = null
)
