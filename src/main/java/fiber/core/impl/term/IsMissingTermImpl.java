/*
 * Missing-value test on a reference; its type is always the shared boolean type.
 */
package fiber.core.impl.term;

import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.Reference;
import fiber.core.impl.type.base.BooleanTypeImpl;

public class IsMissingTermImpl extends AbstractTerm implements IsMissingTerm {

    private final Reference reference;

    public IsMissingTermImpl(Reference reference) {
        super(BooleanTypeImpl.getInstance());
        // RefersTo in EntityImpl treats this term as referring to whatever the reference refers
        // to.
        this.reference = reference;
    }

    public Reference getReference() {
        return reference;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitIsMissingTerm(this);
    }
}
