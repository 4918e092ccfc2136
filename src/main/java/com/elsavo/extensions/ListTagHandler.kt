/*
 * Turns custom list markup into styled spans: bullet and numbered items with leading margins, bold
 * runs and line breaks. Opening a tag puts a zero-width Mark span at the current end of the text.
 * Closing it finds the last Mark of that type, removes it, and applies the real style from the
 * Mark's start to the end of the text. The lists stack tracks nesting, so its depth sets each
 * item's indentation and its top element chooses a bullet or a number.
 */
package com.elsavo.extensions

import android.graphics.Typeface
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.style.StyleSpan
import org.xml.sax.XMLReader
import java.util.Stack

/**
 * Html.TagHandler for the custom tags ordered, unordered, listitem, strong, br and para. Open
 * lists sit on one stack, and each listitem goes to whichever is on top.
 */
class ListTagHandler : Html.TagHandler {

    companion object {

        private const val GAP_WIDTH = 50

        private fun Editable.appendNewLine() {
            // Does nothing on empty text or text that already ends in a newline, so neighbouring
            // tags never add blank lines or a leading break.
            if (isNotEmpty() && last() != '\n') {
                append("\n")
            }
        }

        private inline fun <reified T : Mark> Spanned.getLast(): T? {
            return getSpans(0, length, T::class.java).lastOrNull()
        }

        private fun Spannable.setSpanFromMark(mark: Mark, span: Any) {
            val start = getSpanStart(mark)
            removeSpan(mark)
            val end = length
            // An empty range, such as an item with no text, gets no span, but the mark is removed
            // either way.
            if (start != end) {
                setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        private fun Spannable.start(mark: Mark) {
            val len = length
            // The zero-width mark records where the tag opened, and setSpanFromMark later reads
            // that start.
            setSpan(mark, len, len, Spannable.SPAN_MARK_MARK)
        }
    }

    /**
     * Open lists, innermost on top; the ordered and unordered tags push and pop them.
     */
    private val lists = Stack<ListTag>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        // Strong closes through a fresh instance, which works because its mark lives in the text.
        // A listitem must sit inside an ordered or unordered tag, or peek throws on the empty
        // stack. Its indentation is the depth minus one, so items at the top level get 0.
        when (tag) {
            "ordered" -> if (opening) lists.push(Ol()) else lists.pop()
            "unordered" -> if (opening) lists.push(Ul()) else lists.pop()
            "strong" -> if (opening) Strong().openItem(output) else Strong().closeItem(output, lists.size)
            "listitem" -> if (opening) lists.peek().openItem(output) else lists.peek().closeItem(output, lists.size - 1)
            "br" -> output.appendNewLine()
            "para" -> if (opening) output.appendNewLine()
        }
    }

    /**
     * Lays out a paragraph block like a list item whose marker text is empty.
     */
    private class Para: ListTag {
        override fun openItem(text: Editable) {
            text.appendNewLine()
            (text as Spannable).start(ParaItem())
        }

        override fun closeItem(text: Editable, indentation: Int) {
            text.appendNewLine()
            (text as Spannable).getLast<ParaItem>()?.let {
                text.setSpanFromMark(
                    it,
                    TextLeadingMarginSpan(
                        GAP_WIDTH,
                        indentation,
                        ""
                    )
                )
            }
        }
    }

    private class Strong: ListTag {
        override fun openItem(text: Editable) {
            (text as Spannable).start(StrongItem())
        }

        override fun closeItem(text: Editable, indentation: Int) {
            (text as Spannable).getLast<StrongItem>()?.let {
                text.setSpanFromMark(it, StyleSpan(Typeface.BOLD))
            }
        }
    }

    private class Ul: ListTag {
        override fun openItem(text: Editable) {
            text.appendNewLine()
            (text as Spannable).start(BulletListItem())
        }

        override fun closeItem(text: Editable, indentation: Int) {
            text.appendNewLine()
            (text as Spannable).getLast<BulletListItem>()?.let {
                text.setSpanFromMark(it, TextLeadingMarginSpan(GAP_WIDTH, indentation, "\u2022"))
            }
        }
    }

    private class Ol: ListTag {
        /**
         * The next number to hand out. Each opened list gets its own counter starting at 1, so
         * nested lists start counting again.
         */
        private var index = 1

        override fun openItem(text: Editable) {
            text.appendNewLine()
            (text as Spannable).start(NumberListItem(index))
            index++
        }

        override fun closeItem(text: Editable, indentation: Int) {
            text.appendNewLine()
            (text as Spannable).getLast<NumberListItem>()?.let {
                // The number is read from the mark fixed at opening, so item 3 shows "3." even if
                // nested items opened inside it.
                text.setSpanFromMark(it, TextLeadingMarginSpan(GAP_WIDTH, indentation, "${it.number}."))
            }
        }
    }

    /**
     * The open and close pair that each list-like tag implements; closeItem gets the nesting depth
     * to use as indentation.
     */
    private interface ListTag {
        fun openItem(text: Editable)
        fun closeItem(text: Editable, indentation: Int)
    }
}
