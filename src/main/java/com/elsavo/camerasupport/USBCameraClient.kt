/*
 * Declares USBCameraClient, a class with no fields or methods.
 */
package com.elsavo.camerasupport

class USBCameraClient {
}
