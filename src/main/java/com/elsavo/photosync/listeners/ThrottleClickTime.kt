/*
 * Holds one process-wide mutable map from Long keys to Long values.
 */
package com.elsavo.photosync.listeners

import java.util.HashMap

object ThrottleClickTime {
    var data: HashMap<Long, Long> = HashMap()
}
