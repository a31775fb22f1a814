/*
 * Base type: stores a text expression and answers false to every kind flag, itself as leaf type,
 * and subtyping by equals.
 */
package fiber.core.impl.type;

import fiber.core.api.type.Type;

public abstract class AbstractType implements Type {

    private final String expression;

    protected AbstractType(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isCollectionType() {
        return false;
    }

    public boolean isEntity() {
        return false;
    }

    public boolean isNumericType() {
        return false;
    }

    public Type getLeafType() {
        return this;
    }

    public boolean isSubtypeOf(Type type) {
        // Without an equals override this is identity, so each singleton matches only itself.
        return equals(type);
    }
}
