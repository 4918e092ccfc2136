/*
 * Wraps each extension function of this package in a top-level function of the same name. The
 * wrapper takes the receiver as its first parameter and passes every other argument through
 * unchanged. None of the calls is recursive: the receiver-style call in each body can only resolve
 * to the extension, because the wrapper itself needs one more argument. The wrappers add no logic,
 * so null handling and results come from the extensions, and a default argument has to be restated
 * here, as fixOrientation does.
 */
package com.elsavo.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.storage.StorageVolume
import android.text.Spanned
import android.view.Window
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.documentfile.provider.DocumentFile
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.listeners.KeyboardVisibilityListener
import com.elsavo.photosync.media.MediaFile
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.util.Calendar
import java.util.Date

// The extension functions of this package in the form that most of their callers use: the
// receiver passed as the first argument. Each one hands over to the extension of the same name.

// ActivityExtensions
fun fixOrientation(activity: Activity, backgroundDimmingIsEnabled: Boolean = true) = activity.fixOrientation(backgroundDimmingIsEnabled)
/**
 * These Activity, Window and EditText wrappers declare no return type, so they return whatever the
 * extension returns and follow it if that type changes.
 */
fun styleSystemBars(activity: Activity, lightStatusbar: Boolean, lightNavigationbar: Boolean) = activity.styleSystemBars(lightStatusbar, lightNavigationbar)
fun styleSystemBarsWith(activity: Activity, statusBarColor: Int, navigationBarColor: Int, useLightControls: Boolean) = activity.styleSystemBarsWith(statusBarColor, navigationBarColor, useLightControls)
fun startTabletAwareActivity(activity: Activity, cls: Class<*>, contract: ActivityResultLauncher<Intent>, bundle: Bundle?) = activity.startTabletAwareActivity(cls, contract, bundle)
fun startActivityFor(activity: Activity, cls: Class<*>, contract: ActivityResultLauncher<Intent>, extras: Bundle?) = activity.startActivityFor(cls, contract, extras)
fun startAlertDialogFor(activity: Activity, contract: ActivityResultLauncher<Intent>, extras: Bundle?) = activity.startAlertDialogFor(contract, extras)
fun startHUDFor(activity: Activity, cls: Class<*>, contract: ActivityResultLauncher<Intent>, extras: Bundle?) = activity.startHUDFor(cls, contract, extras)
fun hideSystemBars(activity: Activity) = activity.hideSystemBars()
fun showSystemBars(activity: Activity) = activity.showSystemBars()
fun showSystemUI(window: Window) = window.showSystemUI()
fun showKeyboard(editText: EditText, requestFocus: Boolean) = editText.showKeyboard(requestFocus)
fun hideKeyboard(editText: EditText) = editText.hideKeyboard()
fun setKeyboardVisibilityListener(activity: Activity, onKeyboardVisibilityListener: KeyboardVisibilityListener) = activity.setKeyboardVisibilityListener(onKeyboardVisibilityListener)

// AppExtensions
fun settingsIconResource(service: PhotoSyncService): Int? = service.settingsIconResource()
/**
 * Like settingsIconResource, this wrapper and every later one state their return type. A change in
 * an extension's type then fails to compile here instead of changing what callers receive; the
 * Int? here means callers must handle a missing icon.
 */
fun toolbarActionButtonIconResource(service: PhotoSyncService): Int? = service.toolbarActionButtonIconResource()
/**
 * The ServiceConfiguration wrappers keep no value of their own; each call asks the extension
 * again.
 */
fun transferSize(config: ServiceConfiguration): Int = config.transferSize()
fun transferSizeCellular(config: ServiceConfiguration): Int = config.transferSizeCellular()
fun qualityAndVideoSummaryWifi(config: ServiceConfiguration): String = config.qualityAndVideoSummaryWifi()
fun qualityAndVideoSummaryCellular(config: ServiceConfiguration): String = config.qualityAndVideoSummaryCellular()
fun useBiometrics(config: ServiceConfiguration): Boolean = config.useBiometrics()
fun clientSideEncryptionPasscode(config: ServiceConfiguration): String = config.clientSideEncryptionPasscode()
fun clientSideEncryptionStatus(config: ServiceConfiguration): Int = config.clientSideEncryptionStatus()
fun clientSideEncryptionStatusString(config: ServiceConfiguration): String = config.clientSideEncryptionStatusString()
fun wifiSkippedMediaWarning(config: ServiceConfiguration): Boolean = config.wifiSkippedMediaWarning()
fun cellularSkippedMediaWarning(config: ServiceConfiguration): Boolean = config.cellularSkippedMediaWarning()
fun wifiTransferPhotos(config: ServiceConfiguration): Boolean = config.wifiTransferPhotos()
fun cellularTransferPhotos(config: ServiceConfiguration): Boolean = config.cellularTransferPhotos()
fun wifiTransferScreenshots(config: ServiceConfiguration): Boolean = config.wifiTransferScreenshots()
fun cellularTransferScreenshots(config: ServiceConfiguration): Boolean = config.cellularTransferScreenshots()
fun wifiTransferWhatsApp(config: ServiceConfiguration): Boolean = config.wifiTransferWhatsApp()
fun cellularTransferWhatsApp(config: ServiceConfiguration): Boolean = config.cellularTransferWhatsApp()
/**
 * Returns Any?, so callers have to cast the object and handle a null result.
 */
fun objectFromClassname(classname: String): Any? = classname.objectFromClassname()

