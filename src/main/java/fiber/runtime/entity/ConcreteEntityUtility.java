package fiber.runtime.entity;

import com.adobe.xfa.ut.PictureFmt;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.Mask;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BlobType;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.style.MaskImpl;
import fiber.core.impl.type.base.DateTypeImpl;
import fiber.core.impl.type.base.StringTypeImpl;
import fiber.core.util.IterableUtil;
import fiber.core.util.StringUtils;
import fiber.gen.java.FullyQualifiedTypeHelper;
import fiber.gen.java.JavaTypeHelper;
import fiber.runtime.entity.style.PropertyEvaluatableMessage;
import fiber.runtime.entity.style.PropertyEvaluatableStyle;
import fiber.runtime.entity.style.PropertyEvaluatableValidation;
import fiber.runtime.property.PropertyAccessException;
import fiber.runtime.property.PropertyUtility;
import fiber.runtime.proxy.PropertyProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.TransformerUtils;

/**
 * ConcreteEntityUtility
 * <p/>
 * Provides functionality to validate and populate derived properties of a valueObject of a specific entity.  One instance is
 * used per concrete entity in the model.
 *
 */
public class ConcreteEntityUtility implements EntityUtility {

	static final String ERROR_SEPARATOR = ".  ";

	private static final String JAVA_NUMERIC_FROM_STRING_METHOD = "valueOf";

	public static final String CANONICAL_DATETIME_MASK = "yyyy-MM-dd'T'HH:mm:ss";

	public static final String CANONICAL_TIME_MASK = "HH:mm:ss";

	public static final String CANONICAL_DATE_MASK = "yyyy-MM-dd";

	private HashMap<String, PropertyEvaluatable> propertyEvaluators = new HashMap<>();

	private HashMap<String, PropertyEvaluatable> isAvailableEvaluators = new HashMap<>();

	private HashMap<String, PropertyEvaluatableStyle> styleEvaluators = new HashMap<>();

	private HashMap<String, ConcreteEntityUtility> associatedEntityUtilities = new HashMap<>();

	private HashMap<String, ModelService> serviceImplementations = new HashMap<>();

	private Model model;

	private Entity entity;

	private PropertyUtility propertyUtil;

	private ValueObjectRetriever valueObjectRetriever;

	private AllModelServices allModelServicesImpl;

	private EntityMethods entityMethods;

	private BuildContext buildContext;

	private static final String UNCHECKED = "unchecked";

	private static final String UNUSED_DECLARATION = "UnusedDeclaration";

	private static final String RAWTYPES = "rawtypes";

	/**
	 * Obtains the value of a derived property.  An EntityUtilityException will be thrown if the property is not a derived property
	 * of the entity, or if an evaluator for the derived property cannot be found.
	 *
	 * @param inValueObject    An instance of the entity from which to retrieve the property (typically an incoming valueObject)
	 * @param outValueObject   An instance of the entity the derived property will be assigned to after evaluation
	 * @param propertyName     The property name of the derived property to be evaluated
	 * @param populatedSet     A set of all derived properties populated (or assigned values from a set operation) during this traversal of the graph
	 * @return The value of the requested derived property (null for optional properties that have not yet been assigned)
	 */
	@SuppressWarnings( { UNCHECKED, "UnnecessaryLocalVariable" })
	public Object internalGetDerivedProperty(Object inValueObject, Object outValueObject, String propertyName, HashSet<String> populatedSet) {

		Object currentValue = internalGetPropertyHelper(outValueObject, propertyName);
		Object returnValue;
		// A derived value is recomputed when it is still null, or when a tracking set is given and
		// this property has not yet been populated in the current traversal; with a null set an
		// already assigned value is reused as is.
		if (currentValue == null || (populatedSet != null && !populatedSet.contains(propertyName))) {
			PropertyEvaluatable evaluatable = propertyEvaluators.get(propertyName);
			if (evaluatable == null) {
				if (entity.getDerivedProperty(propertyName) == null) {
					throw createAndLogEntityUtilityError("Property \"{0}\" requested from EntityUtility but is not a derived property of entity \"{1}\"",
														 propertyName, entity.getName());
				}
				else {
					throw createAndLogEntityUtilityError("No evaluator generated for property \"{0}\" of entity \"{1}\"", propertyName, entity.getName());
				}
			}
			try {
				returnValue = evaluatable.evaluate(inValueObject, outValueObject, populatedSet);
				internalSetProperty(outValueObject, propertyName, returnValue);
				if (populatedSet != null) {
					// Recording the name stops later evaluators in the same traversal from
					// recomputing this property, so each derived property is evaluated at most
					// once per set.
					populatedSet.add(propertyName);
				}
			}
			catch (PropertyAccessException e) {
				throw createAndLogEntityUtilityError("Problem setting property \"{0}\" of entity \"{1}\" - {2}", propertyName, entity.getName(), e.toString());
			}
			catch (NullPointerException npe) {
				throw createAndLogEntityUtilityError("Null pointer exception occurred during calculation of property \"{0}\" on entity \"{1}\".  "
													 + "Please make sure that optional property references in this property''s expression are safe.  You may use the "
													 + "\"missing\" built-in function to accomplish this.", propertyName, entity.getName(),
													 npe.toString());
			}
		}
		else {
			// The value is read again instead of reusing currentValue; the result is the same
			// object unless the getter has side effects.
			returnValue = internalGetPropertyHelper(outValueObject, propertyName);
		}

		return returnValue;
	}

	// Formats the message pattern, logs it as an error and returns the exception to throw
	private EntityUtilityException createAndLogEntityUtilityError(String message, Object... arguments) {
		String problem = MessageFormat.format(message, arguments);
		buildContext.error(problem);
		return new EntityUtilityException(problem);
	}

	/**
	 * Calls the appropriate getValue depending on the type of valueObject
	 *
	 * @param valueObject  the value object
	 * @param propertyName the property name
	 * @return the value of the property via the property utility
	 */
	Object internalGetPropertyHelper(Object valueObject, String propertyName) {
		if (valueObject instanceof PropertyProxy) {
			return ((PropertyProxy) valueObject).getValue(propertyName);
		}
		return propertyUtil.getValue(valueObject, propertyName);
	}

	/**
	 * Gets the value of the specified property of valueObject and throws a descriptive exception if the property value is null and the
	 * property must be non-null.
	 *
	 * @param valueObject  the value object
	 * @param propertyName the property name
	 * @return the value of the property
	 */
	public Object internalGetProperty(Object valueObject, String propertyName) {

		Object propertyValue = internalGetPropertyHelper(valueObject, propertyName);
		// A missing value is first looked up through the retriever, which may fill in the value
		// object as a side effect, before any of the rules below decide whether null is allowed.
		if (propertyValue == null && valueObjectRetriever != null) {
			propertyValue = getViaValueObjectRetriever(valueObject, propertyName);
		}

		if (propertyValue == null) {
			Property property = entity.getProperty(propertyName);

			if (property.isDerived()) {
				throw createAndLogEntityUtilityError("Unexpected EntityUtilityException property \"{0}\" on entity \"{1}\" is derived but is being processed as non-derived", property.getName(), entity.getName());
			}
			if (property.isAggregation()) {
				throw createAndLogEntityUtilityError("Value object graph contains an instance of type \"{0}\" that has a null aggregation property \"{1}\"", entity.getName(), property.getName());
			}
			// Only persistent entities may rely on the retriever to supply absent values, so any
			// null in a non persistent entity is an error regardless of optionality.
			if (!entity.isPersistentEntity()) {
				throw createAndLogEntityUtilityError("Non persistent entities must be fully populated.  An instance of entity \"{0}\" is missing property \"{1}\"", entity.getName(), propertyName);
			}
			// Derived and aggregation properties were rejected above; the cast assumes every
			// remaining property is a DataProperty.
			DataProperty dataProperty = (DataProperty) property;
			// Optional data properties of persistent entities may stay null, even when the
			// retriever found nothing.
			if (dataProperty.isOptional()) {
				return null;
			}
			if (valueObjectRetriever == null) {
				throw createAndLogEntityUtilityError("A ValueObjectRetriever must be set on EntityUtility when the passed-in valueObject graph contains nulls.  Missing property \"{0}\" of entity \"{1}\"", propertyName, entity.getName());
			} else {
				if (property.isAssociation()) {
					throw createAndLogEntityUtilityError("ValueObjectRetriever returned null while retrieving property \"{0}\" for an instance of type \"{1}\"", propertyName, entity.getName());
				} else {
					throw createAndLogEntityUtilityError("ValueObjectRetriever returned null while retrieving an instance of type \"{0}\"", entity.getName());
				}
			}
		}
		return propertyValue;
	}

