/*
 * List type over an element type; its expression is list<...> around the element's expression.
 */
package fiber.core.impl.type;

import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;

public class CollectionTypeImpl extends AbstractType implements CollectionType {

    private final Type elementType;

    public CollectionTypeImpl(Type elementType) {
        super("list<" + elementType.getExpression() + ">");
        this.elementType = elementType;
    }

    public Type getElementType() {
        return elementType;
    }

    @Override
    public boolean isCollectionType() {
        return true;
    }

    @Override
    public Type getLeafType() {
        // Recurses through nesting: list<list<double>> has leaf type double, while isEntity stays
        // false even for a list of entities.
        return elementType.getLeafType();
    }
}
