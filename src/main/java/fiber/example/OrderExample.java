/*
 * Builds a two-entity model in code, passes it to EntityUtilityFactory with a BuildContext that
 * prints to standard error, and uses the "Order" utility to check two orders. The orders are plain
 * maps keyed by property name. Each order gets a formatted date, a derived total, gift-wrap
 * availability and validation.
 */
package fiber.example;

import fiber.core.api.BuildContext;
import fiber.core.impl.ModelImpl;
import fiber.core.impl.entity.ConstraintImpl;
import fiber.core.impl.entity.DataPropertyImpl;
import fiber.core.impl.entity.DerivedPropertyImpl;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.entity.IdPropertyImpl;
import fiber.core.impl.style.MaskImpl;
import fiber.core.impl.style.MessageAspectImpl;
import fiber.core.impl.style.StyleImpl;
import fiber.core.impl.term.BinaryTermImpl;
import fiber.core.impl.term.CoercionImpl;
import fiber.core.impl.term.CollectionLiteralImpl;
import fiber.core.impl.term.LiteralImpl;
import fiber.core.impl.term.ReferenceImpl;
import fiber.core.impl.type.base.BooleanTypeImpl;
import fiber.core.impl.type.base.DateTypeImpl;
import fiber.core.impl.type.base.DoubleTypeImpl;
import fiber.core.impl.type.base.IntegerTypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;
import fiber.runtime.entity.EntityUtility;
import fiber.runtime.entity.EntityUtilityFactory;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a model of customers and their orders, creates its utilities and runs them on two orders held in maps.
 */
public final class OrderExample {

    private OrderExample() {
    }

    public static void main(String[] args) {
        // Types are shared singletons, so one instance serves every property that uses it.
        StringTypeImpl text = StringTypeImpl.getInstance();
        DoubleTypeImpl decimal = DoubleTypeImpl.getInstance();

        EntityImpl customer = new EntityImpl("Customer", false);
        DataPropertyImpl creditLimit = new DataPropertyImpl("creditLimit", decimal, false);
        // addProperty returns the entity, which lets the calls be chained.
        customer.addProperty(new IdPropertyImpl("id", text, false)).addProperty(creditLimit);

        EntityImpl order = new EntityImpl("Order", false);
        // The property's type is the Customer entity itself, which makes it an association that
        // references can follow.
        DataPropertyImpl customerOfOrder = new DataPropertyImpl("customer", customer, false);
        DataPropertyImpl quantity = new DataPropertyImpl("quantity", IntegerTypeImpl.getInstance(), false);
        DataPropertyImpl price = new DataPropertyImpl("price", decimal, false);
        DataPropertyImpl orderDate = new DataPropertyImpl("orderDate", DateTypeImpl.getInstance(), false);
        // The mask's picture is a string literal term, registered under the "display-mask" type
        // that formatWithDisplayMask looks up.
        orderDate.setStyle(new StyleImpl().addMask("display-mask", new MaskImpl(new LiteralImpl("DD/MM/YYYY", text), MaskImpl.MaskDataType.DATE)));
        // The integer quantity is coerced to double for the product
        DerivedPropertyImpl total = new DerivedPropertyImpl("total", decimal, new BinaryTermImpl(decimal,
                new ReferenceImpl(null, price), "*", new CoercionImpl(new ReferenceImpl(null, quantity), decimal)));
        // A reference based on another reference walks order.customer.creditLimit, reaching
        // through the associated customer.
        ReferenceImpl limit = new ReferenceImpl(new ReferenceImpl(null, customerOfOrder), creditLimit);
        // The constraint's term is a boolean comparison of the derived total with the customer's
        // limit.
        ConstraintImpl withinCredit = new ConstraintImpl("withinCredit",
                new BinaryTermImpl(BooleanTypeImpl.getInstance(), new ReferenceImpl(null, total), "<=", limit));
        // The message aspect is named "error" and has bundle and key literals. Its tokens are a
        // collection of total and limit, and it has no text (null).
        withinCredit.setStyle(new StyleImpl().addMessageAspect("error", new MessageAspectImpl(new LiteralImpl("fiber.example.Messages", text),
                new LiteralImpl("order.overLimit", text), new CollectionLiteralImpl(decimal, new ReferenceImpl(null, total), limit), null)));
        // Gift wrapping is offered for orders over 100
        DataPropertyImpl giftWrap = new DataPropertyImpl("giftWrap", BooleanTypeImpl.getInstance(), true);
        // The guard makes giftWrap available only while total is above 100.0. For example, 4 ×
        // 12.5 = 50.0 gives false and 30 × 40.0 = 1200.0 gives true.
        giftWrap.setGuard(new BinaryTermImpl(BooleanTypeImpl.getInstance(), new ReferenceImpl(null, total), ">", new LiteralImpl(100.0, decimal)));
        // Derived properties and constraints are added with addProperty, just like data
        // properties.
        order.addProperty(customerOfOrder).addProperty(quantity).addProperty(price).addProperty(orderDate).addProperty(giftWrap)
                .addProperty(total).addProperty(withinCredit);

        // Generation and compilation of the evaluators happen inside this call, and problems are
        // reported through the BuildContext below.
        Map<String, EntityUtility> utilities = EntityUtilityFactory.createEntityUtilities(new ModelImpl().addEntity(customer).addEntity(order),
                new BuildContext() {
                    public void error(String message) {
                        System.err.println("error: " + message);
                    }

                    public void warn(String message) {
                        System.err.println("warning: " + message);
                    }

                    public void info(String message) {
                        System.err.println("info: " + message);
                    }
                });
        // Utilities are keyed by entity name.
        EntityUtility orders = utilities.get("Order");

        // The customer value object is also a map, with its id and its creditLimit as a double.
        Map<String, Object> alice = new HashMap<>(Map.of("id", "alice", "creditLimit", 1000.0));
        // The first order totals 50.0, within the 1000.0 limit. The second totals 1200.0, which
        // breaks total <= limit. Immutable Map.of results are copied into HashMaps so the utility
        // can write to them.
        List<Map<String, Object>> values = List.of(
                new HashMap<>(Map.of("customer", alice, "quantity", 4, "price", 12.5, "orderDate", new GregorianCalendar(2026, 11, 24).getTime())),
                new HashMap<>(Map.of("customer", alice, "quantity", 30, "price", 40.0, "orderDate", new GregorianCalendar(2027, 0, 31).getTime())));
        for (Map<String, Object> value : values) {
            List<String> failures = new ArrayList<>();
            // The third argument, true, asks for deep traversal, and failed constraint names are
            // added to failures.
            boolean valid = orders.validate(value, failures, true);
            System.out.println("Order of " + orders.formatWithDisplayMask("orderDate", value) + ": total " + orders.getPropertyValue("total", value)
                    + ", gift wrap offered: " + orders.isPropertyAvailable("giftWrap", value) + ", valid: " + valid + (valid ? "" : " - " + failures));
        }
    }
}
