package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.ReverseLineInputStream
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.views.CustomPreference
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.util.Calendar
import java.util.regex.Pattern

class LogOutputFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, s: String) {

    }

    /**
     * Numbers lines from 1, counting from the newest line. Only lines from `from` to `to` become
     * preferences; earlier lines are read and skipped. For example, addLogLines(101, 200, root)
     * reads and skips the newest 100 lines, then adds the next 100.
     */
    internal fun addLogLines(from: Int, to: Int, root: PreferenceScreen) {
        try {
            activity?.run {
                // Log file is read newest line first
                val br = BufferedReader(InputStreamReader(ReverseLineInputStream(PhotoSyncApp.logFile)))
                var line: String?
                var idx = 1
                // The loop stops at the end of the file or once idx has passed `to`, so it never
                // reads past the requested page.
                while (true) {
                    line = br.readLine()
                    if (line == null || idx > to) break
                    if (idx in from..to) {
                        val pref = CustomPreference(this, 1)
                        pref.key = "log_line_$idx"
                        // Expected line: "yyyy-MM-dd HH:mm:ss,SSS - [a::b::c] - message"
                        val m = Pattern.compile("((\\d{4})-(\\d{2})-(\\d{2}))\\s+((\\d{2}):(\\d{2}):(\\d{2}),(\\d{3}))\\s+-\\s+\\[((.*?)::(.*?)::(.*?))\\]\\s+-\\s+(.*?)", Pattern.MULTILINE + Pattern.DOTALL + Pattern.CASE_INSENSITIVE + Pattern.UNIX_LINES).matcher(line!!)
                        // matches() requires the whole line to fit the pattern. This lets the last
                        // lazy group take the rest of the line as the message. Groups 2–4 hold
                        // year, month and day, 6–8 hold hours, minutes and seconds, and 11–14 hold
                        // the bracketed parts and the message.
                        if (m.matches()) {
                            val c = Calendar.getInstance()
                            // Calendar months are zero-based, so a logged "03" becomes 2, which is
                            // March. The millisecond group is not put into the calendar.
                            c.set(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) - 1, Integer.parseInt(m.group(4)), Integer.parseInt(m.group(6)), Integer.parseInt(m.group(7)), Integer.parseInt(m.group(8)))
                            val dateString = m.group(11)
                            val severityM = m.group(12)
                            val classM = m.group(13)
                            val messageM = m.group(14)
                            pref.title = "${DateFormat.getDateFormat(PhotoSyncApp.appContext).format(c.time)} ${DateFormat.getTimeFormat(PhotoSyncApp.appContext).format(c.time)} - $dateString"
                            pref.summary = "$severityM: $messageM"
                        } else {
                            // A line that does not fit the pattern, such as a wrapped stack trace
                            // line, is shown unchanged as the title.
                            pref.title = line
                        }
                        root.addPreference(pref)
                    }
                    // Once the line numbered `to` has been added, idx becomes to+1. At that point
                    // the "more" entry is appended once, and the next loop pass then breaks.
                    idx++
                    if (idx > to) {
                        val morePref = CustomPreference(this, 1)
                        morePref.key = "log_line_more"
                        morePref.setTitle(R.string.more)
                        morePref.setOnClickListener(object : View.OnClickListener {
                            // The entry removes itself first, so each page ends with only one
                            // "more" entry. It then requests the next 100 lines: after 1..100, a
                            // click loads 101..200.
                            override fun onClick(v: View) {
                                root.removePreference(morePref)
                                addLogLines(to+1, to+100, root)
                            }
                        })
                        root.addPreference(morePref)
                    }
                }
                br.close()
            }
        } catch (ex: FileNotFoundException) {
            // A missing or unreadable log file is only printed. The screen keeps whatever lines
            // were added before the failure.
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.activity_logs), true, false)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * When no activity is attached, no new screen is built and the current root is returned
     * unchanged.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let {
                addLogLines(1, 100, root!!)
            }
        }
        return root
    }



}
