/*
 * Carries the upload target, the auth value and optional extras named after
 * Hybrid.configureScreenshotUpload's parameters. That method takes non-null fileField and
 * notification texts, so unset values need defaults before the call.
 */
package uts.sdk.modules.tswFloatingUts

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ScreenshotUploadOptions (
    /**
     * 上传接口地址（完整URL）
     */
    @JsonNotNull
    open var uploadUrl: String,
    /**
     * 鉴权token
     */
    @JsonNotNull
    open var authorization: String,
    /**
     * 文件字段名
     */
    open var fileField: String? = null,
    /**
     * 图书ID
     */
    open var bookId: Number? = null,
    /**
     * 通知标题
     */
    open var notificationTitle: String? = null,
    /**
     * 通知副标题
     */
    open var notificationSubtitle: String? = null
) : UTSObject()
