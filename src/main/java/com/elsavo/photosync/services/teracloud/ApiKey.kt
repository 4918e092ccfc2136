/*
 * Jackson-mapped API key record: JSON names on the setters fill note, vendor, activation time,
 * name and a nested Bonus; absent fields stay null.
 */
package com.elsavo.photosync.services.teracloud

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("ApiKey")
data class ApiKey(
  @set:JsonProperty("note")
  var note: String? = null,
  @set:JsonProperty("vendor")
  var vendor: String? = null,
  @set:JsonProperty("activated_time")
  var timeActivated: String? = null,
  @set:JsonProperty("name")
  var name: String? = null,
  @set:JsonProperty("bonus")
  var bonus: Bonus? = null
)