	private Object getViaValueObjectRetriever(Object valueObject, String propertyName) {
		Object returnValue = null;
		Property property = entity.getProperty(propertyName);

		HashMap<String, Object> identityMap = buildIdentityMap(valueObject);

		// Associations are fetched one property at a time and stored on the value object, so a
		// second access does not go back to the retriever.
		if (property.isAssociation()) {
			returnValue = valueObjectRetriever.getProperty(entity, identityMap, propertyName);
			internalSetProperty(valueObject, propertyName, returnValue);
		}
		else if (!property.isAggregation()) {
			// For plain data properties the whole object is fetched once by identity and every
			// data property is copied over, which overwrites values already set on the value
			// object with the retrieved ones.
			Object retrievedFullValueObject = valueObjectRetriever.getObject(entity, identityMap);

			if (retrievedFullValueObject != null) {
				setPropertiesFromRetrieved(retrievedFullValueObject, valueObject);
				return internalGetPropertyHelper(valueObject, propertyName);
			}
		}
		return returnValue;
	}

	private void setPropertiesFromRetrieved(Object retrievedValueObject, Object valueObject) {
		for (DataProperty dataProperty : entity.getDataProperties()) {
			String propertyName = dataProperty.getName();
			Object retrievedValue = internalGetPropertyHelper(retrievedValueObject, propertyName);
			internalSetProperty(valueObject, propertyName, retrievedValue);
		}
	}

	private HashMap<String, Object> buildIdentityMap(Object valueObject) {
		HashMap<String, Object> identityMap = new HashMap<>();
		for (IdProperty idProperty : entity.getIdProperties()) {
			String propertyName = idProperty.getName();
			Object propValue = internalGetPropertyHelper(valueObject, propertyName);
			// A non-null object must have all its id properties set, because the identity map is
			// the only key the retriever receives.
			if (propValue == null)
				throw createAndLogEntityUtilityError("inValueObject graph contains an instance of type \"{0}\" that is non-null but has a null identity property \"{1}\"", entity.getName(), propertyName);

			identityMap.put(propertyName, propValue);
		}
		return identityMap;
	}

	/**
	 * Calls the internalGetProperty of another entity's utility
	 *
	 * @param valueObject           the value object
	 * @param propertyName          the property name
	 * @param associatedEntityName  the entity name
	 * @return see internalGetProperty
	 */
	public Object internalGetPropertyOther(Object valueObject, String propertyName, String associatedEntityName) {
		ConcreteEntityUtility associatedUtility = associatedEntityUtilities.get(associatedEntityName);
		return associatedUtility.internalGetProperty(valueObject, propertyName);
	}

	public Object cacheInternalGetPropertyRouter(Object valueObject, String propertyName, Object inValueObject, String associatedEntityName) {
		// Requests for this same entity are served locally, because associatedEntityUtilities is
		// only filled for associated entities and may not hold this one.
		if (associatedEntityName.equals(entity.getName())) {
			return cacheInternalGetProperty(valueObject, propertyName, inValueObject);
		}
		ConcreteEntityUtility associatedUtility = associatedEntityUtilities.get(associatedEntityName);
		return associatedUtility.cacheInternalGetProperty(valueObject, propertyName, inValueObject);
	}

	Object cacheInternalGetProperty(Object valueObject, String propertyName, Object inValueObject) {
		Object currentValue = internalGetPropertyHelper(valueObject, propertyName);
		if (currentValue == null) {
			Property property = entity.getProperty(propertyName);
			// A null collection is seeded from the input object's value; any other null property
			// is seeded with an empty HashMap, which then serves as the cache value.
			if (property.getType().isCollectionType()) {
				Object inValValue = internalGetPropertyHelper(inValueObject, propertyName);
				internalSetProperty(valueObject, propertyName, inValValue);
			}
			else {
				internalSetProperty(valueObject, propertyName, new HashMap<>());
			}
			currentValue = internalGetPropertyHelper(valueObject, propertyName);
		}
		return currentValue;
	}

	/**
	 * Calls the internalGetDerivedProperty of another entity's utility
	 *
	 * @param valueObject           the value object
	 * @param associatedEntityName  the entity name
	 * @param propertyName          the property name
	 * @param cache                 the cache to populate
	 * @return                  see internalGetDerivedProperty
	 */
	public Object internalGetDerivedPropertyOther(Object valueObject, String associatedEntityName, String propertyName, Object cache) {
		ConcreteEntityUtility associatedUtility = associatedEntityUtilities.get(associatedEntityName);
		// A null populated set is passed, so the associated utility reuses any value already
		// present in the cache and only computes missing ones.
		return associatedUtility.internalGetDerivedProperty(valueObject, cache, propertyName, null);
	}

	/**
	 * Calls the appropriate setValue method on valueObject
	 *
	 * @param valueObject  the value object
	 * @param propertyName the property name
	 * @param value        the value
	 */
	void internalSetProperty(Object valueObject, String propertyName, Object value) {
		if (valueObject instanceof PropertyProxy) {
			((PropertyProxy) valueObject).setValue(propertyName, value);
		}
		else {
			propertyUtil.setValue(valueObject, propertyName, value);
		}
	}

	/*********************************
	 * Begin public service interface
	 *********************************/

	/**
	 * Gets the value of the specified derived property
	 *
	 * @param propertyName the property name
	 * @param valueObject  the value object from which to retrieve property
	 * @return the value of the derived property
	 */
	public Object getPropertyValue(String propertyName, Object valueObject) {
		// A fresh set is passed on each call, so every derived property it reaches is recomputed
		// once even if the object already holds a value.
		return internalGetDerivedProperty(valueObject, valueObject, propertyName, new HashSet<>());
	}

	/**
	 * Tests a properties guard condition
	 *
	 * @param propertyName  property to check
	 * @param valueObject   input value object
	 * @return              true if property is available
	 */
	public boolean isPropertyAvailable(String propertyName, Object valueObject) {
		Property requestedProperty = entity.getProperty(propertyName);
		if (requestedProperty == null) {
			throw createAndLogEntityUtilityError("Availability of property \"{0}\" requested from EntityUtility but property does not exist for Entity \"{1}\"", propertyName, entity.getName());
		}
		return internalIsPropertyAvailable(requestedProperty, valueObject);
	}

