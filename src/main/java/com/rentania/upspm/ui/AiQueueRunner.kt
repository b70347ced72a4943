package com.rentania.upspm.ui

/** Processes all queued AI work. */
internal suspend fun AppViewModel.runAiQueue(): Pair<Int, Int> =
    aiQueue.processAll()
