/*
 * Error contract for file-picking failures: numeric errCode plus optional details.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uniapp.IUniError

interface ChooseFileFail : IUniError {
	override var errCode: Number
	var details: Any?
}
