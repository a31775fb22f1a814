/*
 * A derived property whose type is always the shared boolean type, so only its name and expression
 * vary.
 */
package fiber.core.impl.entity;

import fiber.core.api.entity.Constraint;
import fiber.core.api.term.Term;
import fiber.core.impl.type.base.BooleanTypeImpl;

public class ConstraintImpl extends DerivedPropertyImpl implements Constraint {

    public ConstraintImpl(String name, Term expression) {
        super(name, BooleanTypeImpl.getInstance(), expression);
    }
}
