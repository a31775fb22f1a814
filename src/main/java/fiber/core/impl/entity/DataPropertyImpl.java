/*
 * Data property whose optional flag is fixed at construction while aggregation and length are set
 * by chained setters; isId and isGenerated are false here.
 */
package fiber.core.impl.entity;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.type.Type;

public class DataPropertyImpl extends AbstractProperty implements DataProperty {

    private final boolean optional;

    /**
     * One-way switch: once set, it turns isAssociation off.
     */
    private boolean aggregation;

    /**
     * Defaults to 0 until setLength is called.
     */
    private int length;

    public DataPropertyImpl(String name, Type type, boolean optional) {
        super(name, type);
        this.optional = optional;
    }

    @Override
    public boolean isData() {
        return true;
    }

    // A data property of entity type refers to another object unless it aggregates it
    @Override
    public boolean isAssociation() {
        // Example: type list<Order> with Order an EntityImpl; CollectionTypeImpl.getLeafType
        // returns Order, isEntity is true, so this is true unless setAggregation was called.
        return getType().getLeafType().isEntity() && !aggregation;
    }

    @Override
    public boolean isAggregation() {
        return aggregation;
    }

    public DataPropertyImpl setAggregation() {
        aggregation = true;
        return this;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isId() {
        return false;
    }

    public boolean isGenerated() {
        return false;
    }

    public int getLength() {
        return length;
    }

    public DataPropertyImpl setLength(int length) {
        this.length = length;
        return this;
    }
}
