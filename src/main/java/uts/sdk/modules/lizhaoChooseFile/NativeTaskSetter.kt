/*
 * Holds a callback through which an UploadTask can be handed over.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.UTSObject
import uts.sdk.modules.DCloudUniNetwork.UploadTask

class NativeTaskSetter(var setTask: (task: UploadTask) -> Unit) : UTSObject() {
}
