/*
 * Provides stateless extension functions, mostly on String, for four jobs: encrypting passwords
 * and scoring their strength, parsing server dates, rewriting HTML before HtmlCompat renders it,
 * and working with slash-separated paths and storage document URIs. The only shared inputs are
 * PhotoSyncApp.appContext, PhotoSyncApp.logInfo and the Environment storage root, each read at
 * call time. The path helpers build on one another: most of them start with removeTrailingSlashes
 * or componentsSeparatedByString, so changing either of those changes every caller. On failure
 * most parsers return a default, such as the current time, an empty string or -1, instead of
 * throwing; toColor is an exception and throws.
 */
package com.elsavo.extensions

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Spannable
import android.text.Spanned
import android.text.style.URLSpan
import androidx.core.text.HtmlCompat
import com.google.common.hash.Hashing
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.util.FileUtil
import com.elsavo.util.URLSpanNoUnderline
import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.text.BreakIterator
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.jvm.Throws
import kotlin.math.log2
import org.apache.commons.codec.binary.Base64
import org.jasypt.exceptions.EncryptionOperationNotPossibleException
import org.jasypt.util.text.BasicTextEncryptor

/**
 * Creates a new Jasypt BasicTextEncryptor on each call. A null password falls back to a built-in
 * constant, and decryptWithPassword uses the same fallback, so the two directions still match. If
 * Jasypt refuses the operation, the input text is returned unchanged, so the result can be
 * plaintext.
 */
fun String.encryptWithPassword(password:String?):String {
    try {
        val encryptor = BasicTextEncryptor()
        encryptor.setPassword(password ?: "PLACEHOLDER_DEFAULT_PASSWORD")
        val myEncryptedText: String = encryptor.encrypt(this)
        return myEncryptedText
    }
    catch (_:EncryptionOperationNotPossibleException) {
        return this
    }
}

/**
 * Reverses encryptWithPassword. A wrong password or malformed ciphertext makes Jasypt throw
 * EncryptionOperationNotPossibleException, and that exception turns into an empty string rather
 * than an error.
 */
fun String.decryptWithPassword(password:String?):String {
    try {
        val encryptor = BasicTextEncryptor()
        encryptor.setPassword(password ?: "PLACEHOLDER_DEFAULT_PASSWORD")
        val plainText = encryptor.decrypt(this)
        return plainText
    }
    catch (_:EncryptionOperationNotPossibleException) {
        return ""
    }
}

// Function to generate a random password of a given length
fun String.Companion.generatePassword(length: Int, requireUppercase: Boolean, requireDigits: Boolean): String {
    // The pool always holds the 26 lowercase letters, plus 26 uppercase letters and 10 digits when
    // those are enabled, so it has 26, 36, 52 or 62 characters. Each position is drawn on its own
    // from SecureRandom, so an enabled class may not appear in the result. A length of 0 or less
    // gives an empty string because the range is empty.
    val lowerCaseChars: List<Char> = ('a'..'z').toList()
    val upperCaseChars: List<Char> = if (requireUppercase) ('A'..'Z').toList() else listOf()
    val numbers: List<Char> = if (requireDigits) ('0'..'9').toList() else listOf()

    val allChars = lowerCaseChars + upperCaseChars + numbers

    val random = SecureRandom()
    return (1..length)
        .map { allChars[random.nextInt(allChars.size)] }
        .joinToString("")
}

/**
 * Estimates entropy as log2(pool size) times the number of chars. The pool size is the sum of
 * fixed weights for each character class that occurs at least once. Example: "abc123" has
 * lowercase (26) and digits (10), so the pool is 36; log2(36) is about 5.17, and times 6 that is
 * about 31.0.
 */
