/*
 * Checks the Java source text that RuntimeTermFormatter produces for terms over an Order entity
 * with an Integer quantity and a String list tags. Each expected string shows how a term becomes
 * code: a property read goes through entityUtility.internalGetProperty on inValueObject, primitive
 * values are wrapped in numbered boxing or unboxing marker comments, and collections are cast to
 * java.util.List. The formatter is built from a type helper, two null arguments and that entity.
 */
package fiber.runtime.gen;

import fiber.core.impl.entity.DataPropertyImpl;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.term.BinaryTermImpl;
import fiber.core.impl.term.CoercionImpl;
import fiber.core.impl.term.CollectionLiteralImpl;
import fiber.core.impl.term.IndexLookupImpl;
import fiber.core.impl.term.InvocationImpl;
import fiber.core.impl.term.IsMissingTermImpl;
import fiber.core.impl.term.LiteralImpl;
import fiber.core.impl.term.ReferenceImpl;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.base.DoubleTypeImpl;
import fiber.core.impl.type.base.IntegerTypeImpl;
import fiber.core.impl.type.base.LongTypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;
import fiber.gen.java.FullyQualifiedTypeHelper;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BaseRuntimeTermFormatterTest {

    private static final IntegerTypeImpl INTEGER = IntegerTypeImpl.getInstance();

    /**
     * Source of a plain read of quantity, reused inside several expectations.
     */
    private static final String QUANTITY = "entityUtility.internalGetProperty(inValueObject, \"quantity\")";

    private final DataPropertyImpl quantity = new DataPropertyImpl("quantity", INTEGER, false);

    private final DataPropertyImpl tags = new DataPropertyImpl("tags", new CollectionTypeImpl(StringTypeImpl.getInstance()), false);

    private final RuntimeTermFormatter formatter = new RuntimeTermFormatter(new FullyQualifiedTypeHelper(null), null, null,
            new EntityImpl("Order", false).addProperty(quantity).addProperty(tags));

    /**
     * Expected boxing of an int expression: marker comments surround the opening Integer.valueOf(
     * and the closing parenthesis.
     */
    private static String boxed(String value) {
        return "/*boxingstart1*/java.lang.Integer.valueOf(/*boxingend1*/" + value + "/*boxingstart2*/)/*boxingend2*/";
    }

    @Test
    public void indexLookupCastsItsBaseToList() {
        // The List cast appears twice around the tags read before get(0).
        assertEquals("((java.util.List) ((java.util.List) entityUtility.internalGetProperty(inValueObject, \"tags\"))).get(0)",
                new IndexLookupImpl(new ReferenceImpl(null, tags), new LiteralImpl(0, INTEGER)).accept(formatter));
    }

    @Test
    public void collectionLiteralsOfAPrimitiveTypeAreBoxedArrays() {
        // An empty literal becomes an empty Integer array, and each element of a non-empty one is
        // boxed.
        assertEquals("java.util.Arrays.asList(new java.lang.Integer[0])", new CollectionLiteralImpl(INTEGER).accept(formatter));
        assertEquals("java.util.Arrays.asList(new java.lang.Integer[]{ " + boxed("1") + ", " + boxed("2") + " })",
                new CollectionLiteralImpl(INTEGER, new LiteralImpl(1, INTEGER), new LiteralImpl(2, INTEGER)).accept(formatter));
    }

    @Test
    public void missingTestStripsTheUnboxingOfAReference() {
        // A reference of a primitive type is cast to Integer and unboxed with intValue between
        // markers.
        assertEquals("/*unboxingstart1*/((java.lang.Integer)/*unboxingend1*/" + QUANTITY + "/*unboxingstart2*/).intValue()/*unboxingend2*/",
                new ReferenceImpl(null, quantity).accept(formatter));
        // The missing test compares the raw read with null, leaving out the unboxing, because an
        // int can never be null.
        assertEquals("(" + QUANTITY + " == null)", new IsMissingTermImpl(new ReferenceImpl(null, quantity)).accept(formatter));
    }

    @Test
    public void numericCoercionCastsAReferenceAndBoxesALiteral() {
        // A reference is cast to Integer and converted with doubleValue, without boxing markers,
        // while a literal is boxed first and then converted with longValue.
        assertEquals("((((java.lang.Integer) " + QUANTITY + ")).doubleValue())",
                new CoercionImpl(new ReferenceImpl(null, quantity), DoubleTypeImpl.getInstance()).accept(formatter));
        assertEquals("((" + boxed("2") + ").longValue())", new CoercionImpl(new LiteralImpl(2, INTEGER), LongTypeImpl.getInstance()).accept(formatter));
    }

    @Test
    public void formatArgsBoxesPrimitiveArguments() {
        InvocationImpl invocation = new InvocationImpl(INTEGER, "pricing", "discount", new LiteralImpl(3, INTEGER), new ReferenceImpl(null, quantity),
                new BinaryTermImpl(INTEGER, new ReferenceImpl(null, quantity), "*", new LiteralImpl(2, INTEGER)));
        List<String> arguments = formatter.formatArgs(invocation);
        // A primitive literal argument is boxed.
        assertEquals(boxed("3"), arguments.get(0));
        // A reference argument is only cast to Integer, not unboxed.
        assertEquals("((java.lang.Integer) " + QUANTITY + ")", arguments.get(1));
        // The product is computed from the unboxed read, and its int result is boxed.
        assertEquals(boxed("(" + new ReferenceImpl(null, quantity).accept(formatter) + " * 2)"), arguments.get(2));
    }
}
