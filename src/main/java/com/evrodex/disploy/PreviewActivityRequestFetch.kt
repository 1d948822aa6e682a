package com.evrodex.disploy

import kotlinx.coroutines.delay

/**
 * Waits until 3500 ms have passed, counting the [since] ms already elapsed,
 * then records the attempt time and fetches.
 */
private suspend fun PreviewActivity.requestFetch(
    since: Long,
    register: Boolean
) {
    // With since at 1000 the wait is 2500 ms. With since at 3500 or more, the fetch starts at
    // once.
    val remaining = 3500L - since
    if (remaining > 0) delay(remaining)
    lastFetchAttemptAtMs = System.currentTimeMillis()
    fetchAndRender(register)
}
