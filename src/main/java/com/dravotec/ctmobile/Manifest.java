package com.dravotec.ctmobile;

/**
 * Manifest class holding app level definitions, used for the
 * permission.C2D_MESSAGE name.
 */
public final class Manifest 
{

	/**
	 * Manifest.permission class, provides public static definitions for
	 * app level permissions.
	 */
	public static final class permission 
	{
		/**
		 * The name is the app package followed by ".permission.C2D_MESSAGE".
		 */
		public static final String C2D_MESSAGE = "com.dravotec.ctmobile.permission.C2D_MESSAGE";
	}
	
	
}