fun String.entropy():Float {
    var hasLowercase:Boolean = false
    var hasUppercase:Boolean = false
    var hasNumeric:Boolean = false
    var hasMath:Boolean = false
    var hasSeparator:Boolean = false
    var hasPunctuation:Boolean = false
    var hasMark:Boolean = false

    // Only flags are set here: what matters is whether a class occurs at all, not how often.
    // Characters in categories that aren't listed, such as control characters, add nothing to the
    // pool but still count in the length below.
    for (c in this) {
        when (c.category) {
            CharCategory.LOWERCASE_LETTER -> {hasLowercase = true}
            CharCategory.UPPERCASE_LETTER -> {hasUppercase = true}
            CharCategory.DECIMAL_DIGIT_NUMBER -> {hasNumeric = true}
            CharCategory.CURRENCY_SYMBOL,
            CharCategory.OTHER_SYMBOL,
            CharCategory.MATH_SYMBOL,
            CharCategory.MODIFIER_SYMBOL -> {hasMath = true}
            CharCategory.CONNECTOR_PUNCTUATION,
            CharCategory.DASH_PUNCTUATION,
            CharCategory.OTHER_PUNCTUATION,
            CharCategory.START_PUNCTUATION,
            CharCategory.END_PUNCTUATION,
            CharCategory.INITIAL_QUOTE_PUNCTUATION,
            CharCategory.FINAL_QUOTE_PUNCTUATION -> {hasPunctuation = true}
            CharCategory.NON_SPACING_MARK,
            CharCategory.COMBINING_SPACING_MARK,
            CharCategory.ENCLOSING_MARK -> {hasMark = true}
            CharCategory.SPACE_SEPARATOR -> {hasSeparator = true}
            else -> {}
        }
    }
    // The class weights are 26 for lowercase, 26 for uppercase, 10 for digits, 10 for any symbol,
    // 20 for punctuation, 1 for a space and 160 for combining marks.
    var poolSize = 0.0f
    if (hasLowercase) {poolSize += 'z'.code - 'a'.code + 1}
    if (hasUppercase) {poolSize += 'Z'.code - 'A'.code + 1}
    if (hasNumeric) {poolSize += '9'.code - '0'.code + 1}
    if (hasMath) {poolSize += 10}
    if (hasPunctuation) {poolSize += 20}
    if (hasSeparator) {poolSize += 1}
    if (hasMark) {poolSize += 160}
    // An empty string, or one made only of unlisted categories, returns 0 here, which means log2
    // is never called with zero.
    if (poolSize == 0.0f) return 0.0f
    // length counts UTF-16 code units, so a character outside the Basic Multilingual Plane adds
    // two to the multiplier.
    return (log2(poolSize) * this.length.toFloat())
}

/**
 * Maps entropy to five bands, each with an inclusive lower bound: below 28 is very weak, below 36
 * weak, below 60 reasonable, below 128 strong, and anything higher very strong. "abc123", at about
 * 31.0, is WEAK; "abcdefgh" gives 8 × log2(26) ≈ 37.6, which is REASONABLE.
 */
fun String.passwordStrength():PasswordStrength {
    val entropy = this.entropy()
    if (entropy < 28.0f) {return PasswordStrength.VERY_WEAK}
    if (entropy < 36.0f) {return PasswordStrength.WEAK}
    if (entropy < 60.0f) {return PasswordStrength.REASONABLE}
    if (entropy < 128.0f) {return PasswordStrength.STRONG}
    return PasswordStrength.VERY_STRONG
}

/**
 * Because it takes a parameter, this is an overload and does not replace List.toString(). An empty
 * list gives default, a single element is returned as is, and more elements are joined with a
 * comma and a space.
 */
fun List<String>.toString(default:String):String = when (this.size) {
    0 -> default
    1 -> this[0]
    else -> this.joinToString(", ")
}

// Splits the string into user-perceived characters (grapheme clusters)
fun String.graphemeClusterSequence(): Sequence<String> = sequence {
    // The sequence is lazy: the BreakIterator is created and walked only when a consumer iterates,
    // and each new iteration starts over. Each yielded substring runs from one boundary to the
    // next, so a letter with its combining marks, or a surrogate pair, stays in one piece. An
    // empty string yields nothing because next() returns DONE at once.
    val boundary = BreakIterator.getCharacterInstance()
    boundary.setText(this@graphemeClusterSequence)
    var start = boundary.first()
    var end = boundary.next()
    while (end != BreakIterator.DONE) {
        yield(this@graphemeClusterSequence.substring(start, end))
        start = end
        end = boundary.next()
    }
}

/*
 * Map a theme preference key to a theme index
 *
 * Always returns a value, unknown keys map to 2
 */
