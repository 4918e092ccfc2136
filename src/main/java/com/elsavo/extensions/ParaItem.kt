package com.elsavo.extensions

/**
 * Marker classes used to distinguish dividing lines between  separate list elements
 */
class ParaItem : Mark
