/*
 * Declares what a utility for one entity offers on that entity's value objects. These are passed
 * as plain Objects; the example passes maps keyed by property name. It covers reading property
 * values and populating derived values, availability, validation against constraints and
 * structure, and mask formatting and parsing. It also has setters for the retriever, services and
 * entity methods it calls out to. Lookups are by property or message name as a String.
 */
package fiber.runtime.entity;

import fiber.core.api.entity.Property;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public interface EntityUtility {

    Object getPropertyValue(String propertyName, Object valueObject);

    void populateDerivedProperties(Object valueObject);

    void populateDerivedProperties(Object inValueObject, Object outValueObject);

    /**
     * The overloads differ in whether values are read from one object and written to another,
     * whether values already set are overwritten, and which derived properties are populated.
     */
    void populateDerivedProperties(Object inValueObject, Object outValueObject, boolean overrideSetValues);

    void populateDerivedProperties(Object inValueObject, Object outValueObject, boolean overrideSetValues, Collection<String> derivedPropertyNames);

    boolean isPropertyAvailable(String propertyName, Object valueObject);

    Iterator<Property> getAvailableProperties(Object value);

    /**
     * Names of failed constraints are added to the caller's collection.
     */
    boolean validate(Object valueObject, Collection<String> failedConstraints, boolean deepTraversal);

    /**
     * The overloads choose which constraints take part: all of them, all but some excluded, a
     * named subset, or those relevant to certain properties.
     */
    boolean validate(Object valueObject, Collection<String> constraintsToExclude, Collection<String> failedConstraints, boolean deepTraversal);

    boolean validateBeforeCreate(Object valueObject, Collection<String> failedConstraints, boolean deepTraversal);

    boolean validateSubsetOfConstraints(Object valueObject, Collection<String> constraintsToEvaluate, Collection<String> failedConstraints, boolean deepTraversal);

    boolean validateRelevantToProperties(Object valueObject, Collection<String> propertiesOfInterest, Collection<String> failedConstraints, boolean deepTraversal);

    boolean validateProperty(String propertyName, Object value, Collection<String> validationFailures);

    String getMessageAspect(String propertyName, String messageName, Object value);

    boolean isStructurallyValid(Object value, Collection<String> structuralFailures, boolean deepTraversal);

    boolean validatePropertyStructure(String propertyName, Object value, Collection<String> structuralFailures, boolean deepTraversal);

    String formatWithDisplayMask(String propertyName, Object value);

    String parseWithEditMask(String inputValue, String propertyName, Object valueObject, boolean setValue);

    Map<String, Object> getIdentityMap(Object value);

    /**
     * These setters provide the collaborators that ValueObjectRetriever, ModelService,
     * AllModelServices and EntityMethods describe.
     */
    void setValueObjectRetriever(ValueObjectRetriever retriever);

    void setModelServiceImpl(String serviceName, ModelService modelServiceImpl);

    void setAllModelServicesImpl(AllModelServices allModelServicesImpl);

    void setEntityMethodsImpl(EntityMethods entityMethodsImpl);

    void destroy();
}
