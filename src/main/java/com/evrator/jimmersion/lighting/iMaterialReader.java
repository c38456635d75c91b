package com.evrator.jimmersion.lighting;

import android.content.Context;

import com.evrator.jcube.media.FileIO;
import com.evrator.jimmersion.Color4;
import com.evrator.jimmersion.scene3d.iModel;
import com.evrator.jimmersion.scene3d.iModelNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class iMaterialReader
{
	public static Map<String, iMaterial> readMaterialsFromFile(Context context, String fileName)
	{
		String[] fileLines = FileIO.LoadAssetToStringArray(fileName, context.getAssets());
		return readMaterialsFromFile(fileLines);
	}
	
	/**
	 * Lines are read in order, and only newmtl, Kd and Ks change anything. A repeated material
	 * name replaces the earlier entry. A Kd or Ks line applies to the most recent newmtl.
	 */
	public static Map<String, iMaterial> readMaterialsFromFile(String[] fileLines)
	{
		// This is our working collection of parsed materials, which we'll return
		// from this method.
		Map<String, iMaterial> materials = new HashMap<String, iMaterial>();
		iMaterial material = null;
		
		for(String line : fileLines)
		{
			if(line.startsWith("newmtl"))
			{
				// This is a new material specification - create a new iMaterial and
				// register it under the name that follows the directive.
				material = new iMaterial();
				// Skips the seven characters of "newmtl " so the rest of the line is the name;
				// "newmtl wood" gives "wood".
				String materialName = line.substring(7);
				materials.put(materialName, material);
			}
			else if(line.startsWith("Ns"))
			{
				// This is the material's "shininess" parameter.
				
			}
			else if(line.startsWith("Ka"))
			{
				// This is the material's "ambient color" parameter.
				
			}
			else if(line.startsWith("Kd"))
			{
				// This is the material's "diffuse color" parameter.
				material.color = parseColor(line);
			}
			else if(line.startsWith("Ks"))
			{
				// This is the material's "specular color" parameter.
				material.specularColor = parseColor(line);
				// A specular color switches apply() to the path that sets glMaterial values
				// directly.
				material.usesSpecularOrEmissive = true;
			}
			else if(line.startsWith("Ni"))
			{
				// This is the material's "optical density" parameter.

			}
			else if(line.startsWith("d"))
			{
				// This is the material's "dissolve" (alpha) parameter.

			}
			else if(line.startsWith("illum"))
			{
				// This is the material's "illumination model" parameter.
			
			}
			
			
		}
		
		return materials;
	}
	
	/**
	 * Example: "Kd 0.8 0.2 0.1" gives (0.8, 0.2, 0.1, 1). Alpha is always 1.
	 */
	private static Color4 parseColor(String colorDirectiveLine)
	{
		// The first token is the directive (e.g. "Kd" or "Ks"); the next three are the color components.
		String[] colors = colorDirectiveLine.split(" ");
		return new Color4(Float.parseFloat(colors[1]), Float.parseFloat(colors[2]), Float.parseFloat(colors[3]), 1f);
	}
	
	/**
	 * Each material name is used as the name of the group it is assigned to.
	 */
	public static void setMaterialOnModel(Map<String, iMaterial> materials, iModel model)
	{
		// Go through each material that we know about.
		Set<String> materialGroupNames = materials.keySet();
		for(String groupName : materialGroupNames)
		{
			model.setMaterialForGroup(materials.get(groupName), groupName);
		}
	}
	
	public static void setMaterialOnModelNode(Map<String, iMaterial> materials, iModelNode modelNode)
	{
		// Go through each material that we know about.
		Set<String> materialGroupNames = materials.keySet();
		for(String groupName : materialGroupNames)
		{
			modelNode.setMaterialForGroup(materials.get(groupName), groupName);
		}
	}
}
