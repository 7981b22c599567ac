/*
 * Uploads the picked files one at a time, where each file's success or failure callback starts the
 * next index through uploadNext. Only successful files are recorded, in results, and that array
 * produces the final counts. currentControl holds the handle of the request in flight, and aborted
 * stops the chain at its next step. The caller starts the chain with uploadNext(0); when it runs
 * out of files it reports success followed by complete.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts._uO
import io.dcloud.uts.utsArrayOf
import kotlin.properties.Delegates

open class UploadFilesRunner(
  options: UploadFilesOptions,
  normalized: NormalizedUploadOptions,
  filePathResolver: ((PickedFile) -> String)?
) {
  open lateinit var options: UploadFilesOptions
  open lateinit var normalized: NormalizedUploadOptions
  open var filePathResolver: ((PickedFile) -> String)? = null;
  open lateinit var results: UTSArray<UploadSuccessItem>
  open var currentControl: UploadTaskControl? = null;
  open var aborted: Boolean by Delegates.notNull<Boolean>();

  init {
    this.options = options
    this.normalized = normalized
    this.filePathResolver = filePathResolver;
    this.results = utsArrayOf<UploadSuccessItem>();
    this.currentControl = null;
    this.aborted = false
  }

  /**
   * The flag takes effect at the next uploadNext call, which then reports failure instead of
   * starting another file, while the stored control cancels the request in flight.
   */
  open fun abort() {
    this.aborted = true;
    if (this.currentControl != null) {
      this.currentControl!!.abort();
    }
  }

  open fun uploadNext(index: Number) {
    val files = safePickedFiles(this.options.files);
    val total = files.length;
    if (this.aborted) {
      val fail = createUploadFail(9011010, _uO(
        "index" to index
      ));
      invokeUploadFail(
        this.options.fail,
        this.options.complete,
        fail
      );
      return;
    }
    // The counts come from results; for example, with 3 files where one failed and stopOnFail is
    // false, the result reports 2 succeeded and 1 failed.
    if (index >= total) {
      val result = UploadFilesResult(
        files,
        this.results,
        this.results.length,
        total - this.results.length
      );
      if (this.options.success != null) {
        // An exception thrown by the caller's success callback is logged and swallowed, so
        // complete still runs.
        try {
          this.options.success!!(result)
        }
        catch (e: Throwable) {
          console.error("[lizhao-choose-file] 多文件上传成功回调异常 =>", e);
        }
      }
      invokeComplete(
        this.options.complete,
        result
      );
      return;
    }
    val pickedFile = files.get(index);
    val file = safePickedFile(pickedFile);
    // The returned control replaces the previous one, so abort() reaches only the current request.
    this.currentControl = executeUploadFile(UploadFileOptions__1(
        file,
        this.normalized.url,
        this.normalized.name,
        this.normalized.header,
        this.normalized.formData,
        this.normalized.timeout,
        fun(item) {
          this.results.push(UploadSuccessItem(
              item.file,
              index,
              item.statusCode,
              item.data,
              item.header
            ));
          this.uploadNext(index + 1);
        },
        fun(fail) {
          // With stopOnFail the chain ends here, reporting fail and complete; otherwise the failed
          // file is left out of results and the next index starts.
          if (this.normalized.stopOnFail) {
            invokeUploadFail(
              this.options.fail,
              this.options.complete,
              fail
            );
          } else {
            this.uploadNext(index + 1);
          }
          return;
        },
        null,
        fun(progress) {
          if (this.options.progress != null) {
            this.options.progress!!(UploadProgress(
                file,
                index,
                total,
                progress.progress,
                progress.totalBytesSent,
                progress.totalBytesExpectedToSend
              ));
          }
          return;
        }), this.filePathResolver);
  }
}
