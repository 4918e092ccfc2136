/*
 * Lists the camera connection modes, each with a fixed integer value.
 */
package com.elsavo.camerasupport

enum class CameraModes (val value: Int) {

    MODE_CANON_PTP(0),
    MODE_NIKON_PTP(1),
    MODE_SONY_PTP(2),
    MODE_USB_PTP(3),
    MODE_FUJI_BROWSE_LEGACY_PTP(4);

}
