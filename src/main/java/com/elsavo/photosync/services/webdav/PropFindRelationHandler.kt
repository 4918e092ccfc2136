/*
 * Callback for a PROPFIND walk that only looks at the response describing the requested resource
 * itself.
 */
package com.elsavo.photosync.services.webdav

import at.bitfire.dav4jvm.Response
import kotlin.jvm.internal.Ref
import okhttp3.internal.http.StatusLine

class PropFindRelationHandler(
    private val localPath: Ref.ObjectRef<String>,
    private val error: Ref.BooleanRef,
    private val status: Ref.ObjectRef<StatusLine?>
) : (Response, Response.HrefRelation) -> Unit {
    override fun invoke(response: Response, relation: Response.HrefRelation) {
        if (relation == Response.HrefRelation.SELF) {
            // Path segments are joined and outer slashes trimmed, so a href ending in a slash with
            // segments dav and photos yields "dav/photos".
            localPath.element =
                response.href.pathSegments.joinToString("/").trim('/')
            if (response.error != null) {
                // Error in the response, remember it together with its status
                error.element = true
                status.element = response.status
            }
        }
    }
}
