package uts.sdk.modules.tswFloatingUts

import io.dcloud.uts.UTSJSONObject

/**
 * Reading contentType or contentData before it is assigned throws
 * UninitializedPropertyAccessException, because both are lateinit.
 */
open class FloatingWindowOptionsJSONObject : UTSJSONObject() {
    /**
     * 内容类型：text(文字) | image(图片) | video(视频)
     */
    open lateinit var contentType: String;
    /**
     * 内容数据配置对象
     */
    open lateinit var contentData: ContentData;
    /**
     * 窗口宽度
     */
    open var width: Number? = null;
    /**
     * 窗口高度
     */
    open var height: Number? = null;
    /**
     * 初始X坐标
     */
    open var x: Number? = null;
    /**
     * 初始Y坐标
     */
    open var y: Number? = null;
    /**
     * 是否可拖动
     */
    open var draggable: Boolean? = null;
}
