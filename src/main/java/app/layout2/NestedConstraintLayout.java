package app.layout2;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.g0_2;

abstract public class NestedConstraintLayout extends ConstraintLayout implements g0_2 {

	public static boolean debugEnabled = false;

	protected NestedConstraintLayout() {
		super( null, null );
	}


}
