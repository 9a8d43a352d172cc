/*
 * Lets a banner take a listener for activity lifecycle callbacks.
 */
package com.lanrodor.dealpad.library;

public interface MadvertiseBanner {

	void setMadvertiseActivityLifecycleListener(
			MadvertiseActivityLifecycleListener activityLifecycleListener);

}
