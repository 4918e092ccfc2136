/*
 * Empty singleton with no members, state or behaviour.
 */
package com.elsavo.photosync.camera.activities

object PhotoSyncCameraXOptions