	private boolean internalIsPropertyAvailable(Property property, Object valueObject) {
		if (property.hasGuard()) {
			PropertyEvaluatable evaluatable  = isAvailableEvaluators.get(property.getName());
			if (evaluatable == null) {
				throw createAndLogEntityUtilityError("No isAvailable evaluator generated for property \"{0}\" of entity \"{1}\"", property.getName(), entity.getName());
			}
			try {
				// The guard evaluator must return a Boolean; a null result would throw a
				// NullPointerException on unboxing that this catch does not tell apart from one in
				// the expression.
				return (Boolean) evaluatable.evaluate(valueObject, valueObject, new HashSet<String>());
			} catch (NullPointerException npe) {
				throw createAndLogEntityUtilityError("Null pointer exception occurred during determination of availability of "
													 + "property \"{0}\" on entity \"{1}\".  Please make sure that optional "
													 + "property references in the expressions of variants guarding this "
													 + "property are safe.  You may use the \"missing\" built-in function "
													 + "to accomplish this.",
													 property.getName(), entity.getName(), npe.toString());
			}

		}
		return true;
	}

	/*********************************
	 * Begin internal service interface
	 *********************************/

	/**
	 * Processes all derived properties and populates the outValueObject.  For creates, outValueObject is the same as inValueObject.
	 * For updates, any un-set properties will be fetched from outValueObject.
	 *
	 * @param inValueObject    the input value object from which to evaluate
	 * @param outValueObject   the output value object to which to set the return values
	 * @param overrideSetValues true if the evaluator should override previously set values
	 */
	public void populateDerivedProperties(Object inValueObject, Object outValueObject, boolean overrideSetValues) {
		HashSet<String> structuralFailures = new HashSet<>();
		// Structure is always checked with deep traversal here, whatever depth is used later for
		// evaluation.
		if (!isStructurallyValid(inValueObject, structuralFailures, true)) {
			throw createAndLogEntityUtilityError(StringUtils.join(structuralFailures.iterator(), ERROR_SEPARATOR));
		}
		HashSet<String> propsToSet = null;
		// With a set, every listed property is recomputed once per call; with null, properties
		// that already hold a value are kept.
		if (overrideSetValues) {
			propsToSet = new HashSet<>();
		}
		for (DerivedProperty derivedProperty : entity.getDerivedProperties()) {
			internalGetDerivedProperty(inValueObject, outValueObject, derivedProperty.getName(), propsToSet);
		}
	}

	/**
	 * Populates all derived properties on the outValueObject.  For creates, the same valueObject is passed in as inValueObject and outValueObject.
	 * For updates, the inValueObject is the raw updated value object and the outValueObject is the entire valueObject graph.
	 *
	 * @param inValueObject   the input value object from which to evaluate
	 * @param outValueObject  the output value object to which to set the return values
	 */
	public void populateDerivedProperties(Object inValueObject, Object outValueObject) {
		populateDerivedProperties(inValueObject, outValueObject, true);
	}

	/**
	 * Calculates and populates the requested derived properties.  Derived property dependent values will be populated only if prior to entry
	 * of the method they have not already been populated.  The same valueObject should be passed in as inValueObject and outValueObject
	 * for create operations.
	 *
	 * @param inValueObject         the input value object from which to evaluate
	 * @param outValueObject        the output value object to which to set the return values
	 * @param overrideSetValues     true if the evaluator should override previously set values
	 * @param derivedPropertyNames  the set of property names of derived properties to populate
	 */
	public void populateDerivedProperties(Object inValueObject, Object outValueObject, boolean overrideSetValues, Collection<String> derivedPropertyNames) {
		HashSet<String> structuralFailures = new HashSet<>();
		if (!isStructurallyValid(inValueObject, structuralFailures, true)) {
			throw createAndLogEntityUtilityError(StringUtils.join(structuralFailures.iterator(), ERROR_SEPARATOR));
		}
		HashSet<String> propsToSet = null;
		if (overrideSetValues) {
			propsToSet = new HashSet<>();
		}
		// Names are evaluated in the given order, but dependencies are still resolved on demand by
		// the evaluators through the shared set.
		for (String derivedPropertyName : derivedPropertyNames) {
			internalGetDerivedProperty(inValueObject, outValueObject, derivedPropertyName, propsToSet);
		}
	}

	/*********************************
	 * Begin initialization related methods
	 *********************************/

	/**
	 * Registers a generated valueMap as a derived property evaluator
	 *
	 * @param propertyName  a specific property (typically a derived property)
	 * @param evaluator     a generated valueMap
	 */
	void registerEvaluator(String propertyName, PropertyEvaluatable evaluator) {
		propertyEvaluators.put(propertyName, evaluator);
	}

	// Registers the evaluator of a property's guard condition
	void registerAvailabilityEvaluator(String propertyName, PropertyEvaluatable evaluator) {
		isAvailableEvaluators.put(propertyName, evaluator);
	}

	/**
	 * Registers a style-related expression with its encompassing property name.  Used for message text, validations and masks.
	 *
	 * @param propertyName property name
	 * @param evaluator    style evaluator
	 */
	void registerStyleEvaluator(String propertyName, PropertyEvaluatableStyle evaluator) {
		styleEvaluators.put(propertyName, evaluator);
	}

	/**
	 * Registers the entity utilities for all associated entities (via association traversals on derived properties)
	 *
	 * @param entityName  the entity name
	 * @param utility     the entity utility
	 */
	void registerAssociatedUtility(String entityName, ConcreteEntityUtility utility) {
		associatedEntityUtilities.put(entityName, utility);
	}

	/**
	 * Initializes the associated model and entity.
	 *
	 * @param model  the model
	 * @param entity the entity
	 */
	void initialize(Model model, Entity entity) {
		this.model = model;
		this.entity = entity;
	}

	public boolean validate(Object valueObject, Collection<String> failedConstraints, boolean deepTraversal) {
		return validate(valueObject, null, failedConstraints, deepTraversal);
	}

	/**
	 * Validates a valueObject that has not yet been created; generated id properties may be null
	 * @param valueObject			the valueObject expected to be valid
	 * @param failedConstraints		any constraints that failed to be satisfied
	 * @param deepTraversal			if true, traverse aggregation and updatable association properties
	 * @return						true if valueObject is valid
	 */
	public boolean validateBeforeCreate(Object valueObject, Collection<String> failedConstraints, boolean deepTraversal) {
		return internalValidate(valueObject, null, failedConstraints, deepTraversal, true);
	}

	public boolean validate(Object valueObject, Collection<String> constraintsToExclude, Collection<String> failedConstraints, boolean deepTraversal) {
		return internalValidate(valueObject, constraintsToExclude, failedConstraints, deepTraversal, false);
	}

	//Throws only on structural validation failure
	public boolean internalValidate(Object valueObject, Collection<String> constraintsToExclude, Collection<String> failedConstraints, boolean deepTraversal, boolean beforeCreate) {

		HashSet<String> structuralFailures = new HashSet<>();
		// Structural problems always throw, even when a failure collection is passed; only
		// constraint and style failures are reported through that collection.
		if (!internalIsStructurallyValid(valueObject, structuralFailures,  new HashMap<Object, Boolean>(), deepTraversal, beforeCreate)) {
			throw createAndLogEntityUtilityError(StringUtils.join(structuralFailures.iterator(), ERROR_SEPARATOR));
		}

		// When a collection is passed, constraint evaluation always returns true and failures are
		// gathered; a false return happens only when failedConstraints is null.
		if (!internalConstraintEvalWithExclusion(valueObject, constraintsToExclude, failedConstraints))
			return false;

		for (Property property : entity.getProperties()) {
			if (property.getStyle() != null && property.getStyle().getValidations().size() > 0) {
				// With a collection every property is checked so all messages are gathered; with
				// null the first failure ends validation.
				if (!internalValidateProperty(property, valueObject, failedConstraints) && failedConstraints == null){
					return false;
				}
			}
		}

		// A non-empty failure collection passed in by the caller also counts as invalid, even if
		// it held entries before this call.
		return (failedConstraints == null || failedConstraints.size() == 0);
	}

