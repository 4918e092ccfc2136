/*
 * Lists the search types CameraDiscovery takes, each with an integer value.
 */
package com.elsavo.camerasupport

enum class SearchType (val value: Int) {
    TYPE_CANON (0),
    TYPE_SONY (1),
    TYPE_LUMIX (2);
}
