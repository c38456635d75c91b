/*
 * Gives each scene node its own opaque color for color picking and maps a read-back color to its
 * node. One shared instance, made on the first sharedInstance call, keeps two maps in step: node
 * description to color, and the color's asRgbaInt value to node. addNode and removeNode change
 * both maps together.
 */
package com.evrator.jimmersion.scene;

import com.evrator.jcube.cColor;

import java.util.HashMap;

public final class iPickingColorManager 
{
	// Singleton stuff
	private static iPickingColorManager sharedInstance = null;
	
	private HashMap<Integer, iSceneNode> colorsToNodes;
	private HashMap<String, cColor> nodesToColors;
	private int currentColor;
	
	// Make this a Singleton
	private iPickingColorManager()
	{
		colorsToNodes = new HashMap<Integer, iSceneNode>();
		nodesToColors = new HashMap<String, cColor>();
		// The first color handed out is (0, 0, 2, 255), and the counter then steps by two, so the
		// value 258 splits into (0, 1, 2).
		currentColor = 2;
	}
	
	public static iPickingColorManager sharedInstance()
	{
		if (iPickingColorManager.sharedInstance == null)
		{
			iPickingColorManager.sharedInstance = new iPickingColorManager();
		}
		
		return iPickingColorManager.sharedInstance;
	}
	
	private cColor getNextColor()
	{
		int r = (currentColor & 0xff0000) >> 16;
		int g = (currentColor & 0xff00) >> 8;
		int b = (currentColor & 0xff);
		
		// Jump by two for each new color
		currentColor += 2;
		
		return new cColor(r, g, b, 255);
	}
	
	// Add a node and generate a unique color to represent it
	public cColor addNode(iSceneNode node)
	{
		// Nodes are keyed by description(), so a second node with the same description gets the
		// first node's color and is not registered.
		cColor color = colorForNode(node);
		if (color == null)
		{
			color = getNextColor();
			nodesToColors.put(node.description(), color);
			colorsToNodes.put(color.asRgbaInt(), node);
		}
		
		return color;
	}
	
	public void removeNode(iSceneNode node)
	{
		cColor color = colorForNode(node);
		if (color != null)
		{
			nodesToColors.remove(node.description());
			colorsToNodes.remove(color.asRgbaInt());
		}
	}
	
	public iSceneNode nodeForColor(cColor color)
	{
		return colorsToNodes.get(color.asRgbaInt());
	}

	public cColor colorForNode(iSceneNode node)
	{
		return nodesToColors.get(node.description());
	}
}
