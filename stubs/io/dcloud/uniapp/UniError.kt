// Stand-in for the uni-app x runtime's error types (io.dcloud.uniapp): the fields the plug-ins set and read.
package io.dcloud.uniapp

import io.dcloud.uts.UTSObject

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
    var data: Any?
}

open class UniError : UTSObject(), IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
    override var data: Any? = null
}
