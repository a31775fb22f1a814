/*
 * Exercises the entity utilities that EntityUtilityFactory builds from a small model of Address,
 * Customer, Order and Quote entities: derived values, guards, constraints, structural checks,
 * display and edit masks, value retrieval, services and methods. model() builds the model once
 * into a static field, and createUtilities builds the shared Customer and Order utilities once
 * before any test runs. Tests that install a retriever, install a service or method
 * implementation, or destroy a utility build their own utilities, so the shared ones stay
 * unconfigured. Value objects are mutable HashMaps built fresh by customer() and order(), because
 * the utilities write derived values back into them.
 */
package fiber.runtime.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.ModelImpl;
import fiber.core.impl.entity.ConstraintImpl;
import fiber.core.impl.entity.DataPropertyImpl;
import fiber.core.impl.entity.DerivedPropertyImpl;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.entity.IdPropertyImpl;
import fiber.core.impl.entity.MethodImpl;
import fiber.core.impl.service.FunctionImpl;
import fiber.core.impl.service.ServiceImpl;
import fiber.core.impl.style.MaskImpl;
import fiber.core.impl.style.MessageAspectImpl;
import fiber.core.impl.style.StyleImpl;
import fiber.core.impl.style.ValidationImpl;
import fiber.core.impl.term.BinaryTermImpl;
import fiber.core.impl.term.CoercionImpl;
import fiber.core.impl.term.CollectionLiteralImpl;
import fiber.core.impl.term.IndexLookupImpl;
import fiber.core.impl.term.InvocationImpl;
import fiber.core.impl.term.IsMissingTermImpl;
import fiber.core.impl.term.LiteralImpl;
import fiber.core.impl.term.ReferenceImpl;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.base.BooleanTypeImpl;
import fiber.core.impl.type.base.DateTypeImpl;
import fiber.core.impl.type.base.DoubleTypeImpl;
import fiber.core.impl.type.base.IntegerTypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;
import fiber.runtime.property.PropertyUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EntityUtilityFactoryTest {

    /**
     * Type singletons shared by every property and term of the model.
     */
    private static final Type TEXT = StringTypeImpl.getInstance();

    private static final Type DECIMAL = DoubleTypeImpl.getInstance();

    private static final Type INTEGER = IntegerTypeImpl.getInstance();

    private static final Type BOOLEAN = BooleanTypeImpl.getInstance();

    /**
     * Expected error text of withinCredit for order(100): a total of 12.5 × 100 = 1250 against the
     * customer's 1000 limit, grouped as in the US locale set in createUtilities.
     */
    private static final String CREDIT_MESSAGE = "The order total 1,250 exceeds the credit limit 1,000";

    /**
     * Built during class initialization, so it already exists when createUtilities runs.
     */
    private static final Model MODEL = model();

    /**
     * Shared across tests; assigned once in createUtilities and never reconfigured.
     */
    private static EntityUtility customers;

    private static EntityUtility orders;

    // Records what the utilities report
    private static final class Log implements BuildContext {

        /**
         * Collects error messages so a test can compare them with the message of the thrown
         * exception.
         */
        final List<String> errors = new ArrayList<>();

        final List<String> warnings = new ArrayList<>();

        public void error(String message) {
            errors.add(message);
        }

        public void warn(String message) {
            warnings.add(message);
        }

        /**
         * Info messages are dropped; no test reads them.
         */
        public void info(String message) {
        }
    }

    /**
     * Bean used as a non-Map Quote value object; amount starts at 40 to match the map-based quote,
     * and doubled receives the derived value through its setter.
     */
    public static class QuoteBean {

        private Integer amount = 40;

        private Integer doubled;

        public Integer getAmount() {
            return amount;
        }

        public void setAmount(Integer amount) {
            this.amount = amount;
        }

        public Integer getDoubled() {
            return doubled;
        }

        public void setDoubled(Integer doubled) {
            this.doubled = doubled;
        }

        /**
         * The methods test expects 80 for the bean, which is this method's answer for 40, not the
         * 120 from the installed EntityMethods.
         */
        public Integer twice(Integer value) {
            return value * 2;
        }
    }

    /**
     * A reference with no base term reads a property of the object being evaluated.
     */
    private static Term ref(Property property) {
        return new ReferenceImpl(null, property);
    }

    private static Term literal(Object value, Type type) {
        return new LiteralImpl(value, type);
    }

    private static Term binary(Type type, Term left, String operator, Term right) {
        return new BinaryTermImpl(type, left, operator, right);
    }

    /**
     * Order and Quote terms refer to Customer properties and to the pricing service, so all
     * entities and the service are added to one ModelImpl at the end.
     */
    private static Model model() {
        EntityImpl address = new EntityImpl("Address", false).addProperty(new DataPropertyImpl("street", TEXT, false));
        // Customer is built with true as the second argument and Order with false; the tests show
        // gaps in a Customer being filled through a ValueObjectRetriever while an Order with a gap
        // is refused.
        EntityImpl customer = new EntityImpl("Customer", true);
        DataPropertyImpl creditLimit = new DataPropertyImpl("creditLimit", DECIMAL, false);
        // rating is built with true as its third argument and customer() omits it, so unrated
        // evaluates to true and the structural checks accept its absence.
        DataPropertyImpl rating = new DataPropertyImpl("rating", INTEGER, true);
        // name is limited to 10 characters, which the structural test breaks with a 12-character
        // value; doubleLimit is creditLimit × 2, so 2000.0 for the 1000.0 of customer().
        customer.addProperty(new IdPropertyImpl("id", TEXT, false)).addProperty(new DataPropertyImpl("name", TEXT, false).setLength(10))
                .addProperty(creditLimit).addProperty(rating).addProperty(new DataPropertyImpl("address", address, false).setAggregation())
                .addProperty(new DataPropertyImpl("formerAddresses", new CollectionTypeImpl(address), true).setAggregation())
                .addProperty(new DerivedPropertyImpl("doubleLimit", DECIMAL, binary(DECIMAL, ref(creditLimit), "*", literal(2.0, DECIMAL))))
                .addProperty(new DerivedPropertyImpl("unrated", BOOLEAN, new IsMissingTermImpl(new ReferenceImpl(null, rating))));

        EntityImpl order = new EntityImpl("Order", false);
        DataPropertyImpl customerOfOrder = new DataPropertyImpl("customer", customer, false);
        DataPropertyImpl quantity = new DataPropertyImpl("quantity", INTEGER, false);
        DataPropertyImpl price = new DataPropertyImpl("price", DECIMAL, false);
        DataPropertyImpl tags = new DataPropertyImpl("tags", new CollectionTypeImpl(TEXT), false);
        // total is kept as a reference to its derived property, so one term feeds the constraint,
        // giftNote's guard and the message arguments; the coercion turns the Integer quantity into
        // a decimal, so 12.5 × 4 gives 50.0.
        Term total = ref(new DerivedPropertyImpl("total", DECIMAL, binary(DECIMAL, ref(price), "*", new CoercionImpl(ref(quantity), DECIMAL))));
        // Path term for the creditLimit of the order's customer, 1000.0 for customer().
        Term limit = new ReferenceImpl(ref(customerOfOrder), creditLimit);
        Term decimalMask = literal("z,zz9.99", TEXT);
        Term phoneMask = literal("(999) 999-9999", TEXT);
        // One date mask is shared by the display and edit masks of orderDate and by the edit mask
        // of dueDate.
        MaskImpl dateMask = new MaskImpl(literal("DD/MM/YYYY", TEXT), MaskImpl.MaskDataType.DATE);
        // quantity must stay below 1000, failing with "Too many", and carries a hint aspect that
        // getMessageAspect returns.
        quantity.setStyle(new StyleImpl()
                .addValidation(new ValidationImpl(binary(BOOLEAN, ref(quantity), "<", literal(1000, INTEGER)), null, null, null, literal("Too many", TEXT)))
                .addMessageAspect("hint", new MessageAspectImpl(null, null, null, literal("From 1 to 999", TEXT))));
        // The same decimal mask formats 1234.5 as 1,234.50 for display and reads 1,234.50 back for
        // editing.
        price.setStyle(new StyleImpl().addMask("display-mask", new MaskImpl(decimalMask, null)).addMask("edit-mask", new MaskImpl(decimalMask, null)));
        ConstraintImpl withinCredit = new ConstraintImpl("withinCredit", binary(BOOLEAN, total, "<=", limit));
        // A credit limit of 0 means no limit
        withinCredit.setGuard(binary(BOOLEAN, limit, ">", literal(0.0, DECIMAL)));
        // The error aspect names a bundle and a key, with total and limit as arguments; the tests
        // expect CREDIT_MESSAGE from it.
        withinCredit.setStyle(new StyleImpl().addMessageAspect("error", new MessageAspectImpl(literal("fiber.example.Messages", TEXT),
                literal("order.overLimit", TEXT), new CollectionLiteralImpl(DECIMAL, total, limit), null)));
        // number is built with true as its third argument, so validateBeforeCreate accepts an
        // order without it while validate refuses it. giftNote's guard total > 100 is false at
        // quantity 4 (total 50) and true at 10 (total 125).
        order.addProperty(new IdPropertyImpl("number", INTEGER, true)).addProperty(customerOfOrder).addProperty(quantity).addProperty(price)
                .addProperty(new DataPropertyImpl("orderDate", DateTypeImpl.getInstance(), false)
                        .setStyle(new StyleImpl().addMask("display-mask", dateMask).addMask("edit-mask", dateMask)))
                .addProperty(new DataPropertyImpl("dueDate", DateTypeImpl.getInstance(), true).setStyle(new StyleImpl().addMask("edit-mask", dateMask)))
                .addProperty(new DataPropertyImpl("phone", TEXT, false)
                        .setStyle(new StyleImpl().addMask("display-mask", new MaskImpl(phoneMask, null)).addMask("edit-mask", new MaskImpl(phoneMask, null))))
                .addProperty(tags)
                .addProperty(new DataPropertyImpl("giftNote", TEXT, true).setGuard(binary(BOOLEAN, total, ">", literal(100.0, DECIMAL))))
                .addProperty(((ReferenceImpl) total).getProperty())
                .addProperty(new DerivedPropertyImpl("firstTag", TEXT, new IndexLookupImpl(ref(tags), literal(0, INTEGER))))
                .addProperty(new DerivedPropertyImpl("bounds", new CollectionTypeImpl(INTEGER), new CollectionLiteralImpl(INTEGER, literal(1, INTEGER), ref(quantity))))
                .addProperty(new DerivedPropertyImpl("customerLimit", DECIMAL, new ReferenceImpl(ref(customerOfOrder), customer.getProperty("doubleLimit"))))
                .addProperty(new ConstraintImpl("positive", binary(BOOLEAN, ref(quantity), ">", literal(0, INTEGER))))
                .addProperty(withinCredit);

        EntityImpl quote = new EntityImpl("Quote", false);
        DataPropertyImpl amount = new DataPropertyImpl("amount", INTEGER, false);
        // discounted calls the pricing service's discount function and doubled calls the entity's
        // own twice method; neither has an implementation until a test installs one.
        quote.addProperty(amount).addMethod("twice", new MethodImpl("value"))
                .addProperty(new DerivedPropertyImpl("discounted", INTEGER, new InvocationImpl(INTEGER, "pricing", "discount", ref(amount))))
                .addProperty(new DerivedPropertyImpl("doubled", INTEGER, new InvocationImpl(INTEGER, null, "twice", ref(amount))));

        // The discount function declares the parameter amount, which becomes the key of the
        // argument map that service implementations receive.
        return new ModelImpl().addEntity(address).addEntity(customer).addEntity(order).addEntity(quote)
                .addService("pricing", new ServiceImpl().addFunction("discount", new FunctionImpl("amount")));
    }

    @BeforeClass
    public static void createUtilities() {
        // Fixes grouping and decimal separators, such as in 1,250 and 1,234.50, regardless of the
        // machine's locale.
        Locale.setDefault(Locale.US);
        // Utilities come back keyed by entity name.
        Map<String, EntityUtility> utilities = EntityUtilityFactory.createEntityUtilities(MODEL, new Log());
        customers = utilities.get("Customer");
        orders = utilities.get("Order");
    }

    /**
     * Copied into a HashMap because the utilities write derived values into value objects and
     * Map.of results are immutable; rating and formerAddresses are left out.
     */
    private static Map<String, Object> customer() {
        return new HashMap<>(Map.of("id", "c1", "name", "Ann", "creditLimit", 1000.0, "address", Map.of("street", "Main St")));
    }

    /**
     * quantity 4 and price 12.5 give a total of 50.0, within the 1000.0 limit; dueDate and
     * giftNote are left out.
     */
    private static Map<String, Object> order() {
        return new HashMap<>(Map.of("number", 7, "customer", customer(), "quantity", 4, "price", 12.5, "phone", "5551234567",
                "orderDate", new GregorianCalendar(2026, 11, 24).getTime(), "tags", List.of("gift", "red")));
    }

    /**
     * order(10) gives a total of 125, order(100) gives 1250, order(0) breaks positive and
     * order(5000) breaks the quantity validation.
     */
    private static Map<String, Object> order(int quantity) {
        Map<String, Object> order = order();
        order.put("quantity", quantity);
        return order;
    }

    /**
     * fail() throws AssertionError, which this catch does not take, so a call that returns
     * normally fails the test.
     */
    private static void assertFails(String message, Runnable call) {
        try {
            call.run();
            fail();
        }
        catch (EntityUtilityException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void generatedExpressionsCompute() {
        Map<String, Object> order = order();
        // 12.5 × 4.0 = 50.0; firstTag is element 0 of [gift, red], bounds is [1, quantity], and
        // unrated is true because rating is absent.
        assertEquals(50.0, orders.getPropertyValue("total", order));
        assertEquals("gift", orders.getPropertyValue("firstTag", order));
        assertEquals(List.of(1, 4), orders.getPropertyValue("bounds", order));
        assertEquals(true, customers.getPropertyValue("unrated", customer()));
    }

    @Test
    public void derivedPropertiesArePopulatedWithOverrideAndSubset() {
        Map<String, Object> order = order();
        order.put("total", 1.0);
        // With false, the stored total of 1.0 is kept while absent derived values such as firstTag
        // are filled in.
        orders.populateDerivedProperties(order, order, false);
        assertEquals(1.0, order.get("total"));
        assertEquals("gift", order.get("firstTag"));
        // With true and a subset, only total is recomputed, replacing 1.0 with 50.0.
        orders.populateDerivedProperties(order, order, true, List.of("total"));
        assertEquals(50.0, order.get("total"));
        order.put("total", 1.0);
        // The one-argument form replaces the stored total and also stores constraint results,
        // withinCredit being true since 50 ≤ 1000.
        orders.populateDerivedProperties(order);
        assertEquals(50.0, order.get("total"));
        assertEquals(true, order.get("withinCredit"));
    }

    @Test
    public void guardsDecideAvailability() {
        Map<String, Object> order = order();
        // The guard is false at total 50, so getAvailableProperties skips giftNote but keeps the
        // unguarded total.
        assertFalse(orders.isPropertyAvailable("giftNote", order));
        List<String> available = new ArrayList<>();
        for (Iterator<Property> properties = orders.getAvailableProperties(order); properties.hasNext(); ) {
            available.add(properties.next().getName());
        }
        assertFalse(available.contains("giftNote"));
        assertTrue(available.contains("total"));
        assertTrue(orders.isPropertyAvailable("giftNote", order(10)));
    }

    @Test
    public void constraintsValidateWithTheirMessages() {
        List<String> failures = new ArrayList<>();
        // 50 ≤ 1000 and 4 > 0, so every constraint holds.
        assertTrue(orders.validate(order(), failures, true));
        // order(100) breaks only withinCredit, so exactly one message is collected.
        assertFalse(orders.validate(order(100), failures, true));
        assertEquals(List.of(CREDIT_MESSAGE), failures);
        failures.clear();
        // Only positive is checked; with no message aspect, its failure gets the default text.
        assertFalse(orders.validateSubsetOfConstraints(order(0), List.of("positive"), failures, true));
        assertEquals(List.of("Constraint \"positive\" failed"), failures);
        // A null failure list still gives false.
        assertFalse(orders.validate(order(0), null, true));

        Map<String, Object> unnumbered = order();
        unnumbered.remove("number");
        assertTrue(orders.validateBeforeCreate(unnumbered, new ArrayList<>(), true));
        assertFails("Property \"number\" of Entity \"Order\" cannot be null", () -> orders.validate(unnumbered, new ArrayList<>(), true));
    }

    @Test
    public void constraintWithAFalseGuardIsSatisfied() {
        Map<String, Object> order = order(100);
        ((Map<String, Object>) order.get("customer")).put("creditLimit", 0.0);
        assertTrue(orders.validate(order, new ArrayList<>(), true));
    }

    @Test
    public void styleValidationsAndMessages() {
        List<String> failures = new ArrayList<>();
        // 5000 is not below 1000, so the validation's message is collected.
        assertFalse(orders.validateProperty("quantity", order(5000), failures));
        assertEquals(List.of("Too many"), failures);
        assertEquals("From 1 to 999", orders.getMessageAspect("quantity", "hint", order()));
        assertEquals(CREDIT_MESSAGE, orders.getMessageAspect("withinCredit", "error", order(100)));
        // An unknown aspect gives an empty string, not null or an exception.
        assertEquals("", orders.getMessageAspect("quantity", "unknown", order()));
    }

    @Test
    public void validationRelevantToPropertiesFollowsDependentConstraints() {
        List<String> failures = new ArrayList<>();
        // tags feeds no constraint, so the over-limit order(100) passes; price feeds total, which
        // withinCredit uses, so the same order fails.
        assertTrue(orders.validateRelevantToProperties(order(100), List.of("tags"), failures, true));
        assertFalse(orders.validateRelevantToProperties(order(100), List.of("price"), failures, true));
        assertEquals(List.of(CREDIT_MESSAGE), failures);
    }

    @Test
    public void structureIsCheckedForRequiredTypeLengthListsAndDepth() {
        Map<String, Object> order = order();
        List<String> failures = new ArrayList<>();
        assertTrue(orders.isStructurallyValid(order, failures, true));
        // Three faults on Order itself: a required quantity removed, price as a String instead of
        // a Double, and a non-String list member.
        order.remove("quantity");
        order.put("price", "12.5");
        order.put("tags", List.of("gift", 3));
        Map<String, Object> customer = (Map<String, Object>) order.get("customer");
        // Two faults one level down: 12 characters against the 10 limit, and a required address
        // removed.
        customer.put("name", "Ann Longname");
        customer.remove("address");
        // With false, only Order's own properties are checked, so only the three Order messages
        // appear, in the model's property order.
        assertFalse(orders.isStructurallyValid(order, failures, false));
        assertEquals(List.of("Property \"quantity\" of Entity \"Order\" cannot be null",
                "Property \"price\" of Entity \"Order\" can only be assigned to values of type \"java.lang.Double\"",
                "All members of list representing Property \"tags\" of Entity \"Order\" must be \"java.lang.String\""), failures);
        failures.clear();
        // With true, the check descends into the customer and adds its messages too.
        assertFalse(orders.isStructurallyValid(order, failures, true));
        assertTrue(failures.contains("Property \"name\" of Entity \"Customer\" exceeds its length limit of 10"));
        assertTrue(failures.contains("Property \"address\" of Entity \"Customer\" cannot be null"));
        assertFalse(orders.validatePropertyStructure("tags", order, new ArrayList<>(), false));
        // A null list member also fails.
        order.put("tags", Arrays.asList("gift", null));
        assertFalse(orders.validatePropertyStructure("tags", order, new ArrayList<>(), false));
        assertFalse(customers.validatePropertyStructure("address", customer, new ArrayList<>(), false));
        // formerAddresses may be absent, but a list holding null still fails.
        customer.put("formerAddresses", Arrays.asList((Object) null));
        assertFalse(customers.validatePropertyStructure("formerAddresses", customer, new ArrayList<>(), false));
        failures.clear();
        // A value that is not a collection gets its own message.
        order.put("tags", "gift");
        assertFalse(orders.validatePropertyStructure("tags", order, failures, false));
        assertEquals(List.of("Property \"tags\" of Entity \"Order\" must be a collection"), failures);
    }

    @Test
    public void displayMasksFormatDatesNumbersAndText() {
        Map<String, Object> order = order();
        order.put("price", 1234.5);
        assertEquals("1,234.50", orders.formatWithDisplayMask("price", order));
        // GregorianCalendar months are zero-based, so month 11 shows as 12 under DD/MM/YYYY.
        assertEquals("24/12/2026", orders.formatWithDisplayMask("orderDate", order));
        assertEquals("(555) 123-4567", orders.formatWithDisplayMask("phone", order));
    }

    @Test
    public void editMasksParseAndSetValues() {
        Map<String, Object> order = order();
        // With false, the canonical text comes back without the trailing zero, and price keeps its
        // old value.
        assertEquals("31.5", orders.parseWithEditMask("31.50", "price", order, false));
        assertEquals(12.5, order.get("price"));
        // With true, the parsed Double is also stored.
        assertEquals("1234.5", orders.parseWithEditMask("1,234.50", "price", order, true));
        assertEquals(1234.5, order.get("price"));
        // Dates come back as yyyy-MM-dd text, while the stored value is a Date.
        assertEquals("2027-02-28", orders.parseWithEditMask("28/02/2027", "dueDate", order, true));
        assertEquals(new GregorianCalendar(2027, 1, 28).getTime(), order.get("dueDate"));
        assertEquals("5559876543", orders.parseWithEditMask("(555) 987-6543", "phone", order, true));
        assertEquals("5559876543", order.get("phone"));
        // Input that does not fit the phone mask gives null.
        assertNull(orders.parseWithEditMask("555-9876", "phone", order, false));
    }

    @Test
    public void missingValuesAreRetrievedOrRefused() {
        // A separate utility, because installing a retriever would change the shared one.
        EntityUtility retrieving = EntityUtilityFactory.createEntityUtilities(MODEL, new Log()).get("Customer");
        retrieving.setValueObjectRetriever(new ValueObjectRetriever() {
            // Returns null for single properties; the test relies on getObject supplying whole
            // objects.
            public Object getProperty(fiber.core.api.entity.Entity entity, Map<String, Object> identityMap, String propertyName) {
                return null;
            }

            public Object getObject(fiber.core.api.entity.Entity entity, Map<String, Object> identityMap) {
                return "c1".equals(identityMap.get("id")) ? customer() : null;
            }
        });
        Map<String, Object> partial = new HashMap<>(Map.of("id", "c1"));
        // The partial map lacks creditLimit, so the retriever supplies the c1 customer: 1000.0 × 2
        // = 2000.0, and the retrieved values are copied into the partial map, as name shows.
        assertEquals(2000.0, retrieving.getPropertyValue("doubleLimit", partial));
        assertEquals("Ann", partial.get("name"));
        // For c2 the retriever returns null, which is reported as an error.
        assertFails("ValueObjectRetriever returned null while retrieving an instance of type \"Customer\"",
                () -> retrieving.getPropertyValue("doubleLimit", new HashMap<>(Map.of("id", "c2"))));
        // The shared Customer utility has no retriever, so the same gap is refused.
        assertFails("A ValueObjectRetriever must be set on EntityUtility when the passed-in valueObject graph contains nulls.  "
                + "Missing property \"creditLimit\" of entity \"Customer\"", () -> customers.getPropertyValue("doubleLimit", new HashMap<>(Map.of("id", "c1"))));
        Map<String, Object> order = order();
        order.remove("price");
        // Order is not retrieved, so a missing price is an error.
        assertFails("Non persistent entities must be fully populated.  An instance of entity \"Order\" is missing property \"price\"",
                () -> orders.getPropertyValue("total", order));
    }

    @Test
    public void servicesAndMethodsAreEvaluated() {
        // A separate utility, because installing implementations would change the shared one.
        EntityUtility quotes = EntityUtilityFactory.createEntityUtilities(MODEL, new Log()).get("Quote");
        Map<String, Object> quote = new HashMap<>(Map.of("amount", 40));
        assertFails("Function \"discount\" of service \"pricing\" cannot be evaluated by Entity Utility for \"Quote\" because no implementation has been provided",
                () -> quotes.getPropertyValue("discounted", quote));
        // The all-services implementation gets the arguments keyed by parameter name: 40 − 1 = 39.
        quotes.setAllModelServicesImpl((model, service, function, arguments, propertyUtil) -> (Integer) arguments.get("amount") - 1);
        assertEquals(39, quotes.getPropertyValue("discounted", quote));
        // The per-service implementation takes precedence over the all-services one: 40 / 2 = 20.
        quotes.setModelServiceImpl("pricing", (function, arguments) -> (Integer) arguments.get("amount") / 2);
        assertEquals(20, quotes.getPropertyValue("discounted", quote));

        quotes.setEntityMethodsImpl(new EntityMethods() {
            public void setPropertyUtil(PropertyUtility propertyUtil) {
            }

            public void setEntityUtility(EntityUtility entityUtility) {
            }

            public Object evaluate(String methodName, Object valueObject, Map<String, Object> arguments) {
                return (Integer) arguments.get("value") * 3;
            }
        });
        // With a Map value object, twice is answered by EntityMethods: 40 × 3 = 120.
        assertEquals(120, quotes.getPropertyValue("doubled", quote));
        QuoteBean bean = new QuoteBean();
        // With the bean, the test expects QuoteBean.twice, 40 × 2 = 80, written back through
        // setDoubled.
        assertEquals(80, quotes.getPropertyValue("doubled", bean));
        assertEquals(Integer.valueOf(80), bean.getDoubled());
    }

    @Test
    public void associatedEntitiesGiveTheirPropertiesThroughACache() {
        Map<String, Object> order = order();
        // customerLimit reads the customer's doubleLimit, 1000.0 × 2, and the computed value is
        // also left in the nested customer map.
        assertEquals(2000.0, orders.getPropertyValue("customerLimit", order));
        assertEquals(2000.0, ((Map<?, ?>) order.get("customer")).get("doubleLimit"));
        Map<String, Object> out = new HashMap<>();
        // Into an empty target, only the path to the requested value is written: a customer map
        // holding just doubleLimit.
        orders.populateDerivedProperties(order(), out, true, List.of("customerLimit"));
        assertEquals(Map.of("doubleLimit", 2000.0), out.get("customer"));
    }

    @Test
    public void identityMapAndDestroy() {
        // A separate utility, because destroy would leave the shared one unusable.
        EntityUtility destroyed = EntityUtilityFactory.createEntityUtilities(MODEL, new Log()).get("Order");
        // The identity map holds only the id property, number.
        assertEquals(Map.of("number", 7), destroyed.getIdentityMap(order()));
        destroyed.destroy();
        try {
            destroyed.getPropertyValue("total", order());
            fail();
        }
        catch (NullPointerException expected) {
            // every map of the utility is gone
        }
    }

    @Test
    public void modelsWithoutExpressionsCompileAndBrokenExpressionsAreReported() {
        // An entity without properties still yields a utility.
        assertTrue(EntityUtilityFactory.createEntityUtilities(new ModelImpl().addEntity(new EntityImpl("Plain", false)), new Log()).containsKey("Plain"));
        EntityImpl broken = new EntityImpl("Broken", false);
        // Subtracting a boolean from a string cannot compile, so the factory throws, and the
        // exception's message is the single error logged.
        broken.addProperty(new DerivedPropertyImpl("sum", INTEGER, binary(INTEGER, literal("a", TEXT), "-", literal(true, BOOLEAN))));
        Log log = new Log();
        try {
            EntityUtilityFactory.createEntityUtilities(new ModelImpl().addEntity(broken), log);
            fail();
        }
        catch (EntityUtilityException e) {
            assertEquals(List.of(e.getMessage()), log.errors);
        }
    }
}
