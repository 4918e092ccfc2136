/*
 * Three sort states for a list: unsorted, ascending and descending.
 */
package com.elsavo.photosync.adapters

enum class SortOrder {
    None,
    Ascending,
    Descending,
}
