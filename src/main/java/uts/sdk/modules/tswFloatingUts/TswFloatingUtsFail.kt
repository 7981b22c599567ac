/*
 * Error contract over IUniError whose only addition is a writable numeric errCode.
 */
package uts.sdk.modules.tswFloatingUts

import io.dcloud.uniapp.IUniError

interface TswFloatingUtsFail : IUniError {
    override var errCode: Number// 错误码

}
