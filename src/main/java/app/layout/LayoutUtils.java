/*
 * Static helpers for the constraint solver. One pins the edges of a MATCH_PARENT child to fixed
 * positions inside its parent. The other tests bit masks. The pinning helper writes equalities
 * straight into the LinearSystem and marks each axis it fixes on the widget.
 */
package app.layout;

import androidx.constraintlayout.solver.LinearSystem;
import androidx.constraintlayout.solver.SolverVariable;
import androidx.constraintlayout.solver.widgets.ConstraintAnchor;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;

/**
 * Layout helpers for solver widgets (constraint layout solver).
 */
public abstract class LayoutUtils {
    static boolean[] flags = new boolean[3];

    static void applyMatchParentSize(ConstraintWidgetContainer parentWidget, LinearSystem linearSystem, ConstraintWidget widget) {
        // Both resolutions start at -1, and only an axis pinned below is set to 2.
        widget.mHorizontalResolution = -1;
        widget.mVerticalResolution = -1;
        // An axis is pinned only when the parent's size on that axis is not WRAP_CONTENT and the
        // child asks for MATCH_PARENT.
        if (parentWidget.getHorizontalDimensionBehaviour() != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int i = widget.getAnchor(ConstraintAnchor.Type.LEFT).getMargin();
            // With parent width 400, left margin 16 and right margin 24, the left edge is fixed at
            // 16 and the right edge at 376.
            int width = parentWidget.getWidth() - widget.getAnchor(ConstraintAnchor.Type.RIGHT).getMargin();
            // createObjectVariable also stores the variable on its anchor.
            SolverVariable left = linearSystem.createObjectVariable(widget.getAnchor(ConstraintAnchor.Type.LEFT));
            SolverVariable right = linearSystem.createObjectVariable(widget.getAnchor(ConstraintAnchor.Type.RIGHT));
            linearSystem.addEquality(left, i);
            linearSystem.addEquality(right, width);
            widget.mHorizontalResolution = 2;
            widget.setHorizontalDimension(i, width);
        }
        if (parentWidget.getVerticalDimensionBehaviour() != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int j = widget.getAnchor(ConstraintAnchor.Type.TOP).getMargin();
            int height = parentWidget.getHeight() - widget.getAnchor(ConstraintAnchor.Type.BOTTOM).getMargin();
            SolverVariable top = linearSystem.createObjectVariable(widget.getAnchor(ConstraintAnchor.Type.TOP));
            SolverVariable bottom = linearSystem.createObjectVariable(widget.getAnchor(ConstraintAnchor.Type.BOTTOM));
            linearSystem.addEquality(top, j);
            linearSystem.addEquality(bottom, height);
            // A baseline equality, top plus baseline distance, is added when the distance is
            // positive or the visibility value is 8.
            if (widget.getBaselineDistance() > 0 || widget.getVisibility() == 8) {
                SolverVariable baseline = linearSystem.createObjectVariable(widget.getAnchor(ConstraintAnchor.Type.BASELINE));
                linearSystem.addEquality(baseline, widget.getBaselineDistance() + j);
            }
            widget.mVerticalResolution = 2;
            widget.setVerticalDimension(j, height);
        }
    }

    /**
     * True only when every bit of i2 is set in i. With i = 0b0110, i2 = 0b0010 gives true and i2 =
     * 0b0011 gives false. An i2 of 0 is always true.
     */
    public static final boolean hasFlag(int i, int i2) {
        return (i & i2) == i2;
    }
}
