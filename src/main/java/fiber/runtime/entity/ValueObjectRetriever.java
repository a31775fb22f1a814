package fiber.runtime.entity;

import fiber.core.api.entity.Entity;

import java.util.Map;

// Fetches what a value object of a persistent entity lacks, by its identity
public interface ValueObjectRetriever {

    Object getProperty(Entity entity, Map<String, Object> identityMap, String propertyName);

    Object getObject(Entity entity, Map<String, Object> identityMap);
}
