/*
 * Runs a task repeatedly on the main looper's Handler. startRepeating runs it once straight away,
 * and each run posts itself again after period_in_ms until run_counter reaches repeat_count, then
 * stops. stopRepeating removes any pending post and resets the counter that secondsRemaining
 * reads.
 */
package com.elsavo.photosync

import android.os.Handler
import android.os.Looper

class PeriodicTask {

    private val mHandler: Handler

    private var period_in_ms: Int = 0
    private var run_counter: Int = 0
    private var repeat_count: Int = 0
    var isStopped: Boolean = true
        private set

    private var periodicRunnable: Runnable

    //constructors
    constructor(task: Runnable) {
        mHandler = Handler(Looper.getMainLooper())

        // By default there are 30 s between runs and 60 runs, about 30 minutes in all.
        this.period_in_ms = 30 * 1000
        this.repeat_count = 60
        this.isStopped = true

        this.periodicRunnable = object : Runnable {
            override fun run() {
                task.run()
                // The counter rises after the task, so with repeat_count 3 counts 1 and 2 post
                // again and count 3 stops, giving three runs.
                this@PeriodicTask.run_counter++
                if (this@PeriodicTask.run_counter < this@PeriodicTask.repeat_count) {
                    mHandler.postDelayed(this, this@PeriodicTask.period_in_ms.toLong())
                } else {
                    this@PeriodicTask.stopRepeating()
                }
            }
        }
    }

    constructor(task: Runnable, interval: Int) {
        mHandler = Handler(Looper.getMainLooper())

        this.repeat_count = 60
        this.isStopped = true
        this.period_in_ms = interval

        this.periodicRunnable = object : Runnable {
            override fun run() {
                task.run()
                this@PeriodicTask.run_counter++
                if (this@PeriodicTask.run_counter < this@PeriodicTask.repeat_count) {
                    mHandler.postDelayed(this, this@PeriodicTask.period_in_ms.toLong())
                } else {
                    this@PeriodicTask.stopRepeating()
                }
            }
        }
    }

    constructor(task: Runnable, interval: Int, max_repeat: Int) {
        mHandler = Handler(Looper.getMainLooper())
        this.isStopped = true
        this.period_in_ms = interval
        this.repeat_count = max_repeat

        this.periodicRunnable = object : Runnable {
            override fun run() {
                task.run()
                this@PeriodicTask.run_counter++
                if (this@PeriodicTask.run_counter < this@PeriodicTask.repeat_count) {
                    mHandler.postDelayed(this, this@PeriodicTask.period_in_ms.toLong())
                } else {
                    this@PeriodicTask.stopRepeating()
                }
            }
        }
    }

    fun secondsRemaining(): Int {

        // Time left for the remaining runs, in whole seconds: 60 runs of 30000 ms after 10 runs
        // gives (1800000 - 300000) / 1000 = 1500.
        return (this.repeat_count * this.period_in_ms - this.period_in_ms * this.run_counter) / 1000

    }

    //methods
    @Synchronized
    fun startRepeating() {
        run_counter = 0
        // The first run happens at once on the calling thread, and later runs go through mHandler.
        periodicRunnable.run()
        isStopped = false
    }

    @Synchronized
    fun stopRepeating() {
        // After this, secondsRemaining again reports the full span.
        mHandler.removeCallbacks(periodicRunnable)
        isStopped = true
        run_counter = 0
    }
}