	private boolean internalConstraintEvalWithExclusion(Object valueObject, Collection<String> constraintsToExclude, Collection<String> failedConstraints) {
		for (Constraint constraint : entity.getConstraints()) {
			if (!(constraintsToExclude != null && constraintsToExclude.contains(constraint.getName()))) {
				if (!internalEvaluateConstraint(valueObject, constraint, failedConstraints) && failedConstraints == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Convienience method to validate a subset of the constraints on an entity.
	 *
	 * @param valueObject            value object to validate
	 * @param constraintsToEvaluate  Collection of names of constraints to validate on the Entity
	 * @param failedConstraints      Names of constraints that failed and their failure messages
	 * @param deepTraversal          True if the valueObject graph should be traversed
	 *
	 * @return true if the subset of constraints are valid
	 *
	 * @throws EntityUtilityException an error occurs while during evaluation or valueObject does not conform to entity
	 */
	public boolean validateSubsetOfConstraints(Object valueObject, Collection<String> constraintsToEvaluate, Collection<String> failedConstraints, boolean deepTraversal) {
		HashSet<String> structuralFailures = new HashSet<>();
		if (!isStructurallyValid(valueObject, structuralFailures, deepTraversal)) {
			throw createAndLogEntityUtilityError(StringUtils.join(structuralFailures.iterator(), ERROR_SEPARATOR));
		}
		for (String constraintName : constraintsToEvaluate) {
			Constraint constraint = entity.getConstraint(constraintName);
			if (constraint == null) {
				throw createAndLogEntityUtilityError("Constraint \"{0}\" requested for validation does not exist for Entity \"{1}\"", constraintName, entity.getName());
			}
			if (!internalEvaluateConstraint(valueObject, constraint, failedConstraints) && failedConstraints == null) {
				return false;
			}
		}
		return (failedConstraints == null || failedConstraints.size() == 0);
	}

	private boolean internalEvaluateConstraint(Object valueObject, Constraint constraint, Collection<String> failedConstraints) {
		// A constraint whose guard is false is treated as satisfied and not evaluated at all.
		boolean available = internalIsPropertyAvailable(constraint, valueObject);
		boolean invalidConstraint = false;
		HashSet<String> populatedSet = null;
		if (available) {
			populatedSet = new HashSet<>();
			// The constraint is evaluated as a derived property, so its evaluator must return a
			// Boolean and the result is also stored on the value object.
			invalidConstraint = !(Boolean) internalGetDerivedProperty(valueObject, valueObject, constraint.getName(), populatedSet);
		}
		if (available && invalidConstraint) {
			if (failedConstraints != null) {

				String defaultMessage = "Constraint \"" + constraint.getName() + "\" failed";

				PropertyEvaluatableStyle styleEvaluator = styleEvaluators.get(constraint.getName());
				PropertyEvaluatableMessage messageEvaluator = (styleEvaluator == null) ? null : styleEvaluator.getMessageEvaluator("error");
				if (messageEvaluator == null) {
					failedConstraints.add(defaultMessage);
				}
				else {
					// The same populated set is reused so the message expressions see the derived
					// values computed by the constraint without computing them again.
					String localizedMessage = internalCalculateMessageAspect(messageEvaluator, valueObject, defaultMessage, populatedSet);
					failedConstraints.add(localizedMessage);
				}
			}
			return false;
		}
		return true;
	}

	public void setPropertyUtil(PropertyUtility propertyUtil) {
		this.propertyUtil = propertyUtil;
	}

	public void setBuildContext(BuildContext context) {
		this.buildContext = context;
	}

	public BuildContext getBuildContext() {
		return buildContext;
	}

	public void setValueObjectRetriever(ValueObjectRetriever retriever) {
		this.valueObjectRetriever = retriever;
	}

	/**
	 * Validates a single data property's structure
	 *
	 * @param propertyName          Property to validate
	 * @param value                 Value to show is a structurally valid property
	 * @param structuralFailures    Any errors within the property structure
	 * @param deepTraversal			If true, traverse aggregation and updatable associations of the property if it is an association
	 *
	 * @return true if property is structurally valid
	 */
	public boolean validatePropertyStructure(String propertyName, Object value, Collection<String> structuralFailures, boolean deepTraversal) {
		Property property = entity.getProperty(propertyName);
		if (property == null) {
			throw createAndLogEntityUtilityError("Property \"{0}\" does not exist for entity \"{1}\"", propertyName, entity.getName());
		}
		if (!property.isData()) {
			throw createAndLogEntityUtilityError("Property \"{0}\" is not a data property of entity \"{1}\".  Structure may only be validated for data properties", propertyName, entity.getName());
		}
		return validatePropertyHelper(propertyName, internalGetPropertyHelper(value, propertyName), structuralFailures, new HashMap<Object, Boolean>(), deepTraversal, false);
	}

	private boolean validatePropertyHelper(String propertyName, Object value, Collection<String> structuralFailures, HashMap<Object, Boolean> visitedValues, boolean deepTraversal, boolean beforeCreate) {
		JavaTypeHelper typeHelper = new FullyQualifiedTypeHelper(model);
		DataProperty property = entity.getDataProperty(propertyName);
		Type propertyType = property.getType();
		String formattedTypeName = typeHelper.formatBoxed(propertyType);
		if (propertyType.isCollectionType()) {
			return validatePropertyHelperCollection(property, value, structuralFailures, visitedValues, deepTraversal, beforeCreate);
		}
		else if (propertyType.isEntity()) {
			return validatePropertyHelperEntity(property, value, structuralFailures, visitedValues, deepTraversal, beforeCreate);
		}
		else {
			if (value == null) {
				// Before creation, generated id properties may still be null; every other
				// non-optional property must hold a value.
				if (!property.isOptional() && (!(beforeCreate && property.isId() && property.isGenerated()))){

					String problem = MessageFormat.format("Property \"{0}\" of Entity \"{1}\" cannot be null", propertyName, entity.getName());
					if (checkNullAndAddToIfNot(structuralFailures, problem))
						return false;
				}
			}
			else {

				// The length limit applies only to the plain "string" type; subtypes with other
				// expressions are not length checked here.
				if (property.getLength() > 0 && "string".equals(property.getType().getExpression())) {
					String stringValue = (String) value;
					if (stringValue.length() > property.getLength()) {

						String problem = MessageFormat.format("Property \"{0}\" of Entity \"{1}\" exceeds its length limit of {2}", propertyName, entity.getName(), property.getLength());
						if (checkNullAndAddToIfNot(structuralFailures, problem))
							return false;
					}
				}

				// Blob values are not type checked, only checked against null.
				if (!(propertyType instanceof BlobType)) {
					try {
						Class<?> valueClass = Class.forName(formattedTypeName);
						if (!valueClass.isInstance(value)) {

							String problem = MessageFormat.format("Property \"{0}\" of Entity \"{1}\" can only be assigned to values of type \"{2}\"", propertyName, entity.getName(), formattedTypeName);
							if (checkNullAndAddToIfNot(structuralFailures, problem))
								return false;
						}
					}
					catch (ClassNotFoundException e) {

						String problem = MessageFormat.format("Unexpected ClassNotFoundException during property validation of Property \"{0}\" of Entity \"{1}\"", propertyName, entity.getName());
						if (checkNullAndAddToIfNot(structuralFailures, problem))
							return false;
					}
				}
			}
		}
		return structuralFailureReturnHelper(structuralFailures);
	}

	private boolean structuralFailureReturnHelper(Collection<String> structuralFailures) {
		return (structuralFailures == null || structuralFailures.size() == 0);
	}

	private boolean validatePropertyHelperEntity(DataProperty property, Object value, Collection<String> structuralFailures, HashMap<Object, Boolean> visitedValues, boolean deepTraversal, boolean beforeCreate) {
		Type propertyType = property.getType();
		if (value == null) {
			// A null association is accepted here, and a non-null association is only traversed
			// when deepTraversal is true.
			if (property.isAssociation())
				return true;
			if (property.isOptional())
				return true;

			String problem = MessageFormat.format("Property \"{0}\" of Entity \"{1}\" cannot be null", property.getName(), entity.getName());
			if (checkNullAndAddToIfNot(structuralFailures, problem))
				return false;
		}

		// Without deep traversal the related object is not checked; a required entity that is null
		// has already been recorded above and yields false here.
		if (!deepTraversal) {
			return structuralFailureReturnHelper(structuralFailures);
		}

		Entity relatedEntity = (Entity) propertyType;
		ConcreteEntityUtility assocEntityUtil = associatedEntityUtilities.get(relatedEntity.getName());
		return assocEntityUtil.internalIsStructurallyValid(value, structuralFailures, visitedValues, deepTraversal, beforeCreate);
	}

	/**
	 * Returns true only when no collection was given, which callers use as "fail immediately";
	 * with a collection the problem is recorded and checking continues.
	 */
	private boolean checkNullAndAddToIfNot(Collection<String> collection, String toAdd) {
		if (collection != null) {
			collection.add(toAdd);
		}
		else {
			return true;
		}
		return false;
	}

	@SuppressWarnings(RAWTYPES)
	private boolean validatePropertyHelperCollection(DataProperty property, Object value, Collection<String> structuralFailures, HashMap<Object, Boolean> visitedValues, boolean deepTraversal, boolean beforeCreate) {
		if (value == null) {
			if (!property.isOptional()) {
				String problem = MessageFormat.format("Property \"{0}\" of Entity \"{1}\" cannot be null", property.getName(), entity.getName());
				buildContext.info(problem);

				if (checkNullAndAddToIfNot(structuralFailures, problem))
					return false;
			}
			return structuralFailureReturnHelper(structuralFailures);
		}

		Type propertyType = property.getType();
		JavaTypeHelper typeHelper = new FullyQualifiedTypeHelper(model);

		// Only List values are accepted for collection properties, not other Collection types.
		if (!(value instanceof List)) {
			String problem = MessageFormat.format("Property \"{0}\" of Entity \"{1}\" must be a collection", property.getName(), entity.getName());
			buildContext.info(problem);

			// Unlike the other checks, a value that is not a List always stops checking of this
			// property, even when failures are being collected.
			checkNullAndAddToIfNot(structuralFailures, problem);
			return false;
		}

		Type collectionElementType = ((CollectionType) propertyType).getElementType();
		@SuppressWarnings(UNCHECKED)
		List<Object> listValue = (List<Object>) value;

		if (collectionElementType.isEntity()) {

			return internalEntityCollectionMemberValidity((Entity) collectionElementType, listValue, structuralFailures, visitedValues, property.getName(), deepTraversal, beforeCreate);
		}
		else {
			Type elementType = propertyType.getLeafType();
			String formattedBoxedBaseTypeName = typeHelper.formatBoxed(elementType);

			for (Object listMember : listValue) {

				// Element types must match the boxed class name exactly, so subclasses and null
				// elements are rejected.
				String memberType = (listMember == null) ? null : listMember.getClass().getName();
				if (!formattedBoxedBaseTypeName.equals(memberType)) {
					String problem = MessageFormat.format("All members of list representing Property \"{0}\" of Entity \"{1}\" must be \"{2}\"", property.getName(), entity.getName(), formattedBoxedBaseTypeName);
					buildContext.info(problem);

					if (checkNullAndAddToIfNot(structuralFailures, problem)) {
						return false;
					}
				}
			}
		}
		return structuralFailureReturnHelper(structuralFailures);
	}

	private boolean internalEntityCollectionMemberValidity(Entity collectionBase,
														   List<Object> collection,
														   Collection<String> structuralFailures,
														   HashMap<Object, Boolean> visitedValues,
														   String propertyName,
														   boolean deepTraversal,
														   boolean beforeCreate){

		boolean aggAssocPropsValid = true;
		// Elements are checked from last to first and the loop stops at the first element whose
		// deep check fails.
		int index = collection.size();
		ConcreteEntityUtility assocEntityUtil = associatedEntityUtilities.get(collectionBase.getName());
		while (index > 0 && aggAssocPropsValid) {
			index--;
			Object collValue = collection.get(index);
			if (collValue == null) {
				String problem = MessageFormat.format("Property \"{0}\" of Entity \"{1}\" is set to a sparse list.  Sparse collections are currently not supported", propertyName, entity.getName());
				buildContext.info(problem);

				if (checkNullAndAddToIfNot(structuralFailures, problem)) {
					return false;
				}
			}
			// A null element is still passed on in deep traversal; internalIsStructurallyValid
			// then builds no identity map and checks it with a null value.
			if (deepTraversal)
				aggAssocPropsValid = assocEntityUtil.internalIsStructurallyValid(collValue, structuralFailures, visitedValues, deepTraversal, beforeCreate);
		}
		return aggAssocPropsValid && structuralFailureReturnHelper(structuralFailures);
	}

	/**
	 * Helper method for isStructurallyValid which keeps a map of objects already visited, to short circuit on cycles
	 *
	 * @param value              The valueObject or aggregated object
	 * @param structuralFailures Any errors within the object structure
	 * @param visitedValues      The already visited values
	 * @param deepTraversal		 if true, do full traversal of aggregation and updatable association properties, otherwise only traverse the properties of the local entity
	 * @param beforeCreate		 if true, generated id properties may be null
	 * @return true if the valueObject is valid
	 */
	private boolean internalIsStructurallyValid(Object value, Collection<String> structuralFailures, HashMap<Object, Boolean> visitedValues, boolean deepTraversal, boolean beforeCreate) {

		boolean available;
		boolean propsValid = true;

		Map<String, Object> identityMap;
		if (value != null) {
			identityMap = getIdentityMap(value);
			// Without the entity name, instances of two entities whose id properties share names
			// and values would produce equal keys and the second would be skipped as already
			// visited.
			identityMap.put("___ENTITY_NAME", entity.getName()); // Used to distinguish flattened models that contain the same property names
		}
		else {
			identityMap = null;
		}

		// The entity name is always added, so a size above 1 means at least one id property
		// exists; objects without id properties are never recorded and are revisited each time
		// they are reached.
		if (identityMap != null && identityMap.size() > 1) {
			// Visited objects are keyed by the map of their id values plus the entity name, not by
			// object identity, so two distinct instances with equal ids of the same entity are
			// treated as one and only the first is checked.
			if (visitedValues.containsKey(identityMap)) {
				return true;
			}
		}
		if (identityMap != null && identityMap.size() > 1) {
			visitedValues.put(identityMap, true);
		}

		for (DataProperty property : entity.getDataProperties()) {

			available = true;
			// Only required properties with a guard are checked for availability; an unavailable
			// one may be absent. Optional properties skip the guard evaluation entirely.
			if (!property.isOptional() && property.hasGuard()) {
				try {
					available = internalIsPropertyAvailable(property, value);
				}
				catch (EntityUtilityException e) {
					// A guard that cannot be evaluated is recorded as a structural failure but the
					// property is still validated below.
					propsValid = false;
					String problem = MessageFormat.format("Unable to evaluate if property \"{0}\" is available: {1}", property.getName(), e.getMessage());
					if (checkNullAndAddToIfNot(structuralFailures, problem)) {
						return propsValid;
					}
				}
			}

			if (!available) {
				continue;
			}

			propsValid &= validatePropertyHelper(property.getName(), internalGetPropertyHelper(value, property.getName()), structuralFailures, visitedValues, deepTraversal, beforeCreate);
			// With no failure collection the loop stops at the first invalid property; otherwise
			// every property is checked so all problems are reported.
			if (!propsValid && structuralFailures == null) {
				break;
			}
		}
		return propsValid;
	}

	public boolean isStructurallyValid(Object value, Collection<String> structuralFailures, boolean deepTraversal) {
		return internalIsStructurallyValid(value, structuralFailures, new HashMap<Object, Boolean>(), deepTraversal, false);
	}

	public Iterator<Property> getAvailableProperties(final Object value) {
		Iterable<Property> filtered = IterableUtil.filter(entity.getProperties(), getPropertyAvailablePredicate(value));
		return filtered.iterator();
	}

	Predicate<Property>	getPropertyAvailablePredicate(final Object value) {
		return new Predicate<Property>() {
			@Override
			public boolean evaluate(Property property) {
				return ConcreteEntityUtility.this.internalIsPropertyAvailable(property, value);
			}
		};
	}

	/*********************************
	 * Begin setup related methods
	 *********************************/

	/**
	 * Retrieve an identity map representation for the root valueObject
	 * @param value			supplied valueObject
	 * @return	id map for the supplied valueObject
	 */
	public Map<String, Object> getIdentityMap(Object value) {
		// Id values that are null are kept in the map, which allows it to be built for objects
		// that have not yet been created.
		if (value == null)
			throw createAndLogEntityUtilityError("Value object argument to getIdentityMap of EntityUtility may not be null");

		HashMap<String, Object> idMap = new HashMap<>();
		for (IdProperty idProp : entity.getIdProperties()) {
			idMap.put(idProp.getName(), internalGetPropertyHelper(value, idProp.getName()));
		}

		return idMap;
	}

	public void setAllModelServicesImpl(AllModelServices allModelServicesImpl) {
		this.allModelServicesImpl = allModelServicesImpl;
	}

	public void setEntityMethodsImpl(EntityMethods entityMethodsImpl) {
		this.entityMethods = entityMethodsImpl;
		// The current propertyUtil is handed on at this point, so setPropertyUtil has to be called
		// before this method for the methods object to receive it.
		this.entityMethods.setPropertyUtil(propertyUtil);
		this.entityMethods.setEntityUtility(this);
	}

	public void setModelServiceImpl(String serviceName, ModelService modelServiceImpl) {
		this.serviceImplementations.put(serviceName, modelServiceImpl);
	}

	@SuppressWarnings({ RAWTYPES, UNCHECKED })
	public Object internalEvaluateFunction(String serviceName, String functionName, AddAndReturnList arguments) {
		HashMap<String, Object> argumentMap = new HashMap<>();
		Service service = model.getService(serviceName);
		Function function = service.getFunction(functionName);

		// Arguments are matched to parameter names by position; a list shorter than the arity
		// would fail on get.
		for (int index = 0; index < function.getSignature().getArity(); index++) {
			String argName = function.getSignature().getParameterName(index);
			// A specific implementation registered for the service takes precedence over the
			// shared fallback for all services.
			argumentMap.put(argName, arguments.get(index));
		}

		Object evaluationResult ;

		ModelService serviceImpl = serviceImplementations.get(serviceName);
		if (serviceImpl != null) {
			evaluationResult = serviceImpl.evaluate(functionName, argumentMap);
		}
		else if (allModelServicesImpl != null) {
			evaluationResult = allModelServicesImpl.evaluate(model, serviceName, functionName, argumentMap, propertyUtil);
		}
		else {
			throw createAndLogEntityUtilityError("Function \"{0}\" of service \"{1}\" cannot be evaluated by Entity Utility for \"{2}\" because no implementation has been provided", functionName, serviceName, entity.getName());
		}
		return evaluationResult;
	}

	@SuppressWarnings(UNUSED_DECLARATION)
	public Object internalEvaluateMethod(String methodName, Object valueObject, AddAndReturnList arguments) {

		Method[] javaMethods = valueObject.getClass().getMethods();

		Object evaluationResult;

		for (Method m : javaMethods) {
			// The first public method with this name is invoked, whatever its parameter count or
			// types; overloads are not distinguished.
			if (m.getName().equals(methodName)) {
				try {
					return m.invoke(valueObject, arguments.toArray());
				}
				catch (IllegalAccessException e) {
					throw createAndLogEntityUtilityError("Method \"{0}\" cannot be evaluated by Entity Utility for \"{1}\": {2}", methodName, entity.getName(), e.toString());
				}
				catch (InvocationTargetException e) {
					throw createAndLogEntityUtilityError("Method \"{0}\" cannot be evaluated by Entity Utility for \"{1}\": {2}", methodName, entity.getName(), e.getCause().toString());
				}
			}
		}

		// Only when the value object's class has no public method of this name are the entity
		// methods consulted.
		if (entityMethods != null) {
			HashMap<String, Object> argumentMap = new HashMap<>();
			fiber.core.api.entity.Method method = entity.getMethod(methodName);

			for (int index = 0; index < method.getSignature().getArity(); index++) {
				String argName = method.getSignature().getParameterName(index);
				argumentMap.put(argName, arguments.get(index));
			}

			evaluationResult = entityMethods.evaluate(methodName, valueObject, argumentMap);
		}
		else {
			throw createAndLogEntityUtilityError("Method \"{0}\" cannot be evaluated by Entity Utility for \"{1}\" because no implementation has been provided", methodName, entity.getName());
		}
		return evaluationResult;
	}


	public EntityUtility getAssociatedEntityUtility(String entityName) {
		return associatedEntityUtilities.get(entityName);
	}

	/**
	 * Given a Collection of properties, validate their styles and evaluate relevant constraints as well as their dependencies
	 *
	 * @param valueObject           the value object
	 * @param propertiesOfInterest  Collection of property names
	 * @param failedConstraints     constraints to check
	 * @param deepTraversal			if true, evaluate aggregation or updatable association properties of the constraints
	 *
	 * @return					true if the constraints, styles and properties are valid for the valueObject
	 */
	public boolean validateRelevantToProperties(Object valueObject, Collection<String> propertiesOfInterest, Collection<String> failedConstraints, boolean deepTraversal) {

		HashSet<DerivedProperty> relatedDerivedProps = new HashSet<>();
		for (String propertyName : propertiesOfInterest) {
			Property property = entity.getProperty(propertyName);
			if (property == null) {
				String problem = MessageFormat.format("Property \"{0}\" listed as one of the properties of interest for validateRelevantToProperties is not a property of Entity \"{1}\"", propertyName, entity.getName());
				// An unknown property name only logs a warning and is ignored, so the other
				// properties are still validated.
				buildContext.warn(problem);
			}
			else {
				if (property.getStyle() != null && property.getStyle().getValidations().size() > 0) {
					if (!internalValidateProperty(property, valueObject, failedConstraints) && failedConstraints == null)
						return false;
				}
				// Dependent properties are looked up transitively, and only those that are
				// constraints are evaluated below.
				relatedDerivedProps.addAll(entity.getDependentProperties(entity.getProperty(propertyName), true));
			}
		}
		List<DerivedProperty> relatedConstraints = IterableUtil.filterCollection(relatedDerivedProps, EntityImpl.isConstraint);
		Transformer getName = TransformerUtils.invokerTransformer("getName");
		Collection<String> relevantConstraintNames = IterableUtil.transformCollection(relatedConstraints, getName);

		if (!validateSubsetOfConstraints(valueObject, relevantConstraintNames, failedConstraints, deepTraversal) && failedConstraints == null) {
			return false;
		}

		return (failedConstraints == null || failedConstraints.size() == 0);
	}

	/**
	 * Processes all derived properties and populates the valueObject.  For create operations, just pass in the created valueObject to have
	 * it fully populated with derived properties.
	 *
	 * @param valueObject the value object to evaluate and populate
	 */
	public void populateDerivedProperties(Object valueObject) {
		populateDerivedProperties(valueObject, valueObject);
	}

	/**
	 * Destroy references to utilities and dependent classes
	 */
	public void destroy() {
		// After this call every other method fails, because the maps, model and entity are set to
		// null.
		associatedEntityUtilities.clear();
		associatedEntityUtilities = null;
		propertyEvaluators.clear();
		propertyEvaluators = null;
		isAvailableEvaluators.clear();
		isAvailableEvaluators = null;
		styleEvaluators.clear();
		styleEvaluators = null;

		model = null;
		entity = null;
	}

	public boolean validateProperty(String propertyName, Object value, Collection<String> validationFailures) {
		Property requestedProperty = entity.getProperty(propertyName);
		if (requestedProperty == null) {
			throw createAndLogEntityUtilityError("Validation of property \"{0}\" requested from EntityUtility but property does not exist for Entity \"{1}\"", propertyName, entity.getName());
		}
		return internalValidateProperty(requestedProperty, value, validationFailures);
	}

	private boolean internalValidateProperty(Property requestedProperty, Object value, Collection<String> validationFailures) {
		// Properties without style validations are always valid
		if (requestedProperty.getStyle() == null || requestedProperty.getStyle().getValidations().size() == 0)
			return true;

		boolean overallValidationResult = true;
		PropertyEvaluatableStyle styleEvaluatable = styleEvaluators.get(requestedProperty.getName());
		if (styleEvaluatable == null) {
			throw createAndLogEntityUtilityError("No validation evaluator generated for property \"{0}\" of entity \"{1}\"", requestedProperty.getName(), entity.getName());
		}
		HashSet<String> setProperties = new HashSet<>();
		for (PropertyEvaluatableValidation evaluatableValidation : styleEvaluatable.getAllValidations()) {
			PropertyEvaluatable evaluatable = evaluatableValidation.getValidationExpression();
			Boolean validationResult = (Boolean) evaluatable.evaluate(value, value, setProperties);
			//Short circuit evaluation bad - all evaluatable messages must be evaluated
			overallValidationResult = overallValidationResult && validationResult;
			if (!validationResult) {
				if (validationFailures != null) {
					String defaultMessage = "Validation for property \"" + requestedProperty.getName() + "\" failed";

					String localizedMessage = internalCalculateMessageAspect(evaluatableValidation, value, defaultMessage, setProperties);
					validationFailures.add(localizedMessage);
				}
			}

		}
		return overallValidationResult;
	}

	private String internalCalculateMessageAspect(PropertyEvaluatableMessage evaluatableMessage, Object value, String defaultMessage, HashSet<String> setProperties) {
		String localizedMessage = null;
		// The message is chosen in order: bundle and key, then the text expression, then the
		// default; a missing bundle or key only logs a warning and falls through.
		if (evaluatableMessage.getBundle() != null && evaluatableMessage.getKey() != null) {
			String bundle = (String) evaluatableMessage.getBundle().evaluate(value, value, setProperties);
			String key = (String) evaluatableMessage.getKey().evaluate(value, value, setProperties);
			try {
				ResourceBundle resourceBundle = ResourceBundle.getBundle(bundle);
				localizedMessage = resourceBundle.getString(key);
				if (evaluatableMessage.getTokens() != null) {
					List tokens = (List) evaluatableMessage.getTokens().evaluate(value, value, setProperties);
					// Tokens fill the {n} placeholders of the bundle text by position; text taken
					// from the text expression is not formatted.
					localizedMessage = MessageFormat.format(localizedMessage, tokens.toArray());
				}
			}
			catch (MissingResourceException mre) {
				String problem = MessageFormat.format("Error retrieving message \"{0}\" from bundle \"{1}\" : {2}", key, bundle, mre.getLocalizedMessage());
				buildContext.warn(problem);
			}
		}
		if (localizedMessage == null && evaluatableMessage.getText() != null) {
			localizedMessage = (String) evaluatableMessage.getText().evaluate(value, value, setProperties);
		}
		if (localizedMessage == null) {
			localizedMessage = defaultMessage;
		}
		return localizedMessage;
	}

	public String getMessageAspect(String propertyName, String messageName, Object value) {
		String returnString = "";

		Property property = entity.getProperty(propertyName);
		if (property == null) {
			String problem = MessageFormat.format("Style aspect requested for \"{0}\", but that property does not exist for Entity \"{1}\"", propertyName, entity.getName());
			buildContext.warn(problem);
			return returnString;
		}
		if (property.getStyle() == null) {
			String problem = MessageFormat.format ("Style aspect requested for \"{0}\" of entity \"{1}\", but there is no style applied to that property", propertyName, entity.getName());
			buildContext.warn(problem);
			return returnString;
		}

		PropertyEvaluatableStyle styleEvaluator = styleEvaluators.get(propertyName);
		if (styleEvaluator == null) {
			throw createAndLogEntityUtilityError("No validation evaluator generated for property \"{0}\" of entity \"{1}\"", propertyName, entity.getName());
		}

		PropertyEvaluatableMessage messageEvaluator = styleEvaluator.getMessageEvaluator(messageName);
		if (messageEvaluator == null) {
			if (property.getStyle().getMessageAspect(messageName) == null) {
				String problem = MessageFormat.format("Style aspect, \"{2}\", requested for \"{0}\" of Entity \"{1}\", but is no defined in the style of that property", propertyName, entity.getName(), messageName);
				buildContext.warn(problem);
				return returnString;
			}
			else {
				throw createAndLogEntityUtilityError("No validation evaluator generated for property \"{0}\" of entity \"{1}\"", propertyName, entity.getName());
			}
		}

		// An empty string is the default, so a message that resolves to nothing yields "" rather
		// than null.
		return internalCalculateMessageAspect(messageEvaluator, value, returnString, new HashSet<String>());
	}

	public String formatWithDisplayMask(String propertyName, Object value) {

		Property property = entity.getProperty(propertyName);
		PropertyEvaluatable evaluator = validatePropertyForMasking(propertyName, "display-mask");

		HashSet<String> populatedProperties = new HashSet<>();

		// Masks use the JVM default locale, so the same mask may give different output on machines
		// with other locale settings.
		PictureFmt pictureFormat = new PictureFmt(Locale.getDefault().toString());

		Type type = property.getType();
		String maskString = (String) evaluator.evaluate(value, value, populatedProperties);
		Mask mask = property.getStyle().getDisplayMask();

		StringBuilder result = new StringBuilder();
		if (type.equals(DateTypeImpl.getInstance())) {
			Date propertyValue;
			if (property.isData()) {
				propertyValue = (Date) internalGetProperty(value, propertyName);
			}
			else {

				propertyValue = (Date) internalGetDerivedProperty(value, value, propertyName, populatedProperties);
			}
			if (propertyValue == null)
				return null;

			// Dates are first written in a canonical form chosen by the mask's data type, then
			// reformatted with the mask; for example a date mask gives "2020-01-31".
			DateFormat myFormatter = getCanonicalFormatterForDateType(propertyName, mask);
			String canonicalForm = myFormatter.format(propertyValue);
			pictureFormat.format(canonicalForm, maskString, result);
		}
		else if (type.isNumericType() || type.isSubtypeOf(StringTypeImpl.getInstance())) {
			Object propertyValue;
			if (property.isData()) {
				propertyValue = internalGetProperty(value, propertyName);
			}
			else {
				propertyValue = internalGetDerivedProperty(value, value, propertyName, populatedProperties);
			}
			if (propertyValue == null)
				return null;

			// Numbers and strings go through toString, so the numeric formatter receives the Java
			// text form of the value.
			String canonicalForm = propertyValue.toString();
			if (type.isNumericType()) {
				PictureFmt.formatNumeric(canonicalForm, maskString, Locale.getDefault().toString(), result);
			}
			else {
				PictureFmt.formatText(canonicalForm, maskString, Locale.getDefault().toString(), result);
			}
		}
		else {
			throw createAndLogEntityUtilityError("Property \"{0}\" of entity \"{1}\" is of a type that does not support masking", propertyName, entity.getName());
		}
		return result.toString();
	}

	private DateFormat getCanonicalFormatterForDateType(String propertyName, Mask mask) {
		DateFormat myFormatter;

		if (mask.getMaskDataType() == MaskImpl.MaskDataType.DATE) {
			myFormatter = new SimpleDateFormat(CANONICAL_DATE_MASK);
		}
		else if (mask.getMaskDataType() == MaskImpl.MaskDataType.TIME) {
			myFormatter = new SimpleDateFormat(CANONICAL_TIME_MASK);
		}
		else if (mask.getMaskDataType() == MaskImpl.MaskDataType.DATETIME) {
			myFormatter = new SimpleDateFormat(CANONICAL_DATETIME_MASK);
		}
		else {
			throw createAndLogEntityUtilityError("Property \"{0}\" of entity \"{1}\" is of date type but its mask is not a valid date mask", propertyName, entity.getName());
		}
		return myFormatter;
	}

	private PropertyEvaluatable validatePropertyForMasking(String propertyName, String maskType) {
		Property property = entity.getProperty(propertyName);
		if (property == null) {
			throw createAndLogEntityUtilityError("Style aspect requested for \"{0}\", but that property does not exist for Entity \"{1}\"", propertyName, entity.getName());
		}

		// Either mask type is checked here, but the message below refers to a missing style in
		// both cases.
		if (property.getStyle() == null || property.getStyle().getMaskByType(maskType) == null) {

			throw createAndLogEntityUtilityError("Style aspect requested for \"{0}\" of entity \"{1}\", but there is no style applied to that property", propertyName, entity.getName());
		}

		PropertyEvaluatable evaluator = null;
		if (styleEvaluators.get(propertyName) != null) {
			if ("display-mask".equals(maskType)) {
				evaluator = styleEvaluators.get(propertyName).getDisplayMask();
			}
			else {
				evaluator = styleEvaluators.get(propertyName).getEditMask();
			}

		}
		if (evaluator == null) {
			throw createAndLogEntityUtilityError("No validation evaluator generated for property \"{0}\" of entity \"{1}\"", propertyName, entity.getName());
		}
		return evaluator;
	}

	public String parseWithEditMask(String inputValue, String propertyName, Object valueObject, boolean setValue) {

		Property property = entity.getProperty(propertyName);
		PropertyEvaluatable evaluator = validatePropertyForMasking(propertyName, "edit-mask");

		HashSet<String> populatedProperties = new HashSet<>();

		PictureFmt pictureFormat = new PictureFmt(Locale.getDefault().toString());

		Type type = property.getType();
		String maskString = (String) evaluator.evaluate(valueObject, valueObject, populatedProperties);

		boolean parseSuccess = false;
		StringBuilder result = new StringBuilder();

		// Slot 3 is filled only when a set fails, with the exception message for the shared error
		// pattern.
		Object[] args = new Object[4];
		args[0] = inputValue;
		args[1] = propertyName;
		args[2] = entity.getName();

		if (type.equals(DateTypeImpl.getInstance())) {
			parseSuccess = parseDateWithEditMask(inputValue, propertyName, valueObject, setValue, property, pictureFormat, maskString, parseSuccess, result, args);
		}
		else if (type.isNumericType()) {
			// The parse result is still written below even if parsing failed; only the return
			// value reflects parseSuccess.
			parseSuccess = PictureFmt.parseNumeric(inputValue, maskString, Locale.getDefault().toString(), result);

			if (setValue) {
				JavaTypeHelper typeHelper = new FullyQualifiedTypeHelper(model);
				String formattedTypeName = typeHelper.formatBoxed(type);
				try {
					Class<?> targetClass = Class.forName(formattedTypeName);
					Class<?>[] parameterTypes = { String.class };

					// The boxed numeric class must provide a static valueOf(String), for example
					// Integer.valueOf("42").
					Method valueOfMethod = targetClass.getMethod(JAVA_NUMERIC_FROM_STRING_METHOD, parameterTypes);
					internalSetProperty(valueObject, propertyName, valueOfMethod.invoke(null, result.toString()));
				}
				catch (ClassNotFoundException e) {
					args[3] = e.getLocalizedMessage();
					// A failure to set the value is logged as an error but not thrown, so the
					// method still returns the parsed text when parsing succeeded.
					handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" could not be set via its edit mask due to: {3}", args);
				}
				catch (SecurityException e) {
					args[3] = e.getLocalizedMessage();
					handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" could not be set via its edit mask due to: {3}", args);
				}
				catch (NoSuchMethodException e) {
					args[3] = e.getLocalizedMessage();
					handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" could not be set via its edit mask due to: {3}", args);
				}
				catch (InvocationTargetException e) {
					args[3] = e.getLocalizedMessage();
					handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" could not be set via its edit mask due to: {3}", args);
				}
				catch (IllegalAccessException e) {
					args[3] = e.getLocalizedMessage();
					handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" could not be set via its edit mask due to: {3}", args);
				}
			}
		}
		else if (type.isSubtypeOf(StringTypeImpl.getInstance())) {
			parseSuccess = PictureFmt.parseText(inputValue, maskString, Locale.getDefault().toString(), result);

			if (setValue) {
				internalSetProperty(valueObject, propertyName, result.toString());
			}
		}
		else {
			throw createAndLogEntityUtilityError("Property \"{0}\" of entity \"{1}\" is of a type that does not support masking", propertyName, entity.getName());
		}
		if (parseSuccess) {
			return result.toString();
		}
		return null;
	}

	private boolean parseDateWithEditMask(String inputValue, String propertyName, Object valueObject, boolean setValue, Property property, PictureFmt pictureFormat, String maskString, boolean parseSuccess, StringBuilder result, Object[] args) {

		pictureFormat.parse(inputValue, maskString, result);

		// Date parsing counts as successful whenever the result is not blank; the parse call's own
		// status is not used.
		if (!(result.toString().trim().equals("")))
			parseSuccess = true;

		if (setValue) {
			// The canonical form is chosen from the edit mask that the input was parsed with.
			Mask mask = property.getStyle().getMaskByType("edit-mask");
			DateFormat myFormatter = getCanonicalFormatterForDateType(propertyName, mask);
			try {
				internalSetProperty(valueObject, propertyName, myFormatter.parse(result.toString()));
			}
			catch (ParseException e) {
				args[3] = e.getLocalizedMessage();
				handleEditMaskSetException("Value \"{0}\" for property \"{1}\" of entity \"{2}\" could not be set via its edit mask due to: {3}", args);
			}
		}
		return parseSuccess;
	}

	private void handleEditMaskSetException(String error, Object[] args) {

		String problem = MessageFormat.format(error, args);
		buildContext.error(problem);
	}

}
