/*
 * A model filled in by chained addEntity and addService calls, then read through the Model
 * interface.
 */
package fiber.core.impl;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.service.Service;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModelImpl implements Model {

    /**
     * Linked map: getEntities follows add order, and re-adding a name replaces the entity in its
     * first slot.
     */
    private final Map<String, Entity> entities = new LinkedHashMap<>();

    private final Map<String, Service> services = new HashMap<>();

    public ModelImpl addEntity(Entity entity) {
        entities.put(entity.getName(), entity);
        return this;
    }

    public ModelImpl addService(String name, Service service) {
        services.put(name, service);
        return this;
    }

    public Service getService(String name) {
        return services.get(name);
    }

    public Collection<Entity> getEntities() {
        return entities.values();
    }
}
