/*
 * Jackson-mapped bonus inside an ApiKey: snake_case JSON names map onto the setters for its period
 * and capacity increase, all nullable.
 */
package com.elsavo.photosync.services.teracloud

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("Bonus")
data class Bonus (
  @set:JsonProperty("since")
  var since: String? = null,
  @set:JsonProperty("until")
  var until: String? = null,
  @set:JsonProperty("increase_capacity")
  var increaseCapacity: Int? = null
)
