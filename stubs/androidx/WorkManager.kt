// Stand-in for androidx.work (WorkManager), which no registry reached here serves: a small scheduler in
// the app's process with only the members the app calls. It creates the worker class that a request
// names and runs its doWork() on a thread of its own. A unique name keeps (KEEP) or swaps (REPLACE) the
// work already planned under it; periodic work runs now and then once a period; work that needs a
// network waits until there is one; retry() runs the work again after a back-off that doubles.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

enum class NetworkType { NOT_REQUIRED, CONNECTED }
enum class ExistingWorkPolicy { REPLACE }
enum class ExistingPeriodicWorkPolicy { KEEP }

class Constraints(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }
        fun build() = Constraints(network)
    }
}

class WorkerParameters

abstract class ListenableWorker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    sealed class Result {
        object Success : Result()
        object Retry : Result()
        companion object {
            fun success(): Result = Success
            fun retry(): Result = Retry
        }
    }
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
}

class WorkRequest(val worker: Class<out CoroutineWorker>, val periodMs: Long, val constraints: Constraints) {
    class Builder(private val worker: Class<out CoroutineWorker>, private val periodMs: Long) {
        private var constraints = Constraints(NetworkType.NOT_REQUIRED)
        fun setConstraints(c: Constraints) = apply { constraints = c }
        fun build() = WorkRequest(worker, periodMs, constraints)
    }
}

inline fun <reified W : CoroutineWorker> OneTimeWorkRequestBuilder() = WorkRequest.Builder(W::class.java, 0)

inline fun <reified W : CoroutineWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, unit: TimeUnit) =
    WorkRequest.Builder(W::class.java, unit.toMillis(repeatInterval))

class WorkManager private constructor(private val context: Context) {
    private val thread = Executors.newSingleThreadScheduledExecutor()
    private val planned = HashMap<String, Run>()

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: WorkRequest) =
        enqueue(name, request, keep = policy != ExistingWorkPolicy.REPLACE)

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: WorkRequest) =
        enqueue(name, request, keep = policy == ExistingPeriodicWorkPolicy.KEEP)

    fun cancelUniqueWork(name: String) {
        synchronized(planned) { planned.remove(name)?.future?.cancel(false) }
    }

    private fun enqueue(name: String, request: WorkRequest, keep: Boolean) = synchronized(planned) {
        if (!keep || name !in planned) {
            cancelUniqueWork(name)
            Run(name, request).also { planned[name] = it }.after(0)
        }
    }

    @Suppress("DEPRECATION")
    private fun online() =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    private inner class Run(val name: String, val request: WorkRequest) : Runnable {
        var future: ScheduledFuture<*>? = null
        private var tries = 0

        fun after(ms: Long) = synchronized(planned) {
            if (planned[name] === this) future = thread.schedule(this, ms, TimeUnit.MILLISECONDS)
        }

        override fun run() {
            if (request.constraints.requiredNetworkType == NetworkType.CONNECTED && !online()) return after(NETWORK_WAIT_MS)
            val result = runCatching {
                val worker = request.worker.getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters())
                runBlocking { worker.doWork() }
            }.getOrNull()
            when {
                result == ListenableWorker.Result.Retry -> after(BACKOFF_MS shl minOf(tries++, 8))
                request.periodMs > 0 -> { tries = 0; after(request.periodMs) }
                else -> synchronized(planned) { planned.remove(name, this) }
            }
        }
    }

    companion object {
        private const val NETWORK_WAIT_MS = 10_000L
        private const val BACKOFF_MS = 30_000L
        private var instance: WorkManager? = null

        /** One WorkManager for each application; the one of an application that is gone stops. */
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            instance?.let { if (it.context === app) return it else it.thread.shutdownNow() }
            return WorkManager(app).also { instance = it }
        }
    }
}
