/*
 * Gives access to a model's entities and looks up its services by name.
 */
package fiber.core.api;

import fiber.core.api.entity.Entity;
import fiber.core.api.service.Service;

import java.util.Collection;

public interface Model {

    Service getService(String name);

    Collection<Entity> getEntities();
}
