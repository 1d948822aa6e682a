package com.evrodex.disploy.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Never strand this section invisible behind the loader — reveals the web layer on its own after
 * 6s if the Canva page has not finished by then.
 */
internal suspend fun CoroutineScope.revealCanvaAfterTimeout(
    controller: SectionController,
    token: Int,
) {
        // Runs whether or not the page has finished.
        delay(6000)
        // A timeout left over from an earlier item must not reveal the current one, so the token
        // has to match.
        if (isActive &&
            !controller.released &&
            token == controller.playToken
        ) {
            AppLogger.w(
                "SectionController",
                "[${controller.label}] canva never finished in 6000ms — revealing anyway"
            )
            controller.revealWeb(token)
        }
}
