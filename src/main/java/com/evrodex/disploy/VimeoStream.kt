package com.evrodex.disploy

import com.evrodex.disploy.utils.VimeoApp

/** Resolves a playable stream for [ref] at the given [maxHeight]. */
internal suspend fun vimeoStream(ref: VimeoApp.Ref, maxHeight: Int): VimeoApp.Stream? =
    VimeoApp.stream(ref, maxHeight)