fun String.themeValue():Int {
    // Matching is exact and case-sensitive, so "Theme_Dark" falls through to 2.
    return if (this == "theme_dark") 0
    else if (this == "theme_light") 1
    else 2
}

/*
 * Get a translation for given string key
 *
 * Always returns a value, thanks to the empty string default
 */
fun String.translationForResourceName():String {
    val context = PhotoSyncApp.appContext
    val packageName = context.packageName
    // getIdentifier returns 0 when no string resource has that name. getString(0) then throws
    // Resources.NotFoundException, which the next line turns into the empty string.
    val resourceId = context.resources.getIdentifier(this, "string", packageName)
    return try {context.resources.getString(resourceId)} catch (_: Resources.NotFoundException) {""}
}

/*
 * Get a translation for given string key and context
 *
 * Always returns a value, thanks to the empty string default
 */
fun String.translationForResourceName(context: Context):String {
    val packageName = context.packageName
    // Same lookup as the overload above, but against the given context's resources, so that
    // context's configuration decides which translation comes back.
    val resourceId = context.resources.getIdentifier(this, "string", packageName)
    return try {context.resources.getString(resourceId)} catch (_: Resources.NotFoundException) {""}
}

/*
 * Get a date with format yyyy-MM-dd'T'HH:mm:ss'Z' from a string
 *
 * String => Date
 */
fun String.webDAVCreationDate():Date =
    try {
        // 'Z' is a quoted literal, so the zone is set to UTC explicitly. Unparseable
        // input gives the current time. parse reads from the start and ignores trailing text.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(this)!!
    } catch (_:ParseException) { Date() }

/*
 * Get a date with format yyyy-MM-dd from a string
 *
 * String => Date
 */
fun String.asDate():Date =
    try {
        // No time zone is set, so the result is midnight in the device's default zone.
        // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
        // instead of failing.
        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(this)!!
    } catch (_:ParseException) { Date() }

/*
 * Get an ARGB color value (Int) from a string
 */
fun String.toColor():Int {
    // Accepts only '#' followed by 6 or 8 characters; anything else throws here, before
    // Color.parseColor is reached. Non-hex characters still fail inside Color.parseColor with an
    // IllegalArgumentException.
    if (!startsWith("#") || (length != 7 && length != 9)) {
        throw IllegalArgumentException("Der String ist nicht im gültigen ARGB-Format")
    }

    // Wenn der String keinen Alpha-Wert enthält, setze ihn auf voll undurchsichtig
    return if (length == 7) {
        val rgb = substring(1) // Entfernen '#'
        // Example: "#336699" becomes "#FF336699", an opaque color. The 9-character form is passed
        // on as AARRGGBB.
        Color.parseColor("#FF$rgb") // Alpha auf voll undurchsichtig setzen
    } else {
        Color.parseColor(this)
    }
}

/*
 * Get a Long hash from a string
 */
fun String.toLongHash():Long = hashCode().toLong()

/*
 * Get a date with format EEE, dd MMM yyyy HH:mm:ss z from a string
 *
 * String => Date
 */
fun String.webDAVModificationDate():Date =
    try {
        // The lowercase 'z' pattern reads a zone name such as GMT from the text itself, so the
        // result doesn't depend on the device zone. Locale.ENGLISH keeps day and month names
        // parseable on devices set to other languages.
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH).parse(this)!!
    } catch (_:ParseException) { Date() }

/*
 * Get a calendar with format EEE, dd MMM yyyy HH:mm:ss Z from a string, pCloud format
 *
 * String => Calendar
 */
fun String.pCloudDateToCalendar():Calendar {
    // Unlike the Date parsers, this returns a new Calendar in the device's default zone and
    // locale; only its instant comes from the text. The uppercase 'Z' reads a numeric offset such
    // as +0000, and when parsing fails the calendar is set to the current time.
    val cal = GregorianCalendar.getInstance()
    try {
        cal.time = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(this)
    } catch (_:ParseException) {
        cal.time = Date()
    }
    return cal
}

/*
 * Check if target is a correct IP address
 */
