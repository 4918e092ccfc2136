/*
 * Callback for a multistatus walk that collects the listed children of a collection into a shared
 * mutable reference, building each entry against the client's base URL.
 */
package com.elsavo.photosync.services.webdav

import at.bitfire.dav4jvm.Response
import kotlin.jvm.internal.Ref

class LoadDirectoryHrefListener(
    private val client: WebDAVRESTClient,
    private val files: Ref.ObjectRef<MutableList<WebDAVFile>>
) : (Response, Response.HrefRelation) -> Unit {
    override fun invoke(directChild: Response, relation: Response.HrefRelation) {
        when (relation) {
            Response.HrefRelation.MEMBER -> {
                val file = WebDAVFile(directChild, client.BASE_URL)
                if (!file.isHidden()) {
                    files.element.add(file)
                }
            }

            // The collection itself and unrelated hrefs are ignored, so only visible direct
            // members are collected.
            Response.HrefRelation.OTHER -> {}
            Response.HrefRelation.SELF -> {}
        }
    }

}
