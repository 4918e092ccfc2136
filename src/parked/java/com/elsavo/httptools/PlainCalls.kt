package com.elsavo.httptools

import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.InputStream

// The extension function of this package in the form that its callers use: the receiver passed
// as the first argument.
fun asRequestBody(inputStream: InputStream, contentType: MediaType? = null, length: Long): RequestBody = inputStream.asRequestBody(contentType, length)
