/*
 * Generates Java source text for terms, overriding the parent formatter for list indexing,
 * collection literals, missing-value tests, invocation arguments and numeric coercions. Boxing and
 * unboxing wrappers are written with marker comments around each half, so a caller can later strip
 * a sub-term's unboxing with a regular expression. visitIsMissingTerm, formatArgs and
 * visitCoercion each visit a child term, strip those unboxing markers, then choose between a cast
 * and a fresh boxing call.
 */
package fiber.runtime.gen;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.impl.type.AbstractNumericType;
import fiber.gen.java.JavaTermFormatter;
import fiber.gen.java.JavaTypeHelper;

import java.util.ArrayList;
import java.util.List;

public class BaseRuntimeTermFormatter extends JavaTermFormatter {

    public BaseRuntimeTermFormatter(JavaTypeHelper typeHelper, Model model, BuildContext buildContext) {
        super(typeHelper, model, buildContext);
    }

    @Override
    public String visitIndexLookup(IndexLookup term) {
        // The base is cast to raw java.util.List, so the result is an untyped Object; for base
        // "xs" and index "1" this yields "((java.util.List) xs).get(1)".
        return "((java.util.List) " + term.getBase().accept(this) + ").get(" + term.getIndex().accept(this) + ")";
    }

    @Override
    public String visitCollectionLiteral(CollectionLiteral collectionLiteral) {
        int len = collectionLiteral.getSize();
        // The array uses the boxed leaf type, so Arrays.asList returns a list of the elements
        // rather than a one-element list holding a primitive array.
        StringBuffer sb = new StringBuffer("new " + typeHelper.formatBoxed(collectionLiteral.getType().getLeafType()) + "[");
        // An empty literal needs an explicit size, since "new T[]" with no initializer is not
        // valid Java; non-empty literals use brace initializers instead.
        if (len == 0) {
            sb.append("0]");
        } else {
            sb.append("]{ ");
        }

        for (int i = 0; i < len; i++) {
            String literalElement = (String) collectionLiteral.getElement(i).accept(this);
            // Each element is wrapped in valueOf when the leaf type is a primitive, matching the
            // boxed array type.
            sb.append(formatUnboxedToBoxed(literalElement, collectionLiteral.getType().getLeafType()));
            if (i < len - 1) {
                sb.append(", ");
            }
        }

        if (len != 0) {
            sb.append(" }");
        }

        // The value returned by addImport is used as the qualifier in front of asList.
        return typeHelper.addImport("java.util.Arrays", false) + ".asList(" + sb.toString() + ')';
    }

    public String formatBoxedToUnboxed(String reference, Type type) {
        if (typeHelper.isJavaUnboxedType(type)) {
            String boxedTypeName = typeHelper.formatBoxed(type);
            StringBuffer unboxing = new StringBuffer(64);
            // The cast prefix and the xValue() suffix are marked separately so
            // removePreviousUnboxing can delete both halves and leave just the reference between
            // them.
            unboxing
                    .append("/*unboxingstart1*/((").append(boxedTypeName).append(")/*unboxingend1*/")
                    .append(reference)
                    .append("/*unboxingstart2*/).").append(typeHelper.format(type)).append("Value()/*unboxingend2*/");
            return unboxing.toString();
        } else {
            return reference;
        }
    }

    public String formatUnboxedToBoxed(String reference, Type type) {
        if (typeHelper.isJavaUnboxedType(type)) {
            StringBuffer boxing = new StringBuffer(64);
            String resultTypeName = typeHelper.formatBoxed(type);
            // Boxing markers are never stripped by removePreviousUnboxing, which only matches the
            // unboxing markers.
            boxing.append("/*boxingstart1*/")
                    .append(resultTypeName).append(".valueOf(/*boxingend1*/")
                    .append(reference)
                    .append("/*boxingstart2*/)/*boxingend2*/");
            return boxing.toString();
        } else {
            return reference;
        }
    }

    @Override
    public String visitIsMissingTerm(IsMissingTerm isMissingTerm) {
        String missingTermString = (String) isMissingTerm.getReference().accept(this);
        // The reference may come back wrapped in an unboxing cast; stripping it applies the
        // missing test to the reference expression itself.
        missingTermString = removePreviousUnboxing(missingTermString);
        Type type = isMissingTerm.getReference().getType();
        return formatIsMissingTest(missingTermString, type, true);
    }

    private String removePreviousUnboxing(String termString) {
        // Each "." matches the asterisk of a comment delimiter, and the greedy ".*" spans from the
        // first start marker to the last matching end marker in the string.
        termString = termString.replaceAll("/.unboxingstart1./.*/.unboxingend1./", "");
        termString = termString.replaceAll("/.unboxingstart2./.*/.unboxingend2./", "");
        return termString;
    }

    protected List<String> formatArgs(Invocation invocation) {
        List<String> result = new ArrayList<>();
        for (Term argument : invocation.getArguments()) {
            String arg = (String) argument.accept(this);
            if (typeHelper.isJavaUnboxedType(argument.getType())) {
                String unboxingRemoved = removePreviousUnboxing(arg);
                // Strings are equal only when no unboxing marker was found in the argument text.
                if (arg.equals(unboxingRemoved)) {
                    // Argument is not unboxed in subterm. Just needs to be boxed.
                    arg = formatUnboxedToBoxed(arg, argument.getType());
                } else {
                    // Argument has been unboxed in sub-term. Binary terms are boxed as a whole,
                    // anything else gets its unboxing removed and a cast instead.
                    if (argument instanceof BinaryTerm) {
                       arg = formatUnboxedToBoxed(arg, argument.getType());
                    } else {
                       arg = addCast(unboxingRemoved, argument.getType());
                    }
                }
            }
            // Results keep the order of invocation.getArguments().
            result.add(arg);
        }
        return result;
    }

    @Override
    public String visitCoercion(Coercion coercion) {
        Type targetType = coercion.getType();
        Term sourceTerm = coercion.getTerm();
        Type sourceType = sourceTerm.getType();
        // first, check if both types are numeric types
        if (!(targetType instanceof AbstractNumericType) || !(sourceType instanceof AbstractNumericType)) {
            // Coercions where either side is non-numeric are left to the parent formatter.
            return super.visitCoercion(coercion);
        }

        // second, get the term string
        String termString = (String) sourceTerm.accept(this);
        String boxedTerm;

        // now remove previous unboxing
        String boxedString = removePreviousUnboxing(termString);
        if (sourceTerm instanceof Invocation || sourceTerm instanceof Reference) {
            // function applications and references get a cast instead of boxing
            boxedTerm = addCast(boxedString, sourceType);
        } else {
            // Other terms, such as binary expressions, keep their unstripped text and are boxed as
            // a whole.
            boxedTerm = formatUnboxedToBoxed(termString, sourceType);
        }

        // The boxed source is turned into the target primitive via the matching Number method; for
        // a Reference "x", the result is "((" + addCast("x", sourceType) + ").doubleValue())".
        if (targetType instanceof DoubleType) {
            return "((" + boxedTerm + ").doubleValue())";
        } else if (targetType instanceof FloatType) {
            return "((" + boxedTerm + ").floatValue())";
        } else if (targetType instanceof LongType) {
            return "((" + boxedTerm + ").longValue())";
        } else if (targetType instanceof IntegerType) {
            return "((" + boxedTerm + ").intValue())";
        } else {
            // Numeric targets other than the four handled here fall back to the parent formatter.
            return super.visitCoercion(coercion);
        }
    }
}
