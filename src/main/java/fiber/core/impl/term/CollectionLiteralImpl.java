/*
 * List literal whose type is a new CollectionTypeImpl over the given element type; e.g. element
 * type double gives list<double>.
 */
package fiber.core.impl.term;

import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.type.Type;
import fiber.core.impl.type.CollectionTypeImpl;

public class CollectionLiteralImpl extends AbstractTerm implements CollectionLiteral {

    private final Term[] elements;

    public CollectionLiteralImpl(Type elementType, Term... elements) {
        super(new CollectionTypeImpl(elementType));
        // Keeps the varargs array itself; elements are not checked against the element type.
        this.elements = elements;
    }

    public int getSize() {
        return elements.length;
    }

    public Term getElement(int index) {
        return elements[index];
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitCollectionLiteral(this);
    }
}
