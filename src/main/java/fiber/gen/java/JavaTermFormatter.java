/*
 * Turns model terms into Java expression text by visiting each term and joining the text of its
 * parts. Types are named by the JavaTypeHelper, and subclasses can override single visits. Every
 * visit returns a String, which is why nested accept results are cast to String.
 */
package fiber.gen.java;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a term as a plain Java expression.
 */
public class JavaTermFormatter implements TermVisitor {

    /**
     * Protected so that subclasses can use the same type naming.
     */
    protected final JavaTypeHelper typeHelper;

    /**
     * Only the type helper is kept; the model and build context are taken but not stored.
     */
    public JavaTermFormatter(JavaTypeHelper typeHelper, Model model, BuildContext buildContext) {
        this.typeHelper = typeHelper;
    }

    /**
     * Both operands are written first; the operator string is copied as is.
     */
    public String visitBinaryTerm(BinaryTerm term) {
        String left = (String) term.getLeft().accept(this);
        String right = (String) term.getRight().accept(this);
        String operator = term.getOperator();
        boolean primitive = typeHelper.isJavaUnboxedType(term.getLeft().getType()) && typeHelper.isJavaUnboxedType(term.getRight().getType());
        // If either side is boxed, == and != become value comparisons. For example, left a and
        // right b with "!=" give "!java.util.Objects.equals(a, b)", while two primitives with "*"
        // give "(a * b)".
        if (!primitive && ("==".equals(operator) || "!=".equals(operator))) {
            return ("!=".equals(operator) ? "!" : "") + "java.util.Objects.equals(" + left + ", " + right + ")";
        }
        return "(" + left + " " + operator + " " + right + ")";
    }

    public String visitCoercion(Coercion coercion) {
        // format gives a primitive name where one exists, so a double coercion of quantity becomes
        // "((double) quantity)".
        return "((" + typeHelper.format(coercion.getType()) + ") " + coercion.getTerm().accept(this) + ")";
    }

    public String visitIndexLookup(IndexLookup term) {
        // The base expression must have a get method taking the index, as a java.util.List does.
        return term.getBase().accept(this) + ".get(" + term.getIndex().accept(this) + ")";
    }

    public String visitIsMissingTerm(IsMissingTerm isMissingTerm) {
        Reference reference = isMissingTerm.getReference();
        // Passes true, so the test is true when the reference's value is null.
        return formatIsMissingTest((String) reference.accept(this), reference.getType(), true);
    }

    public String visitCollectionLiteral(CollectionLiteral collectionLiteral) {
        List<String> elements = new ArrayList<>();
        for (int i = 0; i < collectionLiteral.getSize(); i++) {
            // Elements keep their index order and are joined inside one Arrays.asList call.
            elements.add((String) collectionLiteral.getElement(i).accept(this));
        }
        return "java.util.Arrays.asList(" + String.join(", ", elements) + ")";
    }

    public String visitLiteral(Literal literal) {
        Object value = literal.getValue();
        if (value instanceof String) {
            // Backslashes are escaped before quotes. Doing it the other way round would double the
            // backslash just added in front of each quote.
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        if (value instanceof Long) {
            // Long and Float values get L and F suffixes so the Java literal has the same type.
            // Other values, including null, go through String.valueOf.
            return value + "L";
        }
        return value instanceof Float ? value + "F" : String.valueOf(value);
    }

    public String visitReference(Reference reference) {
        String name = reference.getProperty().getName();
        // A reference without a base is a bare name. With a base, the name becomes a getter: base
        // customer and property creditLimit give "customer.getCreditLimit()".
        if (reference.getBase() == null) {
            return name;
        }
        return reference.getBase().accept(this) + ".get" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "()";
    }

    public String visitInvocation(Invocation invocation) {
        List<String> arguments = new ArrayList<>();
        for (Term argument : invocation.getArguments()) {
            arguments.add((String) argument.accept(this));
        }
        // With no service name, the call is written without a target.
        String target = invocation.getServiceName() == null ? "" : invocation.getServiceName() + ".";
        return target + invocation.getName() + "(" + String.join(", ", arguments) + ")";
    }

    // With missing, the test is true when the value is absent; otherwise when it is present
    public String formatIsMissingTest(String term, Type type, boolean missing) {
        // The type parameter is not used here; only the missing flag picks == or !=.
        return "(" + term + (missing ? " == null)" : " != null)");
    }

    public String addCast(String term, Type type) {
        // Casts to the boxed class name, so the value stays an object.
        return "((" + typeHelper.formatBoxed(type) + ") " + term + ")";
    }
}
