/*
 * Holds the nullable text, colour, radius, padding and media settings for one floating window's
 * content. Hybrid.toContentDataMap copies every property into a map keyed by its own name. In
 * screenshot mode Hybrid overwrites backgroundColor, the corner radii and padding, and fills
 * padding with 12 only when it is null.
 */
package uts.sdk.modules.tswFloatingUts

import io.dcloud.uts.UTSObject

open class ContentData (
    /**
     * 文字内容
     */
    open var text: String? = null,
    /**
     * 字体大小
     */
    open var textSize: Number? = null,
    /**
     * 文字颜色
     */
    open var textColor: String? = null,
    /**
     * 背景色
     */
    open var backgroundColor: String? = null,
    /**
     * 内容区域圆角
     */
    open var cornerRadius: Number? = null,
    /**
     * 图片整体圆角
     */
    open var imageCornerRadius: Number? = null,
    /**
     * 图片左上角圆角
     */
    open var cornerTopLeftRadius: Number? = null,
    /**
     * 图片右上角圆角
     */
    open var cornerTopRightRadius: Number? = null,
    /**
     * 图片右下角圆角
     */
    open var cornerBottomRightRadius: Number? = null,
    /**
     * 图片左下角圆角
     */
    open var cornerBottomLeftRadius: Number? = null,
    /**
     * 内边距
     */
    open var padding: Number? = null,
    /**
     * 内置图片资源ID
     */
    open var resourceId: Number? = null,
    /**
     *  视频URL
     */
    open var videoUrl: String? = null,
    /**
     * 图片URL
     */
    open var imageUrl: String? = null
) : UTSObject()
