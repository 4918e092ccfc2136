/*
 * Declares BulletListItem, an empty class that implements the Mark interface.
 */
package com.elsavo.extensions

class BulletListItem : Mark
