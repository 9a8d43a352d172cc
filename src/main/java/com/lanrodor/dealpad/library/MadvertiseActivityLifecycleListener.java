/*
 * Declares callbacks for an activity's start, stop and destroy events.
 */
package com.lanrodor.dealpad.library;

public interface MadvertiseActivityLifecycleListener {

	void onDestroy();

	void onStop();

	void onStart();

}
