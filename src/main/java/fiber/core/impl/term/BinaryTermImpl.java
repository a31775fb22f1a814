/*
 * Binary term whose type, operands and operator are all given by the caller; the constructor
 * neither checks the operator nor derives the type from the operands.
 */
package fiber.core.impl.term;

import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.Type;

public class BinaryTermImpl extends AbstractTerm implements BinaryTerm {

    private final String operator;

    private final Term left;

    private final Term right;

    /**
     * Argument order mirrors the written form: left, operator, right.
     */
    public BinaryTermImpl(Type type, Term left, String operator, Term right) {
        super(type);
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public Term getLeft() {
        return left;
    }

    public Term getRight() {
        return right;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitBinaryTerm(this);
    }
}
