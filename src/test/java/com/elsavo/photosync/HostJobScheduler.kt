package com.elsavo.photosync

import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobWorkItem
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The host's job scheduler for enqueued work (JobIntentService): Robolectric's JobScheduler keeps the job but drops
 * the work that `enqueue` hands it. This shadow keeps each enqueued work item, and [runEnqueued] runs them as the
 * system does: it creates and binds the job's service, starts the job through the service's IJobService binder and
 * hands out the work when the service dequeues it; a dequeue with no work left ends the job, as the system ends it.
 * Use: `@Config(shadows = [HostJobScheduler::class])`.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class HostJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        enqueued.add(job to work)
        return super.enqueue(job, work)
    }

    companion object {
        val enqueued = ConcurrentLinkedQueue<Pair<JobInfo, JobWorkItem>>()

        /** Runs the work enqueued so far, each job to its end; returns the class names of the jobs' services. */
        fun runEnqueued(timeoutMs: Long = 60_000): List<String> {
            val ran = mutableListOf<String>()
            while (true) {
                val (job, item) = enqueued.poll() ?: break
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(job.service.className) as Class<Service>
                val intent = Intent().setComponent(job.service)
                val service = Robolectric.buildService(type, intent).create()
                val finished = AtomicBoolean()
                val work = ConcurrentLinkedQueue(listOf(item))
                val callback = Binder()
                val callbackInterface = Proxy.newProxyInstance(IJobCallback::class.java.classLoader,
                    arrayOf(IJobCallback::class.java)) { proxy, method, args ->
                    when (method.name) {
                        "asBinder" -> callback
                        // no more work: the system ends the job
                        "dequeueWork" -> work.poll().also { if (it == null) finished.set(true) }
                        "completeWork" -> true
                        "jobFinished" -> { finished.set(true); null }
                        "hashCode" -> System.identityHashCode(proxy)
                        "equals" -> proxy === args[0]
                        "toString" -> "the system's job callback"
                        else -> null
                    }
                } as IJobCallback
                callback.attachInterface(callbackInterface, IJobCallback::class.java.name)
                val params = JobParameters(callback, null, job.id, job.extras, Bundle(), null, 0, false, false, false,
                    null, null, null)
                IJobService.Stub.asInterface(service.get().onBind(intent)).startJob(params)
                HostDevice.settle(timeoutMs) { finished.get() }
                service.destroy()
                ran.add(job.service.className)
            }
            return ran
        }
    }
}
