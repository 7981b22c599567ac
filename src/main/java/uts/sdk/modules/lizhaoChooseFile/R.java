package uts.sdk.modules.lizhaoChooseFile;

public final class R {
	private R() {
	}
}
