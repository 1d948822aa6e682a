package com.evrodex.disploy.utils

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until [apiReady] is completed.
 */
private suspend fun awaitBootstrapped(apiReady: CompletableDeferred<Unit>) = apiReady.await()
