package com.elsavo.util

/**
 * Internal marker class for ordered list items
 */
internal class NumberListItem(val number: Int) : Mark
