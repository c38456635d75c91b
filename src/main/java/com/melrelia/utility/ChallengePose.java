/*
 * Holds a position vector and an orientation quaternion; the no-argument constructor leaves both
 * null.
 */
package com.melrelia.utility;

import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;

public class ChallengePose {

	public Vector3 position;
	public Quaternion orientation;
	
	public ChallengePose() {}
	
	public ChallengePose(Vector3 aPosition, Quaternion anOrientation) {
		position = aPosition;
		orientation = anOrientation;
	}
}
