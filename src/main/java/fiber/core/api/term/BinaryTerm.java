/*
 * A term combining left and right operand terms with an operator string.
 */
package fiber.core.api.term;

public interface BinaryTerm extends Term {

    String getOperator();

    Term getLeft();

    Term getRight();
}
