/*
 * Same upload settings as ScreenshotUploadOptions, but as a UTSJSONObject subclass. uploadUrl and
 * authorization are lateinit, so reading them before assignment throws
 * UninitializedPropertyAccessException.
 */
package uts.sdk.modules.tswFloatingUts

import io.dcloud.uts.UTSJSONObject

open class ScreenshotUploadOptionsJSONObject : UTSJSONObject() {
    /**
     * 上传接口地址（完整URL）
     */
    open lateinit var uploadUrl: String;
    /**
     * 鉴权token
     */
    open lateinit var authorization: String;
    /**
     * 文件字段名
     */
    open var fileField: String? = null;
    /**
     * 图书ID
     */
    open var bookId: Number? = null;
    /**
     * 通知标题
     */
    open var notificationTitle: String? = null;
    /**
     * 通知副标题
     */
    open var notificationSubtitle: String? = null;
}
