/*
 * Property reference term, optionally on a base term, whose type is the referenced property's
 * type.
 */
package fiber.core.impl.term;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.Reference;

public class ReferenceImpl extends AbstractTerm implements Reference {

    private final Term base;

    private final Property property;

    public ReferenceImpl(Term base, Property property) {
        // Reads the property at construction, so property must be non-null or this throws
        // NullPointerException.
        super(property.getType());
        this.base = base;
        this.property = property;
    }

    public Property getProperty() {
        return property;
    }

    public Term getBase() {
        return base;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitReference(this);
    }
}
