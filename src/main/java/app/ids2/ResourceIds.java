/*
 * Holds one shared integer constant, assigned once in a static initializer.
 */
package app.ids2;

abstract public class ResourceIds {
	
	public static final int themeStyle;

	static {
		themeStyle = 2131297338;
	}

}
