package com.elsavo.photosync.inapp

import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The order of the two dates does not matter, and partial days are dropped, so 47 hours gives 1.
 */
fun Date.daysBetween(otherDate: Date): Long {
    val timeDiffMillis = Math.abs(otherDate.time - this.time) // Difference in milliseconds
    return TimeUnit.DAYS.convert(timeDiffMillis, TimeUnit.MILLISECONDS) // Convert to days
}
