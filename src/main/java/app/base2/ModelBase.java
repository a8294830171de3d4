/*
 * Abstract subclass of AbstractModel that adds no members of its own.
 */
package app.base2;

import core.AbstractModel;

public abstract class ModelBase extends AbstractModel {
}
