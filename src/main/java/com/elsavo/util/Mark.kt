package com.elsavo.util

/**
 * Internal interface for tracking list items
 */
internal interface Mark
