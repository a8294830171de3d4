package app.layout;

import solver.LinearSystem;

public abstract class LayoutUtils {
    static boolean[] flags = new boolean[3];

    /**
     * For each axis where the parent does not wrap its content and the child is MATCH_PARENT, both
     * edges are pinned with fixed equalities instead of being left to the solver. Resolution
     * starts at -1 and becomes 2 only on an axis pinned here.
     */
    static void applyMatchParentSize(ParentWidget parentWidget, LinearSystem linearSystem, Widget widget) {
        widget.horizontalResolution = -1;
        widget.verticalResolution = -1;
        if (parentWidget.dimensionBehaviours[0] != Widget.DimensionBehaviour.WRAP_CONTENT && widget.dimensionBehaviours[0] == Widget.DimensionBehaviour.MATCH_PARENT) {
            int i = widget.leftAnchor.margin;
            // The right edge is measured from the parent's left side: width 300 with a right
            // margin of 16 puts it at 284.
            int width = parentWidget.getWidth() - widget.rightAnchor.margin;
            widget.leftAnchor.solverVariable = linearSystem.createObjectVariable(widget.leftAnchor);
            widget.rightAnchor.solverVariable = linearSystem.createObjectVariable(widget.rightAnchor);
            linearSystem.addEquality(widget.leftAnchor.solverVariable, i);
            linearSystem.addEquality(widget.rightAnchor.solverVariable, width);
            widget.horizontalResolution = 2;
            widget.setHorizontalDimension(i, width);
        }
        if (parentWidget.dimensionBehaviours[1] != Widget.DimensionBehaviour.WRAP_CONTENT && widget.dimensionBehaviours[1] == Widget.DimensionBehaviour.MATCH_PARENT) {
            int j = widget.topAnchor.margin;
            int height = parentWidget.getHeight() - widget.bottomAnchor.margin;
            widget.topAnchor.solverVariable = linearSystem.createObjectVariable(widget.topAnchor);
            widget.bottomAnchor.solverVariable = linearSystem.createObjectVariable(widget.bottomAnchor);
            linearSystem.addEquality(widget.topAnchor.solverVariable, j);
            linearSystem.addEquality(widget.bottomAnchor.solverVariable, height);
            // The baseline gets its own variable only when a baseline distance exists or
            // visibility is 8. It sits that distance below the top edge.
            if (widget.baselineDistance > 0 || widget.getVisibility() == 8) {
                widget.baselineAnchor.solverVariable = linearSystem.createObjectVariable(widget.baselineAnchor);
                linearSystem.addEquality(widget.baselineAnchor.solverVariable, widget.baselineDistance + j);
            }
            widget.verticalResolution = 2;
            widget.setVerticalDimension(j, height);
        }
    }

    /**
     * True only when every bit of i2 is also set in i, so an i2 of 0 is always true.
     */
    public static final boolean hasFlag(int i, int i2) {
        return (i & i2) == i2;
    }
}