fun String.isValidIPAddress():Boolean {
    // Each of the four octets must be 0 to 255 and may have leading zeros, so an octet written
    // "007" passes and "256" fails. Only dotted IPv4 is accepted, and the pattern is compiled anew
    // on every call.
    val PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"
    val pattern = Pattern.compile(PATTERN)
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

/**
 * Each byte becomes two lowercase hex digits, with colons between bytes, so 0x0A and 0xFF give
 * "0a:ff". The formatter prints a negative byte by its unsigned value.
 */
fun ByteArray.toHexString():String = joinToString(":") { "%02x".format(it) }
/*
 * Check if target is a correct hostname
 */
fun String.isValidHostname():Boolean {
    // The lookahead caps the whole name at 255 characters. Each dot-separated label is 1 to 63
    // letters, digits or hyphens, and must start and end with a letter or digit. One trailing dot
    // is allowed, so "a.b." passes, while "-a" and "a..b" fail.
    val regex = "^(?=.{1,255}\$)[0-9A-Za-z](?:(?:[0-9A-Za-z]|-){0,61}[0-9A-Za-z])?(?:\\.[0-9A-Za-z](?:(?:[0-9A-Za-z]|-){0,61}[0-9A-Za-z])?)*\\.?$"
    val pattern = Pattern.compile(regex)
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

/*
 * Get a Spanned instance from an HTML string.
 */
const val UL_TAG = "unordered"
/**
 * unordered, ordered, listitem and para are tags Html does not know, so it passes them to the
 * TagHandler given to fromHtml. br and strong are tags Html handles itself, so rewriting to them
 * only drops attributes and turns <b> into <strong>.
 */
const val OL_TAG = "ordered"
const val LI_TAG = "listitem"
const val P_TAG = "para"
const val BR_TAG = "br"
const val STRONG_TAG = "strong"

/**
 * Every rewrite is case-insensitive and drops any attributes on the opening tag. The \b in the <b
 * pattern keeps <br>, <body> and <blockquote> from being turned into strong.
 */
fun String.htmlToSpannable():Spanned {
    var processedHTMLstr = this
    processedHTMLstr = processedHTMLstr.replace(Regex("(?i)<br[^>]*>"), "<$BR_TAG>")
    processedHTMLstr = processedHTMLstr
        .replace(Regex("(?i)<p[^>]*>"), "<$P_TAG>")
        .replace(Regex("(?i)</p>"), "</$P_TAG>")
    processedHTMLstr = processedHTMLstr
        .replace(Regex("(?i)<strong[^>]*>"), "<$STRONG_TAG>")
        .replace(Regex("(?i)</strong>"), "</$STRONG_TAG>")
    processedHTMLstr = processedHTMLstr
        .replace(Regex("(?i)<b\\b[^>]*>"), "<$STRONG_TAG>")
        .replace(Regex("(?i)</b>"), "</$STRONG_TAG>")
    processedHTMLstr = processedHTMLstr
        .replace(Regex("(?i)<ul[^>]*>"), "<$UL_TAG>")
        .replace(Regex("(?i)</ul>"), "</$UL_TAG>")
    processedHTMLstr = processedHTMLstr
        .replace(Regex("(?i)<ol[^>]*>"), "<$OL_TAG>")
        .replace(Regex("(?i)</ol>"), "</$OL_TAG>")
    processedHTMLstr = processedHTMLstr
        .replace(Regex("(?i)<li[^>]*>"), "<$LI_TAG>")
        .replace(Regex("(?i)</li>"), "</$LI_TAG>")
    // FROM_HTML_MODE_LEGACY separates block-level elements with blank lines. No image getter is
    // given, so images are not loaded.
    return HtmlCompat.fromHtml(processedHTMLstr, HtmlCompat.FROM_HTML_MODE_LEGACY, null, ListTagHandler())
}

/**
 * These are literal, case-sensitive replacements of every occurrence of a fragment in an already
 * translated string; text without the fragment passes through unchanged.
 */
fun String.fixPeriodString(): String = this.replace("al anno", "all'anno")
fun String.fixJapanesePeriodString(): String = this.replace("日", "日間")
fun String.fixOnboardingString(): String = this.replace("jours", "journées")

/**
 * Always encodes as UTF-8. The declared exception can only come from an unknown charset name, and
 * the UTF-8 name always exists.
 */
@Throws(UnsupportedEncodingException::class)
fun String.urlPathEncode(): String {
    val charset = StandardCharsets.UTF_8.toString()
    return urlPathEncodeUsingEncoding(charset)
}

/**
 * URLEncoder does form encoding, which turns a space into '+'; replacing '+' with %20 gives
 * path-style spaces. A literal '+' in the input is already encoded as %2B, so it is left alone.
 * Slashes stay as separators: "my dir/a b.jpg" gives "my%20dir/a%20b.jpg".
 */
@Throws(UnsupportedEncodingException::class)
fun String.urlPathEncodeUsingEncoding(encoding:String):String {
    // A string without any slash is encoded as a single component.
    if (!this.contains("/")) return java.net.URLEncoder.encode(this, encoding).replace("+", "%20")
    // split keeps empty components, so leading, trailing and doubled slashes survive the join
    // unchanged.
    return this.split("/").joinToString("/") { component ->
        java.net.URLEncoder.encode(component, encoding).replace("+", "%20")
    }
}

/**
 * Always inserts a dot, even when ext is empty: "a" with "" gives "a.".
 */
fun String.stringByAppendingPathExtension(ext:String):String = "$this.$ext"

fun String.stringByDeletingPathExtension():String = this.filenameWithoutExtension()

/**
 * A null or slash-only component returns the path unchanged. Leading slashes are cut from the
 * component, so the join adds at most one slash: "/a/" with "/b" gives "/a/b", and "/a" with "b"
 * gives "/a/b". The component's own trailing slashes are kept.
 */
fun String.stringByAddingPathComponent(component: String?):String {
    var path = this
    component?.let {
        val cleanComponent = it.removeLeadingSlashes()
        if (cleanComponent.isNotEmpty()) {
            if (path.endsWith("/"))
                return "$path$cleanComponent"
            else path = "$path/" + cleanComponent
        }
    }
    return path
}

fun String.componentsSeparatedByString(separator: String):List<String> = split(separator)

/**
 * Strips every repeat of trail at the end, not just one: "a///" with "/" gives "a".
 */
tailrec fun String.removeTrailingString(trail:String):String {
    if (!endsWith(trail)) return this
    return substring(0, this.length-trail.length).removeTrailingString(trail)
}

/**
 * tailrec turns the recursion into a loop, so a long run of the prefix does not grow the stack.
 */
tailrec fun String.removeLeadingString(lead:String):String {
    if (!startsWith(lead)) return this
    return substring(lead.length).removeLeadingString(lead)
}

fun String.removeTrailingSlashes():String = this.removeTrailingString("/")

fun String.removeLeadingSlashes():String = this.removeLeadingString("/")

/**
 * Returns only the parent folder's name, not its path: "/a/b/c/" gives "b". A single-component
 * path such as "c" gives "".
 */
fun String.parentFolderOfPath():String {
    return this.removeTrailingSlashes().removeLastPathComponent().lastPathComponent()
}

/**
 * Any exception from building the File or checking it, such as a SecurityException, is reported as
 * false.
 */
fun String.fileExists():Boolean {
    try {
        return File(this).exists()
    }catch (exception: Exception) {
        return false
    }
}

/**
 * Prepends the PhotoSyncApp.logInfo prefix as it is at call time.
 */
fun String.logInfo():String {
    return PhotoSyncApp.logInfo + this
}

/**
 * Replaces only the last extension: "a.tar.gz" with "zip" gives "a.tar.zip".
 */
fun String.setFileExtension(extension:String): String = this.filenameWithoutExtension() + "." + extension

/**
 * Rebuilds the name from every dot-separated part except the last, so "img.2.jpg" gives "img.2"
 * and a name without a dot gives "". The final strip also removes dots that belonged to the name:
 * "a..jpg" gives "a".
 */
fun String.filenameWithoutExtension():String {
    val parts = this.componentsSeparatedByString(".")
    var ret = ""
    for ((i, s) in parts.withIndex()) {
        if (i < parts.size-1) {
            ret += s + "."
        }
    }
    return ret.removeTrailingString(".")
}

/**
 * Returns the text after the last dot, or "" when there is none. A trailing dot also gives "", and
 * ".nomedia" gives "nomedia".
 */
fun String.fileExtension():String {
    val parts = this.componentsSeparatedByString(".")
    if (parts.count() > 1) return parts.last()
    return ""
}

fun String.pathExtension():String {
    return this.fileExtension()
}

/**
 * Returns the component right after the first match that has one; a match in last position is
 * skipped. "/a/b/c" with "b" gives "c", while "c" or a missing name gives null.
 */
fun String.pathCompontentFollowing(component:String):String? {
    val parts = this.removeTrailingSlashes().componentsSeparatedByString("/")
    for ((i, s) in parts.withIndex()) {
        if (s == component) {
            if (parts.count() > i+1)
                return parts[i+1]
        }
    }
    return null
}

/**
 * A leading slash counts as an empty first component: "/a/b" gives 3, "a/b" gives 2, and "" gives
 * 1.
 */
fun String.pathComponentCount():Int {
    return this.removeTrailingSlashes().componentsSeparatedByString("/").count()
}

/**
 * Both ends are trimmed, so "/a/b/" gives ["a", "b"]. Inner empty components from "//" remain, and
 * an empty or slash-only path gives [""].
 */
fun String.pathComponents():List<String> = this.removeTrailingSlashes().removeLeadingSlashes().componentsSeparatedByString("/")

/**
 * For an absolute path this is "", the empty text before the leading slash.
 */
fun String.firstPathComponent():String = this.removeTrailingSlashes().componentsSeparatedByString("/")[0]

/**
 * Makes the same cut as filenameWithoutExtension, but keeps trailing dots and returns the whole
 * string when there is no dot: "a..jpg" gives "a.", and "photo" gives "photo".
 */
fun String.getBasename():String {
    val components = this.split(".")
    if (components.size > 1) return components.subList(0, components.size-1).joinToString(".")
    return components[0]
}

/**
 * Keeps the first num components, counting the empty one before a leading slash as an extra, and
 * always ends with a slash: "/a/b/c" with 2 gives "/a/b/", and "a/b/c" with 2 gives "a/b/".
 */
fun String.limitToPathComponents(num:Int):String {
    val components = this.componentsSeparatedByString("/")
    val tmpNum = if (this.startsWith("/")) num+1 else num
    var ret = ""
    for ((i, v) in components.withIndex()) {
        if (i < tmpNum) ret += "$v/"
    }
    return ret
}

/**
 * Drops the first component, which for an absolute path is the empty one: "/a/b" gives "a/b", and
 * "a/b" gives "b". Trailing slashes are removed from the result.
 */
fun String.removeFirstPathComponent():String {
    val components = this.componentsSeparatedByString("/")
    var ret = ""
    for ((i, v) in components.withIndex()) {
        if (i > 0) ret += "$v/"
    }
    return ret.removeTrailingSlashes()
}

/**
 * Trailing slashes are ignored, so "/a/b/" gives "b", and "/" gives "".
 */
fun String.lastPathComponent():String {
    return this.removeTrailingSlashes().componentsSeparatedByString("/").last()
}

/**
 * Trailing slashes are not stripped first, so "/a/b/" loses only its empty last component and
 * gives "/a/b", while "/a/b" gives "/a". When only one component is left, the leading slash goes
 * too: "/a" gives "".
 */
fun String.removeLastPathComponent():String {
    val components = this.componentsSeparatedByString("/")
    var ret = ""
    for ((i, v) in components.withIndex()) {
        if (i < components.count()-1) ret += "$v/"
    }
    return ret.removeTrailingSlashes()
}

/**
 * Encodes the UTF-8 bytes as standard Base64, padded and without line breaks.
 */
fun String.base64Encode():String {
    return String(Base64.encodeBase64(this.toByteArray()))
}

/**
 * Returns 64 lowercase hex characters computed over the UTF-8 bytes.
 */
fun String.sha256Hash():String {
    return Hashing.sha256().hashBytes(this.toByteArray()).toString()
}

/**
 * separator is a regular expression, so characters with regex meaning, such as ".", must be
 * escaped. Items are trimmed and empty ones dropped: " a, ,b " gives ["a", "b"], and an empty
 * string gives an empty list.
 */
fun String.asList(separator:String=","):ArrayList<String> {
    val ret = ArrayList<String>()
    val split = this.split(Regex(separator))
    for (item in split) {
        val item = item.trim()
        if (item.length > 0) {
            ret.add(item)
        }
    }
    return ret
}

/**
 * Removes both kinds of slash plus every character the target service lists as invalid, then
 * trims. The replace calls ignore case, so removing a letter also removes its other case. The cast
 * throws ClassCastException when the target is not a PhotoSyncService.
 */
fun String.cleanFilename(config:ServiceConfiguration): String {
    var cleaned = this.replace("/", "", true).replace("\\", "", true)
    for (char in (config.service.target as PhotoSyncService).invalidCharacters) {
        cleaned = cleaned.replace(char.toString(), "", true)
    }
    return cleaned.trim()
}

/**
 * Same as cleanFilename, except forward slashes are not removed here, so the result can still hold
 * several path components.
 */
fun String.cleanPathname(config:ServiceConfiguration): String {
    var cleaned = this.replace("\\", "", true)
    for (char in (config.service.target as PhotoSyncService).invalidCharacters) {
        cleaned = cleaned.replace(char.toString(), "", true)
    }
    return cleaned.trim()
}

/**
 * -1 also marks failure, so an input of "-1" looks the same as an unparseable one. Surrounding
 * whitespace makes the text unparseable.
 */
fun String.safeToLong():Long {
    return try {
        this.toLong()
    } catch (_:NumberFormatException) {
        -1L
    }
}

fun String.extractSMBDomainFromUsername():String {
    if (this.contains("\\")) {
        return Regex("\\\\").split(this).let { components ->
            components[1]
            components[0]
        }
    } else if (this.contains("@")) {
        return Regex("@").split(this).let { components ->
            components[0]
            components[1]
        }
    }
    return ""
}

/** Internal storage is the system's primary shared storage, "/storage/emulated/0" on a device. */
fun String.isInternalStorage():Boolean {
    return this.startsWith(Environment.getExternalStorageDirectory().absolutePath)
}

/**
 * Internal paths lose the internal storage root and its slash:
 * "/storage/emulated/0/DCIM" gives "DCIM". Other paths always drop exactly 19 characters, and a
 * path shorter than its cut throws StringIndexOutOfBoundsException.
 */
fun String.relativePathInStorageVolume():String {
    if (this.isInternalStorage()) {
        return this.substring(Environment.getExternalStorageDirectory().absolutePath.length + 1, this.length)
    }
    return this.substring(19, this.length)
}

fun String.internalPathToDocumentUriPath():String {
    // Strips an emulated-storage root whose user number has one to three digits, together with its
    // slash, then encodes the remaining slashes as %2F: "/storage/emulated/0/DCIM/Camera" gives
    // "DCIM%2FCamera". The pattern is not anchored, so it is removed wherever it occurs.
    return this.replace(Regex("/storage/emulated/\\d{1,3}/"), "")
        .replace("/", "%2F")
}

/**
 * Splits the last path segment at ':' into a volume and a relative path. "primary" fills the
 * on-device template with the relative path, or "/" when that is empty; any other volume fills the
 * external template and appends the volume name in parentheses. A segment that does not split into
 * exactly two parts is returned as is, and a URI without path segments gives "".
 */
fun Uri.documentFolderRepresentation():String {
    var tmpFolder = this.lastPathSegment ?: return ""
    val components = tmpFolder.componentsSeparatedByString(":")
    if (components.size == 2) {
        if (components.first() == "primary") {
            val relative = String.format(R.string.on_device_storage.resourceTranslation(), components.last()
                .ifEmpty { "/" })
            return relative
        } else {
            if (components.last().isEmpty()) {
                tmpFolder = String.format(R.string.on_external_storage.resourceTranslation(), "/")
                tmpFolder += " (${components.first()})"
            } else {
                tmpFolder = String.format(R.string.on_external_storage.resourceTranslation(), components.last())
                tmpFolder += " (${components.first()})"
            }
        }
    }
    return tmpFolder
}

/**
 * Replaces each URLSpan with a URLSpanNoUnderline that has the same URL and range; the old span's
 * flags are not carried over. The span array is taken before the loop, so adding spans does not
 * change what gets iterated.
 */
fun Spannable.stripUnderlines() {
        val spans = getSpans(0, length, URLSpan::class.java)
        for (span in spans) {
            val start = getSpanStart(span)
            val end = getSpanEnd(span)
            removeSpan(span)
                setSpan(URLSpanNoUnderline(span.url), start, end, 0)
        }
}

fun String.pathToDocumentUri():Uri? {
   return FileUtil.absolutePathToUri(this)
}

/**
 * Converts through the String overload below.
 */
fun Uri.documentUriToFolder(): String {
    return this.toString().documentUriToFolder()
}

/**
 * Reads the second and third slash-separated components: "/storage/emulated/0/DCIM" gives
 * "external_primary", the MediaStore name for the primary volume, and "/storage/1234-ABCD/DCIM"
 * gives "1234-ABCD". Other paths give "".
 */
fun String.volumeNameFromPath(): String {
    val components: List<String> = this.componentsSeparatedByString("/")
    if (components.size >= 3 && components[1] == "storage") {
        if (components[2] == "emulated") {
            return "external_primary"
        }
        else {
            return components[2]
        }
    }
    return ""
}

/**
 * Maps a document URI back to an absolute path, and falls back to the primary storage root,
 * without a trailing slash, for any form it does not recognise. "primary:DCIM" resolves under that
 * root. Below Android 10, any other volume is placed under /storage by name without a check. From
 * Android 10 on, that happens only when a MediaStore external volume name matches it
 * case-insensitively, and the path then uses MediaStore's spelling of the name.
 */
fun String.documentUriToFolder(): String {
    val lastPathComponent = Uri.parse(this).lastPathSegment ?: run {
        val path = Environment.getExternalStorageDirectory().toString()
        return path.removeTrailingSlashes()
    }
    // lastPathSegment is already percent-decoded, so an encoded ':' or '/' in the document ID
    // appears here as the plain character.
    val components = lastPathComponent.componentsSeparatedByString(":")
    if (components.size == 2) {
        val volume = components.first()
        val relative = components.last()

        if (volume == "primary") {
            val path = Environment.getExternalStorageDirectory().toString()
            return path.removeTrailingSlashes().stringByAddingPathComponent(relative)
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                return "/storage".stringByAddingPathComponent(volume).stringByAddingPathComponent(relative)
            val volumeNames = MediaStore.getExternalVolumeNames(PhotoSyncApp.appContext)
            for (volumeName in volumeNames) {
                if (volume.lowercase() == volumeName.lowercase()) {
                    return "/storage".stringByAddingPathComponent(volumeName).stringByAddingPathComponent(relative)
                }
            }
        }
    }
    val path = Environment.getExternalStorageDirectory().toString()
    return path.removeTrailingSlashes()
}

/**
 * Reads only the first range in a Range header value, and a missing bound becomes -1: "bytes=500-"
 * gives (500, -1), "bytes=-500" gives (-1, 500), and "bytes=0-99" gives (0, 99). A number too
 * large for a Long, or text with no "bytes=" part, gives (-1, -1).
 */
fun String.httpByteRangeToPair():Pair<Long, Long> {
    val regex = Regex("bytes=(\\d*)-(\\d*)", RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)

    if (matchResult != null) {
        val (fromBytesString, toBytesString) = matchResult.destructured
        try {
            val fromBytes = if (fromBytesString.isEmpty()) -1L else fromBytesString.toLong()
            val toBytes = if (toBytesString.isEmpty()) -1L else toBytesString.toLong()
            return Pair(fromBytes, toBytes)
        }
        catch (e: NumberFormatException) {
            return Pair(-1L, -1L)
        }
    }
    return Pair(-1, -1)
}

/**
 * Switches standard Base64 to the URL-safe alphabet and drops all padding. base64UrlToBase64
 * reverses it and restores the padding from the length.
 */
fun String.base64ToBase64Url(): String {
    return this.replace("+", "-")
        .replace("/", "_")
        .replace("=", "")
}

/**
 * Appends '=' until the length is a multiple of 4: a 6-character string gets two, and a
 * 7-character string gets one.
 */
fun String.padBase64(): String {
    var result = this
    while (result.length % 4 != 0) {
        result += "="
    }
    return result
}

/**
 * The character swaps undo base64ToBase64Url, so a padded standard Base64 string comes back
 * unchanged after a round trip.
 */
fun String.base64UrlToBase64(): String {
    return this.replace("-", "+")
        .replace("_", "/")
        .padBase64()
}