// DateExtensions
fun isSameWeekOrLater(calendar: Calendar, cal: Calendar): Boolean = calendar.isSameWeekOrLater(cal)
fun isSameMonthOrLater(calendar: Calendar, cal: Calendar): Boolean = calendar.isSameMonthOrLater(cal)
fun getLastDayOfMonth(calendar: Calendar, day: Int): Calendar = calendar.getLastDayOfMonth(day)
/**
 * The only nullable Calendar result in this group; getLastDayOfMonth and ISO8601ToCalendar are
 * typed non-null.
 */
fun getNthDayOfMonth(calendar: Calendar, n: Int, day: Int): Calendar? = calendar.getNthDayOfMonth(n, day)
fun toMonth(date: Date): Int = date.toMonth()
fun toDayOfMonth(date: Date): Int = date.toDayOfMonth()
fun toDayOfWeek(date: Date): Int = date.toDayOfWeek()
fun toNthDayOfMonth(date: Date): Int = date.toNthDayOfMonth()
fun ISO8601ToCalendar(string: String): Calendar = string.ISO8601ToCalendar()

// ExifExtensions
fun exifDateTimeOriginal(file: File): Date? = file.exifDateTimeOriginal()
/**
 * The three overloads are chosen at compile time by the argument's static type: File, InputStream
 * or MediaFile.
 */
fun exifDateTimeOriginal(inputStream: InputStream): Date? = inputStream.exifDateTimeOriginal()
fun exifDateTimeOriginal(mediaFile: MediaFile): Date? = mediaFile.exifDateTimeOriginal()

// InOutExtensions
fun closeQuietly(closeable: Closeable) = closeable.closeQuietly()

// NumberExtensions
fun swapInt32LittleToHost(value: Int): Int = value.swapInt32LittleToHost()
fun swapHostToInt32Little(value: Int): Int = value.swapHostToInt32Little()
/**
 * resId is a plain Int, and nothing here checks that it names a string, drawable, plurals or color
 * resource.
 */
fun resourceTranslation(resId: Int): String = resId.resourceTranslation()
fun resourceAsBitmap(resId: Int): Bitmap? = resId.resourceAsBitmap()
fun quantityString(resId: Int, quantity: Int): String = resId.quantityString(quantity)
fun resourceColor(resId: Int): Int = resId.resourceColor()
/**
 * The parameter is a Long, so Kotlin callers must convert an Int size themselves, while Java
 * widens it automatically.
 */
fun formattedFileSize(size: Long): String = size.formattedFileSize()

// SAFExtensions
fun volumePartitionToDocumentFile(path: String): DocumentFile? = path.volumePartitionToDocumentFile()
/**
 * Both root lookups return DocumentFile?, while simplePathToDocumentFile below is declared
 * non-null.
 */
fun rootDocumentFile(path: String): DocumentFile? = path.rootDocumentFile()
fun simplePathToDocumentFile(path: String): DocumentFile = path.simplePathToDocumentFile()
/**
 * The return type allows a null root, which callers must handle.
 */
fun volumeRoot(volume: StorageVolume): File? = volume.volumeRoot()
fun otgPartitionFromPath(path: String): String = path.otgPartitionFromPath()
fun otgRootFromPath(path: String): String = path.otgRootFromPath()
fun otgRelativePath(path: String): String = path.otgRelativePath()

// StringExtensions
fun themeValue(string: String): Int = string.themeValue()
fun translationForResourceName(name: String): String = name.translationForResourceName()
/**
 * The one-argument overload passes no Context to the extension; this one passes the caller's.
 */
fun translationForResourceName(name: String, context: Context): String = name.translationForResourceName(context)
fun htmlToSpannable(string: String): Spanned = string.htmlToSpannable()
fun fixPeriodString(string: String): String = string.fixPeriodString()
fun fixOnboardingString(string: String): String = string.fixOnboardingString()
/**
 * component may be null and is passed on as is.
 */
fun stringByAddingPathComponent(path: String, component: String?): String = path.stringByAddingPathComponent(component)
/**
 * Returns a read-only List type, so Kotlin callers cannot modify the result through it.
 */
fun componentsSeparatedByString(string: String, separator: String): List<String> = string.componentsSeparatedByString(separator)
fun logInfo(string: String): String = string.logInfo()
fun filenameWithoutExtension(filename: String): String = filename.filenameWithoutExtension()
fun fileExtension(filename: String): String = filename.fileExtension()
fun pathComponents(path: String): List<String> = path.pathComponents()
fun firstPathComponent(path: String): String = path.firstPathComponent()
fun limitToPathComponents(path: String, num: Int): String = path.limitToPathComponents(num)
fun removeFirstPathComponent(path: String): String = path.removeFirstPathComponent()
fun lastPathComponent(path: String): String = path.lastPathComponent()
fun base64Encode(string: String): String = string.base64Encode()
/**
 * The only string wrapper here that also needs a ServiceConfiguration.
 */
fun cleanFilename(filename: String, config: ServiceConfiguration): String = filename.cleanFilename(config)
fun internalPathToDocumentUriPath(path: String): String = path.internalPathToDocumentUriPath()
fun documentFolderRepresentation(uri: Uri): String = uri.documentFolderRepresentation()
fun documentUriToFolder(uri: Uri): String = uri.documentUriToFolder()
/**
 * A String that holds a URI goes to this overload without being parsed into a Uri here.
 */
fun documentUriToFolder(string: String): String = string.documentUriToFolder()
