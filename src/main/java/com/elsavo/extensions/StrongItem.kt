package com.elsavo.extensions

/**
 * StrongItem implements the Mark interface and adds no members.
 */
class StrongItem : Mark
