/*
 * A term selecting an element of a base term by an index term.
 */
package fiber.core.api.term;

public interface IndexLookup extends Term {

    Term getBase();

    Term getIndex();
}
