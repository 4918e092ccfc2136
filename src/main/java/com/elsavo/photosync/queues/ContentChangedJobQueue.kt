package com.elsavo.photosync.queues

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * This queue is used to sequentially execute async jobs that are triggered by changes to the local phone storage.
 * This prevents concurrent accesses to the queue that would otherwise be possible when store changes occur very close to each other.
 */
class ContentChangedJobQueue {
    /**
     * Jobs run on the main thread unless submit gets a context that says otherwise; only the
     * consumer loop below uses Dispatchers.Default.
     */
    private val scope = MainScope()

    /**
     * Holds every job waiting behind the one being joined, so trySend only fails once the queue
     * has been cancelled.
     */
    private val queue = Channel<Job>(Channel.UNLIMITED)

    init {
        scope.launch(Dispatchers.Default) {
            // Joining a lazy job starts it, so queued jobs run one at a time in the order they
            // were sent.
            for (job in queue) {
                job.join()
            }
        }
    }

    fun submit(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit) {
        // Started lazily so the block runs only when the consumer loop joins it, not as soon as it
        // is submitted.
        val job = scope.launch(context, CoroutineStart.LAZY, block)
        queue.trySend(job)
    }

    fun cancel() {
        // Closing the channel first ends the loop and refuses later submits; cancelling the scope
        // then stops the running job and any job still waiting.
        queue.cancel()
        scope.cancel()
    }
}
