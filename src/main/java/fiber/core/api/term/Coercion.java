/*
 * A term converting an inner term to the coercion's own type.
 */
package fiber.core.api.term;

public interface Coercion extends Term {

    Term getTerm();
}
