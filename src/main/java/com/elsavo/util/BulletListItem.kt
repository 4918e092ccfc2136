package com.elsavo.util

/**
 * Internal marker class for bullet list items
 */
internal class BulletListItem : Mark
