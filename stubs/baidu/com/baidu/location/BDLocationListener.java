// Stand-in for the Baidu location SDK's BDLocationListener (the SDK is not served here):
// receives the fixes LocationClient reports, on the main thread.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
