/*
 * Empty marker type; ListTagHandler finds its placeholder spans through these subtypes.
 */
package com.elsavo.extensions

interface Mark
