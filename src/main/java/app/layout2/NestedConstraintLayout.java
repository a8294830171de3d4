/*
 * Abstract ConstraintLayout declared as a nested scrolling parent, with a static debug flag; its
 * only constructor passes a null context and null attributes.
 */
package app.layout2;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent;

abstract public class NestedConstraintLayout extends ConstraintLayout implements NestedScrollingParent {

	public static boolean debugEnabled = false;

	protected NestedConstraintLayout() {
		super( null, null );
	}


}
