/*
 * Double-dispatch callback over every term kind: each term's accept calls the one visit method
 * matching its kind and returns that method's result. Visitors such as the reference finder in
 * EntityImpl return a Boolean boxed as Object.
 */
package fiber.core.api.term;

import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.ref.Reference;

public interface TermVisitor {

    Object visitBinaryTerm(BinaryTerm term);

    Object visitCoercion(Coercion coercion);

    Object visitIndexLookup(IndexLookup term);

    Object visitIsMissingTerm(IsMissingTerm isMissingTerm);

    Object visitCollectionLiteral(CollectionLiteral collectionLiteral);

    Object visitLiteral(Literal literal);

    Object visitReference(Reference reference);

    Object visitInvocation(Invocation invocation);
}
