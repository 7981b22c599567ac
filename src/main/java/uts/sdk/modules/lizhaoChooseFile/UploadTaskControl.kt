package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.UTSObject

/**
 * 单文件上传任务控制句柄。
 *
 * 多文件上传会在每一步把当前文件的 abort 句柄交给 Runner 保存，
 * 用户调用 runner.abort() 时既会阻止后续文件，又会中止正在进行的请求。
 */
open class UploadTaskControl (
  open var abort: () -> Unit,
) : UTSObject()
