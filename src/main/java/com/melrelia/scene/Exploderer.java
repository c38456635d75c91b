/*
 * Turns a box whose corners lie at ±size into a burst of small star particles. One colored star
 * model is shared by particles at each box corner and at points along each edge, and each particle
 * has its own velocity, spin and size. While animating, tick moves, spins and shrinks the
 * particles under gravity. setAnimating starts a six-second timer whose thread raises a stop flag,
 * and the next tick then empties the children and calls the delegate. Gravity and delegate must
 * therefore be set before ticking starts.
 */
package com.melrelia.scene;

import com.melrelia.model.Game;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;
import com.evrator.jimmersion.Color4;
import com.evrator.jimmersion.lighting.iMaterial;
import com.evrator.jimmersion.scene3d.iModel;
import com.evrator.jimmersion.scene3d.iModelNode;
import com.evrator.jimmersion.scene3d.iSceneNode3D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Exploderer extends iSceneNode3D {
	
	private class ExplodererParticle extends iModelNode {
		public Vector3 velocity;
		public Quaternion rotationVelocity;
		
		public ExplodererParticle(iModel model) {
			super(model);
			this.scale = new Vector3(0.1f, 0.1f, 0.1f);
		}
	}
	
	private Vector3 size;
	private boolean isSuperExploding;
	public ExplodererDelegate delegate;
	/**
	 * Both flags are volatile because the timer thread writes them while tick reads them on its
	 * caller's thread.
	 */
	private volatile boolean animating;
	private volatile boolean stopAnimating;
	public Vector3 gravity;
	private iModel particleModel;
	
	public Exploderer(Vector3 asize, Color4 color, boolean isSuper) {
		this.size = asize;
		this.isSuperExploding = isSuper;
		this.particleModel = new iModel(cGlobal.getApplicationContext(), "rough_star_normals.obj");
		iMaterial mat = new iMaterial(null, color);
		mat.usesSpecularOrEmissive = true;
		mat.specularColor = new Color4(1f, 1f, 1f, 1f);
		this.particleModel.setMaterialForGroup(mat, "Star");
		loadChildren();
	}
	
	public void stopAnimating() {
		this.animating = false;
		this.stopAnimating = true;
	}
	
	public void setAnimating(boolean newAnim) {
		// A timer starts only on a false-to-true change, so repeated true calls add none. Turning
		// animation off does not cancel a pending timer, which still fires after 6000 ms.
		if(!this.animating && newAnim) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					stopAnimating();
					// Its one task done, the timer's thread ends.
					timer.cancel();
				}
			}, 6000l);
		}
		
		this.animating = newAnim;
	}
	
	@Override
	public void tick(float delta) {
		if(this.animating) {
			// Velocity gains gravity times delta, then position gains the new velocity times
			// delta. Scale falls by 2% per call whatever delta is, e.g. 0.98^50 ≈ 0.36 after fifty
			// ticks.
			Vector3 gravInc = this.gravity.multipliedBy(delta);
			for (iSceneNode3D kid : this.children) {
				ExplodererParticle part = (ExplodererParticle)kid;
				part.velocity.add(gravInc);
				part.position.add(part.velocity.multipliedBy(delta));
				part.orientation = part.orientation.productWith(part.rotationVelocity.multipliedBy(delta)).normalized();
				part.scale = part.scale.multipliedBy(0.98f);
			}
		}
		// The stop is handled here rather than in the timer task, so the children are cleared and
		// the delegate is called from tick's thread. The flag is reset first so this runs once per
		// stop.
		if(this.stopAnimating) {
			stopAnimating = false;
			this.children = new iSceneNode3D[0];
			this.delegate.doneExplodering(this);
		}
	}
	
	private void loadChildren() {
		// particle start positions: the corners of the box plus points along its edges
		ArrayList<Vector3> locations = new ArrayList<Vector3>();
		
		//add the vertices.
		List<Vector3> rootCorners = Arrays.asList(
			this.size,
			new Vector3(this.size.x, -this.size.y, -this.size.z),
			new Vector3(-this.size.x, -this.size.y, this.size.z),
			new Vector3(-this.size.x, this.size.y, -this.size.z)
		);
		// With every size component nonzero, root corners have an even count of negated axes and
		// these others an odd count, so every box edge joins one root corner to one other corner.
		List<Vector3> otherCorners = Arrays.asList(
			new Vector3(-this.size.x, -this.size.y, -this.size.z),
			new Vector3(-this.size.x, this.size.y, this.size.z),
			new Vector3(this.size.x, this.size.y, -this.size.z),
			new Vector3(this.size.x, -this.size.y, this.size.z)
		);
		locations.addAll(rootCorners);
		locations.addAll(otherCorners);
		
		List<Vector3> allCorners = new ArrayList<Vector3>();
		allCorners.addAll(rootCorners);
		allCorners.addAll(otherCorners);
		
		//add points along each edge between adjacent corners.
		int pointsPerEdge = 3;
		// Only root corners are walked, and root corners differ from each other in two axes and
		// are skipped, so each of the 12 edges is found once. Fractions (i+1)/5 put points 20%,
		// 40% and 60% along from the root, giving 8 + 12 × 3 = 44 particles.
		for(Vector3 rootCorner : rootCorners) {
			for(Vector3 otherCorner : allCorners) {
				int edgeDistance = 0;
				if(rootCorner.x != otherCorner.x) {
					edgeDistance++;
				}
				if(rootCorner.y != otherCorner.y) {
					edgeDistance++;
				}
				if(rootCorner.z != otherCorner.z) {
					edgeDistance++;
				}
				if(edgeDistance==1) {
					for(int i=0; i<pointsPerEdge; i++) {
						float fraction = (i + 1.0f) / (pointsPerEdge + 2.0f);
						Vector3 edgePoint = Vector3.lerp(rootCorner, otherCorner, fraction);
						locations.add(edgePoint);
					}
				}
			}
		}
		
		// init arraylist of children with room for every location
		ArrayList<iSceneNode3D> kids = new ArrayList<iSceneNode3D>(locations.size());
		
		float[] scales = new float[6];
		scales[0] = 0.6f;
		scales[1] = 0.7f;
		scales[2] = 0.8f;
		scales[3] = 0.9f;
		scales[4] = 1.0f;
		scales[5] = 1.1f;
		
		float maxHorizontalRadius = (float)Math.sqrt((this.size.x * this.size.x) + (this.size.z * this.size.z));
		
		// for each location, create a particle with a velocity, a random scale and a random spin
		for (Vector3 location : locations) {			
			ExplodererParticle particle = new ExplodererParticle(this.particleModel);
			particle.position = location;
			
			if(this.isSuperExploding) {
				float thisRadius = (float)Math.sqrt((location.x * location.x) + (location.z * location.z));
				// Corners and vertical-edge points sit at the largest horizontal radius and get
				// 0.5. E.g. for size (1,1,1), corner (1,-1,-1) gets velY = (-2)² = 4 and velX = (1
				// − 1 + 0.25) × 0.5 × 0.2 = 0.025, while top corner (1,1,1) gets velY 0 and velX
				// 0.225.
				float horizontalScale = ((maxHorizontalRadius - thisRadius) / (this.size.y * maxHorizontalRadius)) + 0.5f;
				float yFactor = location.y-this.size.y;
				float xFactor;
				if(location.x > 0) {
					xFactor = 0.2f;
				} else {
					xFactor = -0.2f;
				}
				float zFactor;
				if(location.z > 0) {
					zFactor = 0.2f;
				} else {
					zFactor = -0.2f;
				}
				float velX = ((this.size.y + location.y + 0.25f) * horizontalScale) * xFactor;
				float velY = yFactor * yFactor;
				float velZ = ((this.size.y + location.y + 0.25f) * horizontalScale) * zFactor;
				particle.velocity = new Vector3(velX, velY, velZ);
			} else {
				// Velocity is a tenth of the start offset with y made non-negative, e.g. (1,-1,1)
				// moves at (0.1, 0.1, 0.1), so no particle starts downward.
				float velX = 0.1f * location.x;
				float velY;
				if(location.y > 0) {
					velY = 0.1f * location.y;
				} else {
					velY = -0.1f * location.y;
				}
				float velZ = 0.1f * location.z;
				particle.velocity = new Vector3(velX, velY, velZ);
			}
			
			Random random = Game.getSharedInstance().getRandom();
			
			// Axis components are 0–63, so the axis lies in the positive octant. Spin is 0.25, 0.5
			// or 0.75, scaled by delta in tick.
			Vector3 rotationAxis = new Vector3(random.nextInt(64), random.nextInt(64), random.nextInt(64)).normalized();
			particle.rotationVelocity = new Quaternion(rotationAxis, 0.25f * (random.nextInt(3) + 1)).normalized();
			
			particle.scale = particle.scale.multipliedBy(scales[random.nextInt(scales.length)]);
			
			kids.add(particle);
		}
		this.children = kids.toArray(new iSceneNode3D[kids.size()]);
	}
}
