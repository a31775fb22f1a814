/*
 * An entity that is also a type named after itself, with properties and methods each keyed by
 * name. Typed views filter the single property map by interface, so an IdPropertyImpl shows among
 * both data and id properties, and a ConstraintImpl among both derived properties and constraints.
 * getDependentProperties walks derived expressions with the RefersTo visitor.
 */
package fiber.core.impl.entity;

import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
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
import fiber.core.impl.type.AbstractType;

import org.apache.commons.collections15.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityImpl extends AbstractType implements Entity {

    /**
     * Commons-collections predicate that is true for any instance of Constraint.
     */
    public static final Predicate<Property> isConstraint = property -> property instanceof Constraint;

    private final boolean persistent;

    /**
     * Keeps add order for every view; re-adding a name replaces that property in place.
     */
    private final Map<String, Property> properties = new LinkedHashMap<>();

    /**
     * Unordered; getMethod gives null for unknown names.
     */
    private final Map<String, Method> methods = new HashMap<>();

    public EntityImpl(String name, boolean persistent) {
        super(name);
        this.persistent = persistent;
    }

    public EntityImpl addProperty(Property property) {
        properties.put(property.getName(), property);
        return this;
    }

    public EntityImpl addMethod(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    @Override
    public boolean isEntity() {
        return true;
    }

    public String getName() {
        // Same text as the type expression given to AbstractType.
        return getExpression();
    }

    public boolean isPersistentEntity() {
        return persistent;
    }

    public Collection<Property> getProperties() {
        // Live view of the map values, not a copy.
        return properties.values();
    }

    public Property getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DataProperty> getDataProperties() {
        // Id properties are included, as IdProperty extends DataProperty.
        return propertiesOf(DataProperty.class);
    }

    public DataProperty getDataProperty(String name) {
        return propertyOf(DataProperty.class, name);
    }

    public Collection<IdProperty> getIdProperties() {
        return propertiesOf(IdProperty.class);
    }

    public Collection<DerivedProperty> getDerivedProperties() {
        return propertiesOf(DerivedProperty.class);
    }

    public DerivedProperty getDerivedProperty(String name) {
        return propertyOf(DerivedProperty.class, name);
    }

    public Collection<Constraint> getConstraints() {
        return propertiesOf(Constraint.class);
    }

    public Constraint getConstraint(String name) {
        return propertyOf(Constraint.class, name);
    }

    public Method getMethod(String name) {
        return methods.get(name);
    }

    /**
     * Example: total = price * qty and gross = total * rate. For price, total's expression reaches
     * Reference(price) and matches, while gross does not; without transitive the result is
     * [total], and with it the recursion on total adds gross, giving [total, gross].
     */
    public Collection<DerivedProperty> getDependentProperties(Property property, boolean transitive) {
        // Drops properties found on several paths and keeps discovery order.
        Set<DerivedProperty> dependents = new LinkedHashSet<>();
        for (DerivedProperty derivedProperty : getDerivedProperties()) {
            // The short circuit recurses only on a match that was newly added, and only with
            // transitive set.
            if ((Boolean) derivedProperty.getExpression().accept(new RefersTo(property)) && dependents.add(derivedProperty) && transitive) {
                dependents.addAll(getDependentProperties(derivedProperty, true));
            }
        }
        return dependents;
    }

    /**
     * A fresh list in add order on every call.
     */
    private <T> List<T> propertiesOf(Class<T> kind) {
        List<T> result = new ArrayList<>();
        for (Property property : properties.values()) {
            if (kind.isInstance(property)) {
                result.add(kind.cast(property));
            }
        }
        return result;
    }

    /**
     * null when the name is unknown or names another kind, e.g. getConstraint on a plain derived
     * property.
     */
    private <T> T propertyOf(Class<T> kind, String name) {
        Property property = properties.get(name);
        return kind.isInstance(property) ? kind.cast(property) : null;
    }

    // Tells whether a term refers to the property, directly or through the base of a reference
    private static final class RefersTo implements TermVisitor {

        /**
         * Matched by identity, not by name.
         */
        private final Property property;

        RefersTo(Property property) {
            this.property = property;
        }

        private boolean refers(Term term) {
            // Each visit method here returns a Boolean, so the cast holds.
            return (Boolean) term.accept(this);
        }

        public Object visitBinaryTerm(BinaryTerm term) {
            return refers(term.getLeft()) || refers(term.getRight());
        }

        public Object visitCoercion(Coercion coercion) {
            return refers(coercion.getTerm());
        }

        public Object visitIndexLookup(IndexLookup term) {
            return refers(term.getBase()) || refers(term.getIndex());
        }

        public Object visitIsMissingTerm(IsMissingTerm isMissingTerm) {
            return refers(isMissingTerm.getReference());
        }

        public Object visitCollectionLiteral(CollectionLiteral collectionLiteral) {
            // The first matching element wins; an empty literal gives false.
            for (int i = 0; i < collectionLiteral.getSize(); i++) {
                if (refers(collectionLiteral.getElement(i))) {
                    return true;
                }
            }
            return false;
        }

        public Object visitLiteral(Literal literal) {
            return false;
        }

        public Object visitReference(Reference reference) {
            // Example: for order.customer.name, the name property is checked first, then base
            // Reference(customer), then its base, until a base is null.
            return reference.getProperty() == property || (reference.getBase() != null && refers(reference.getBase()));
        }

        public Object visitInvocation(Invocation invocation) {
            // Only arguments count, not the called method or function; no arguments gives false.
            for (Term argument : invocation.getArguments()) {
                if (refers(argument)) {
                    return true;
                }
            }
            return false;
        }
    }
}
