/*
 * Holds the single non-numeric type named "string", created once by the private constructor and
 * shared through getInstance.
 */
package fiber.core.impl.type.base;

import fiber.core.impl.type.AbstractType;

public class StringTypeImpl extends AbstractType {

    private static final StringTypeImpl INSTANCE = new StringTypeImpl();

    private StringTypeImpl() {
        super("string");
    }

    public static StringTypeImpl getInstance() {
        return INSTANCE;
    }
}
