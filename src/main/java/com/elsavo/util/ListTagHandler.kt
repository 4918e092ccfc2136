/*
 * Turns the custom ordered, unordered and listitem tags met during Html parsing into
 * leading-margin spans labelled with bullets or numbers. Open lists sit on a stack. Opening an
 * item drops a zero-width marker at the text's end. Closing it takes the last marker of that
 * list's type, removes it, and spans from there to the end with a TextLeadingMarginSpan. The
 * indentation is stack depth minus one: 0 at top level, 1 inside one nested list.
 */
package com.elsavo.util

import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import com.elsavo.extensions.TextLeadingMarginSpan
import java.util.Stack
import org.xml.sax.XMLReader

/**
 * Tag handler for HTML lists
 */
class ListTagHandler : Html.TagHandler
{
    private val lists = Stack<ListTag>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        // A listitem needs an enclosing list tag, since peek on an empty Stack throws
        // EmptyStackException; any other tag is ignored.
        when (tag) {
            "ordered" -> if (opening) lists.push(Ol()) else lists.pop()
            "unordered" -> if (opening) lists.push(Ul()) else lists.pop()
            "listitem" -> if (opening) lists.peek().openItem(output) else lists.peek().closeItem(output, lists.size - 1)
        }
    }

    private interface ListTag {
        fun openItem(text: Editable)
        fun closeItem(text: Editable, indentation: Int)
    }

    private class Ul : ListTag {
        override fun openItem(text: Editable) {
            appendNewLine(text)
            start(text, BulletListItem())
        }

        override fun closeItem(text: Editable, indentation: Int) {
            appendNewLine(text)
            val markedItem: BulletListItem? = getLast( (text as Spanned ))
            markedItem?.let {
                setSpanFromMark(
                    text,
                    markedItem,
                    TextLeadingMarginSpan(
                        GAP_WIDTH, indentation, "\u2022"
                    )
                )
            }
        }
    }

    private class Ol : ListTag {
        /**
         * The counter lives in each Ol, so every ordered list, nested ones included, starts at 1;
         * its third opened item is labelled "3.".
         */
        private var index = 1
        override fun openItem(text: Editable) {
            appendNewLine(text)
            start(text, NumberListItem(index))
            index++
        }

        override fun closeItem(text: Editable, indentation: Int) {
            appendNewLine(text)
            val markedItem: NumberListItem? = getLast((text as Spanned))
            markedItem?.let {
                setSpanFromMark(
                    text,
                    markedItem,
                    TextLeadingMarginSpan(
                        GAP_WIDTH, indentation, "${ markedItem.number }."
                    )
                )
            }
        }
    }

    companion object {
        private fun appendNewLine(text: Editable) {
            // Puts each item on its own line without adding a leading newline to empty text.
            if ( text.isNotEmpty() && (text.last() != '\n')) {
                text.append("\n")
            }
        }

        private inline fun <reified T : Mark> getLast(text: Spanned) : T? {
            val markedItems = text.getSpans(0, text.length, T::class.java)
            return markedItems.lastOrNull()
        }

        private fun setSpanFromMark(text: Spannable, mark: Mark, span: Any) {
            val where: Int = text.getSpanStart(mark)
            text.removeSpan(mark)
            // An empty item, where start equals length after the trailing newline, loses its
            // marker and gets no span.
            if (where != text.length) {
                text.setSpan(span, where, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        private fun start(text: Spannable, mark: Mark?) {
            val len: Int = text.length
            // SPAN_MARK_MARK keeps the zero-length mark before text appended at its position, so
            // it stays at the item's start.
            text.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK)
        }

        private const val GAP_WIDTH = 50
    }
}
