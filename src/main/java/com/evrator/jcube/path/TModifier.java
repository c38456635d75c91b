package com.evrator.jcube.path;

import android.util.Log;

import junit.framework.Assert;

/*
 * Modifies the t value used along a path; modifiers can be chained.
 */

public class TModifier {

	TModifier chainedTModifier = null;
	
	public TModifier (final TModifier tModifier) {
		this.chainedTModifier = tModifier;
	}
	
	public TModifier () {
		this(null);
	}
	
	/**
	 * The chained modifier runs first; the base class adds nothing, so a chain of plain TModifiers
	 * returns t unchanged.
	 */
	public float tModifiedAtT(float originalT) {
		if (chainedTModifier != null) {
			originalT = chainedTModifier.tModifiedAtT(originalT);
		}
		return originalT;  // unmodified
	}
	
	public void appendTModifier(final TModifier theModifier) {
		TModifier lastModifier = this;
		// A chain that already loops never ends this walk.
		while (lastModifier.chainedTModifier != null) {
			lastModifier = lastModifier.chainedTModifier;
		}
		// make sure we don't accidentally create an infinite loop
		lastModifier.chainedTModifier = theModifier;
		// Fails only when the tail is theModifier itself; junit Assert throws whether or not JVM
		// assertions are on.
		Assert.assertTrue("Infinite tModifier loop", lastModifier != theModifier);
	}
	
	public void test() {
		for (int i=0; i<=20; ++i) {
			final float t = i/20.0f;
			Log.e("2B_DEBUG", String.format("t=%f tMod=%f", t,tModifiedAtT(t)));
		}
	}
}
