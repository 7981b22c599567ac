package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 单文件上传成功结果。
 */
open class UploadSuccessItem (

  @JsonNotNull
  open var file: PickedFile,

  /**
   * 当前结果在本次选择结果中的下标。
   */
  @JsonNotNull
  open var index: Number,

  /**
   * 上传接口返回的 HTTP 状态码。
   */
  @JsonNotNull
  open var statusCode: Number,

  /**
   * 接口响应体。
   */
  @JsonNotNull
  open var data: String,

  open var header: Any? = null,
) : UTSObject()
