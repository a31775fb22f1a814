/*
 * Index term whose type is the element type of its base's collection type.
 */
package fiber.core.impl.term;

import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.CollectionType;

public class IndexLookupImpl extends AbstractTerm implements IndexLookup {

    private final Term base;

    private final Term index;

    public IndexLookupImpl(Term base, Term index) {
        // Precondition: base.getType() must be a CollectionType, or this cast throws
        // ClassCastException; e.g. a list<double> base gives type double.
        super(((CollectionType) base.getType()).getElementType());
        this.base = base;
        this.index = index;
    }

    public Term getBase() {
        return base;
    }

    public Term getIndex() {
        return index;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitIndexLookup(this);
    }
}
