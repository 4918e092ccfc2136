/*
 * Five ordered strength levels; their ordinals run from 0 (VERY_WEAK) to 4 (VERY_STRONG).
 */
package com.elsavo.extensions

enum class PasswordStrength {
    VERY_WEAK,
    WEAK,
    REASONABLE,
    STRONG,
    VERY_STRONG
}
