package com.elsavo.photosync.services.s3

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FinishLargeFileUploadCallback(private val listener: S3RESTClient.ICompleteMultipartUploadListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onCompleteMultipartUploadFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // A 2xx status counts as completion unless the body is an error document; otherwise the body
        // is parsed for the result. With a null body, no listener method is called in either branch.
        if (response.code in 200..299) {
            response.body?.let { body ->
                val text = body.string()
                if (text.contains("<Error>")) {
                    val error = try { S3XMLParser.parseError(text) } catch (e: java.io.IOException) { null }
                    listener?.onCompleteMultipartUploadFailure(java.lang.Exception(error?.message ?: "Error completing multipart upload"))
                    return
                }
                val result = S3XMLParser.parseCompleteMultipartUploadResult(text)
                listener?.onCompleteMultipartUploadSuccess(result)
            }
        } else {
            response.body?.let { body ->
                val error = try { S3XMLParser.parseError(body.string()) } catch (e: java.io.IOException) { null }
                error?.let {
                    listener?.onCompleteMultipartUploadFailure(java.lang.Exception(it.message ?: "Error completing multipart upload"))
                    return
                }
                listener?.onCompleteMultipartUploadFailure(java.lang.Exception("Error completing multipart upload"))
            }
        }
    }
}
