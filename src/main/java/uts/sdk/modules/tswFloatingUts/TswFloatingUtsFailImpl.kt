package uts.sdk.modules.tswFloatingUts

import io.dcloud.uniapp.UniError

open class TswFloatingUtsFailImpl: UniError, TswFloatingUtsFail {
    override lateinit var errCode: Number// 错误码

    constructor(errCode: Number) : super() {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        // A code missing from TswFloatingUtsErrors yields an empty errMsg instead of failing.
        this.errMsg = TswFloatingUtsErrors[errCode] ?: ""
    }
}
