/*
 * Starts downloading an APK as soon as it is constructed, shows the progress, and on success
 * closes itself and hands the file to the system package installer. The constructor arguments are
 * copied into fields and then initViews runs, which applies the update-type lock and calls
 * startDownload. The Disposable it keeps is shared with onDismiss, so closing the popup by any
 * path ends the download subscription. Errors go to the DownloadStatusListener, which is read only
 * when an error arrives, so a listener set just after construction still receives errors reported
 * later.
 */
package com.selsarex.ttfly.app.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.TextView
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.LogUtils
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.view.NumberProgressBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import razerdp.basepopup.BasePopupWindow
import zlc.season.rxdownload4.download
import zlc.season.rxdownload4.file
import zlc.season.rxdownload4.task.Task
import zlc.season.rxdownload4.utils.getFileNameFromUrl

class UpdateAppDialog(private val mContext: Context, version: String, desc: String, url: String, updateType: Int) :
        BasePopupWindow(mContext) {
    private var titleView: TextView? = null
    private var progressBar: NumberProgressBar? = null
    private var version = ""
    private var desc = ""
    private var url = ""
    /**
     * -1 until init copies the constructor value. A value of 1 makes the popup impossible for the
     * user to dismiss.
     */
    private var updateType = -1
    /**
     * Set by startDownload, and cleared in onDismiss after it is disposed.
     */
    private var disposable: Disposable? = null

    interface DownloadStatusListener {
        fun onError(code: Int, msg: String)
    }

    private var listener: DownloadStatusListener? = null

    init {
        this.version = version
        this.desc = desc
        this.url = url
        this.updateType = updateType
        initViews()
    }

    private fun initViews() {
        titleView = findViewById(R.id.tv_title)
        progressBar = findViewById(R.id.viewpro)
        if (updateType == 1) {
            // Update type 1: the user may not dismiss the dialog
            setBackPressEnable(false)
            setOutSideTouchable(false)
            setOutSideDismiss(false)
        }
        startDownload()
    }


    private fun installApkFile(file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //是7.0以上的
            Log.e("---7.0以上", "安装")
            try {
                val apkUri = FileProvider.getUriForFile(
                        mContext,
                        mContext.packageName + ".fileprovider",
                        file
                )
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.setDataAndType(
                        apkUri,
                        "application/vnd.android.package-archive"
                )
                mContext.startActivity(intent)
            } catch (exe: Exception) {
                exe.printStackTrace()
            }
        } else {
            Log.e("---7.0以下", "安装")
            val uri = Uri.fromFile(file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            mContext.startActivity(intent)
        }
    }

    /**
     * Version "1.2" gives the file name Jiasujingling_1.2.apk in the app's external "Downloads"
     * folder. getExternalFilesDir returns null when external storage is unavailable, and the !!
     * then throws. The three lambdas handle error, completion and progress, in that order, all on
     * the main thread.
     */
    private fun startDownload() {
        val filePrefix = url.getFileNameFromUrl()
        val fileName = "Jiasujingling_$version.apk"
        val savePath = mContext.getExternalFilesDir("Downloads")?.path!!
        val task = Task(url, filePrefix, fileName, savePath)

        this.disposable = task.download()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy({ error: Throwable ->
                    if (listener != null) {
                        // Reports the cause of the error when there is one, and otherwise the
                        // error itself.
                        listener?.onError(-1, (error.cause ?: error).toString())
                    }
                    LogUtils.d("-------error =" + (error.cause ?: error))
                    dismiss()
                }, {
                    // dismiss runs before the install, so onDismiss has already disposed the
                    // finished subscription. Installation is attempted only if the file is present
                    // on disk.
                    dismiss()
                    val savedFile = task.file()
                    if (savedFile.exists()) {
                        installApkFile(savedFile)
                    }
                },
                        { status ->
                            // While downloading the dialog cannot be dismissed
                            setBackPressEnable(false)
                            setOutSideDismiss(false)
                            // The fractional percent is cut to an Int, so 42.7 shows as 42.
                            progressBar!!.progress = status.percent().toInt()
                        })
    }

    override fun onCreateShowAnimation(): Animation {
        val scaleAnim = ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnim.duration = 200
        return scaleAnim
    }

    override fun onCreateDismissAnimation(): Animation {
        val scaleAnim = ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnim.duration = 200
        return scaleAnim
    }

    /**
     * This runs on every close, whether after an error, after completion or from the caller.
     * Disposing cancels any download still in progress, and clearing the field keeps a later close
     * from disposing it a second time.
     */
    override fun onDismiss() {
        super.onDismiss()
        if (disposable != null) {
            disposable?.dispose()
            disposable = null
        }
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.view_download_apk)
    }


    fun setOnDownloadStatusListener(listener: DownloadStatusListener?) {
        this.listener = listener
    }

}
