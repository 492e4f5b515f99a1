// Stand-in for RxDownload4 (not served): a task's file is downloaded with OkHttp into its save
// path, emitting the progress as it goes.
package zlc.season.rxdownload4

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import zlc.season.rxdownload4.task.Task

class Progress(val downloadSize: Long = 0, val totalSize: Long = 0) {
    fun percent(): Double = if (totalSize <= 0) 0.0 else downloadSize * 100.0 / totalSize
}

private val client by lazy { OkHttpClient() }

fun Task.file(): File = File(savePath, saveName)

fun Task.download(): Flowable<Progress> = Flowable.create<Progress>({ emitter ->
    val target = file()
    target.parentFile?.mkdirs()
    val partial = File(target.path + ".download")
    // Always fetches the whole file from byte 0 into a fresh partial file, unlike RxDownload4,
    // which resumes an interrupted download with range requests.
    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body ?: throw IOException("empty body")
        val total = body.contentLength()
        var done = 0L
        body.byteStream().use { input ->
            partial.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (!emitter.isCancelled) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    emitter.onNext(Progress(done, total))
                }
            }
        }
    }
    if (!emitter.isCancelled) {
        partial.renameTo(target)
        emitter.onComplete()
    }
}, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
