/*
 * Maps a menu name, MenBestand1 to MenBestand5, to a tree structure. When the given instance
 * already has the wanted class it is returned unchanged; otherwise it is cleaned up and a new
 * structure is returned. An unknown name returns null and leaves the old structure as it is,
 * without cleaning it up.
 */
package com.inet.helpdesk.dialogs.inventory;

public class TreeStructurProvider
{

	/**
	 * structurName must not be null, because equals is called on it. A reused structure is
	 * returned without any reset.
	 */
	public static ITreeStructure getTreeStructur(String structurName,ITreeStructure treeStructur)
	{
		if(structurName.equals("MenBestand1"))
		{
			if(treeStructur instanceof UserViewStructure)
			{
				return treeStructur;
			}
			else
			{
				if(treeStructur!=null)
				{
					treeStructur.cleanUp();
				}
				return new UserViewStructure();
			}
		}
		if(structurName.equals("MenBestand2"))
		{
			if(treeStructur instanceof DeviceViewStructure)
			{
				return treeStructur;
			}
			else
			{
				if(treeStructur!=null)
				{
					treeStructur.cleanUp();
				}
				return new DeviceViewStructure();
			}
		}
		if(structurName.equals("MenBestand3"))
		{
			if(treeStructur instanceof AssetFieldViewStructure)
			{
				return treeStructur;
			}
			else
			{
				if(treeStructur!=null)
				{
					treeStructur.cleanUp();
				}
				return new AssetFieldViewStructure();
			}
		}
		if(structurName.equals("MenBestand4"))
		{
			if(treeStructur instanceof IPFieldViewStructure)
			{
				return treeStructur;
			}
			else
			{
				if(treeStructur!=null)
				{
					treeStructur.cleanUp();
				}
				return new IPFieldViewStructure();
			}
		}

		if(structurName.equals("MenBestand5"))
		{
			if(treeStructur instanceof SpecialFieldViewStructure)
			{
				return treeStructur;
			}
			else
			{
				if(treeStructur!=null)
				{
					treeStructur.cleanUp();
				}
				return new SpecialFieldViewStructure();
			}
		}
		return null;
	}

}
