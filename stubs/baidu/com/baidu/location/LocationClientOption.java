// Stand-in for the Baidu location SDK's LocationClientOption (the SDK is not served here):
// only the settings the app makes; openGps picks the GPS provider first.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	boolean isNeedAddress;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}
}
