package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 单文件上传进度。
 */
open class UploadProgress (

  @JsonNotNull
  open var file: PickedFile,

  /**
   * 当前进度对应的文件在本次选择结果中的下标。
   */
  @JsonNotNull
  open var index: Number,

  /**
   * 本次选择结果中的文件总数。
   */
  @JsonNotNull
  open var total: Number,

  /**
   * 当前文件的上传进度。
   */
  @JsonNotNull
  open var progress: Number,

  /**
   * 当前已发送字节数。
   */
  @JsonNotNull
  open var totalBytesSent: Number,

  /**
   * 当前文件期望发送的总字节数。
   */
  @JsonNotNull
  open var totalBytesExpectedToSend: Number,
) : UTSObject()
