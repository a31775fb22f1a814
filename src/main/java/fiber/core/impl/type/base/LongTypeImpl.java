/*
 * Holds the single numeric type named "long", created once by the private constructor and shared
 * through getInstance.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.LongType;
import fiber.core.impl.type.AbstractNumericType;

public class LongTypeImpl extends AbstractNumericType implements LongType {

    private static final LongTypeImpl INSTANCE = new LongTypeImpl();

    private LongTypeImpl() {
        super("long");
    }

    public static LongTypeImpl getInstance() {
        return INSTANCE;
    }
}
