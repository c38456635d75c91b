package com.evrator.jcube.path;

import com.evrator.jcube.math.Vector3;

import java.util.ArrayList;
import java.util.List;

// A curve consists of one or more 'SplineCurvePieces', usually Bezier3's
// The splinePieces are scaled to the 'totalScale' value, so their ratios will change(linear change) if total scale is changed
public class SplinePath extends Path3 {
	
	public class SplinePathPiece {
		public Path3 path;
		public float scale;
		/**
		 * Sum of earlier pieces' scales: scales 1, 2, 1 give 0, 1, 3 with totalScale 4.
		 */
		public float cummulativeScale; // a number from 0 to totalScale

		public SplinePathPiece(final Path3 newPath, final float scaleValue) {
			this.path = newPath;
			this.scale = scaleValue;
		}
		
		/**
		 * Only Bezier3 pieces are changed; others are left alone.
		 */
		public void scaleCurviness(final float scale){
			try {
				final Bezier3 bezier = (Bezier3) this.path;
				bezier.scaleCurviness(scale);
			} catch (final ClassCastException ex) { }
		}
		
		public String recursiveDescription() {
			return String.format("<%s> scale: %f, path: %s", this.getClass().getName(), scale, path.recursiveDescription());
		}
	}
	
	protected List<SplinePathPiece> splinePieces;
	protected float totalScale;
	public boolean reverse = false;
	
	public SplinePath() {
		// These base endpoints stay zero; addPath never updates them.
		super(Vector3.zero(),Vector3.zero());
		
		// start off with an empty curve container
		this.splinePieces = new ArrayList<SplinePathPiece>();
		this.totalScale = 0;
	}
	
	public List<SplinePathPiece> getSplinePieces() {
		return this.splinePieces;
	}
	
	@Override
	// t in 0-1 range over the whole path
	public Vector3 vectorAtT(float pathT) {
		
		// if this path is reversed, invert pathT
		pathT = reverse ? 1 - pathT : pathT;
		
		// Determine which curve piece we're going to evaluate
		final SplinePathPiece currentSplinePiece = pieceAtT(pathT);
		
		// Determine a scaledT for the current sub-curve we're operating on
		final float currentT = ((pathT * totalScale) - currentSplinePiece.cummulativeScale) / currentSplinePiece.scale;
		
		// Evaluate at the currentT
		return currentSplinePiece.path.vectorAtT(currentT);
	}

	// Scale is this piece's share of the total path length
	public void addPath(final Path3 newPath, final float scale) {
		// add the path to the spline curve
		final SplinePathPiece aSplinePiece = new SplinePathPiece(newPath, scale);
		this.splinePieces.add(aSplinePiece);
		
		// set the pieces cumulative scale, and add it to the curve's total cumulative scale
		aSplinePiece.cummulativeScale = this.totalScale;
		this.totalScale = this.totalScale + aSplinePiece.scale;
	}

	// Default to a scale of 1
	public void addPath(final Path3 newPath) {
		this.addPath(newPath, 1f);
	}

	// -------- Curve Manipulation
	
	public void smooth(){
		SplinePathPiece prevCurve = null;
		for (final SplinePathPiece currentCurve : splinePieces) {
			// Join the previous curve, if there was one
			if(prevCurve != null){
				// Non-Bezier3 pairs get only the shared end point.
				Bezier3.smoothJoinPaths(prevCurve.path, currentCurve.path);
			}
			prevCurve = currentCurve;
		}
	}

	public void scaleCurviness(final float curviness){
		for (final SplinePathPiece currentCurve : splinePieces) {
			currentCurve.scaleCurviness(curviness);
		}
	}

	// -------- Internal method to find which sub curve we are on
	
	private SplinePathPiece pieceAtT(final float t) {
		SplinePathPiece result = null;
		// Below 0 the first piece is used with a negative local t.
		if(t < 0){
			// off the left edge. Return the first curve, if there is one
			result = splinePieces.size() > 0 ? splinePieces.get(0) : null;
		}
		else if(t > 1){
			// off the right edge. Return the last curve
			result = splinePieces.get(splinePieces.size() - 1);
		}else{
			// find the curve by t
			for (final SplinePathPiece currentCurve : splinePieces) {
				// Picks the last piece starting at or before t: scales 1, 2, 1 start at 0, 0.25,
				// 0.75, so t=0.5 picks the second.
				if(t < currentCurve.cummulativeScale / this.totalScale){
					break;
				}
				result = currentCurve;
			}
		}
		return result;
	}

	public String recursiveDescription() {
		String result = String.format("<%s>", this.getClass().getName());
		for (final SplinePathPiece currentCurve : splinePieces) {
			result += String.format("\n    [%s]", currentCurve.recursiveDescription());
		}
		return result;
	}
}
