/*
 * Abstract base screen whose only constructor passes null up to the AbstractScreen constructor.
 */
package app.base2;

import core.AbstractScreen;

public abstract class BaseScreen extends AbstractScreen {

    protected BaseScreen() {
        super(null);
    }
}
