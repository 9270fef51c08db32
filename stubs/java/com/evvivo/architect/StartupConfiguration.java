// Stand-in for the evvivo AR SDK's StartupConfiguration: a plain holder of the licence key,
// features and camera position handed to the ArchitectView stand-in. The key is kept as given
// and not checked.
package com.evvivo.architect;

public class StartupConfiguration {
	public enum CameraPosition {
		BACK
	}

	final String licenseKey;
	final int features;
	final CameraPosition cameraPosition;

	public StartupConfiguration(String licenseKey, int features, CameraPosition cameraPosition) {
		this.licenseKey = licenseKey;
		this.features = features;
		this.cameraPosition = cameraPosition;
	}
}
