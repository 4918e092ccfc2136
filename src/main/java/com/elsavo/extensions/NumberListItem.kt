/*
 * Placeholder span for a numbered list item that carries its 1-based number.
 */
package com.elsavo.extensions

class NumberListItem(val number: Int) : Mark
