package com.jallalio.gpsfaker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Runs block on a worker thread and waits for it: Room refuses queries on the main thread. */
fun <T> onWorker(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }
