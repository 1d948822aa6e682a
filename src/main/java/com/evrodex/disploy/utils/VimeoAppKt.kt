package com.evrodex.disploy.utils

/**
 * The whole segment must be 6 to 20 ASCII letters or digits.
 */
internal val HASH_PATTERN = Regex("^[A-Za-z0-9]{6,20}$")
