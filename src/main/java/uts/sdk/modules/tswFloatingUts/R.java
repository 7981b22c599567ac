package uts.sdk.modules.tswFloatingUts;

public final class R {
	private R() {
	}
}
