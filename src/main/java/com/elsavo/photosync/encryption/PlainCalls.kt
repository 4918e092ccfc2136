package com.elsavo.photosync.encryption

import com.elsavo.photosync.data.ServiceConfiguration

// The extension functions of this package in the form that most of their callers use: the
// receiver passed as the first argument. Each one hands over to the extension of the same name.
fun filenameEncryptionMode(config: ServiceConfiguration): EncryptionFilenameMode = config.filenameEncryptionMode()
fun encryptDirectoryNames(config: ServiceConfiguration): Boolean = config.encryptDirectoryNames()
fun usesClientSideEncryption(config: ServiceConfiguration): Boolean = config.usesClientSideEncryption()
fun usesRcloneEncryption(config: ServiceConfiguration): Boolean = config.usesRcloneEncryption()
fun usesOpensslEncryption(config: ServiceConfiguration): Boolean = config.usesOpensslEncryption()
fun openSSLEncryptionUsesPBKDF2(config: ServiceConfiguration): Boolean = config.openSSLEncryptionUsesPBKDF2()
fun openSSLEncryptionPBKDF2Iterations(config: ServiceConfiguration): Int = config.openSSLEncryptionPBKDF2Iterations()
fun openSSLEncryptionHashingAlgorithm(config: ServiceConfiguration): String = config.openSSLEncryptionHashingAlgorithm()
fun encryptionPassword(config: ServiceConfiguration): String? = config.encryptionPassword()
fun opensslFilenameExtension(config: ServiceConfiguration): String = config.opensslFilenameExtension()
fun rcloneSalt(config: ServiceConfiguration): String? = config.rcloneSalt()
