/*
 * A literal list of element terms, read by size and zero-based index.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

public interface CollectionLiteral extends Term {

    int getSize();

    Term getElement(int index);
}
