/*
 * Singleton numeric double type with expression "double"; its private constructor leaves
 * getInstance as the only way to reach it.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.DoubleType;
import fiber.core.impl.type.AbstractNumericType;

public class DoubleTypeImpl extends AbstractNumericType implements DoubleType {

    private static final DoubleTypeImpl INSTANCE = new DoubleTypeImpl();

    private DoubleTypeImpl() {
        super("double");
    }

    public static DoubleTypeImpl getInstance() {
        return INSTANCE;
    }
}
