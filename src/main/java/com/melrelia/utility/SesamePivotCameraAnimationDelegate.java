/*
 * Receives the camera once its timed animation reaches the end.
 */
package com.melrelia.utility;

public interface SesamePivotCameraAnimationDelegate {

	public void finishedAnimatingSesamePivotCamera(SesamePivotCamera camera);
	
}
