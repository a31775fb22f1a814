/*
 * Singleton boolean type, the type that ConstraintImpl and IsMissingTermImpl always use; it is not
 * numeric.
 */
package fiber.core.impl.type.base;

import fiber.core.impl.type.AbstractType;

public class BooleanTypeImpl extends AbstractType {

    private static final BooleanTypeImpl INSTANCE = new BooleanTypeImpl();

    private BooleanTypeImpl() {
        super("boolean");
    }

    public static BooleanTypeImpl getInstance() {
        return INSTANCE;
    }
}
