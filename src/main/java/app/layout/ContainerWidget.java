/*
 * Keeps a list of child solver widgets and keeps their parent links in step with it. Adding a
 * child detaches it from any earlier container. Solver results are copied to the container first
 * and then to each child in list order. Subclasses supply the child layout.
 */
package app.layout;

import java.util.ArrayList;

import androidx.constraintlayout.solver.LinearSystem;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;

/**
 * A solver widget that holds child widgets, on top of the constraint layout solver's
 * ConstraintWidget.
 */
public abstract class ContainerWidget extends ConstraintWidget {
    public ArrayList children = new ArrayList();

    public void addChild(ConstraintWidget widget) {
        this.children.add(widget);
        // A previous parent must be a ContainerWidget or the cast throws. Its removeChild also
        // resets the widget before the new parent is set.
        if (widget.getParent() != null) {
            ((ContainerWidget) widget.getParent()).removeChild(widget);
        }
        widget.setParent(this);
    }

    public abstract void layoutChildren();

    public ArrayList getChildren() {
        return this.children;
    }

    public void removeChild(ConstraintWidget widget) {
        this.children.remove(widget);
        widget.reset();
    }

    public void removeAllChildren() {
        this.children.clear();
    }

    @Override
    public void reset() {
        // Only the list is cleared here; the children themselves are not reset.
        this.children.clear();
        super.reset();
    }

    @Override
    public void updateFromSolver(LinearSystem pass) {
        super.updateFromSolver(pass);
        int size = this.children.size();
        for (int i = 0; i < size; i++) {
            ((ConstraintWidget) this.children.get(i)).updateFromSolver(pass);
        }
    }
}
