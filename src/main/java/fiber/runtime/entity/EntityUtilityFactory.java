/*
 * Builds a ConcreteEntityUtility for every entity in a model and links each one to all the others.
 * Every derived expression, guard, validation, message part and mask picture is then turned into a
 * generated Java class. A Generator is walked over the model twice. The first walk records one
 * source per term, the sources are compiled together in memory, and the second walk loads and
 * instantiates the classes and registers them. Evaluator names come from a counter that both walks
 * reset and advance in the same order, which is how each compiled class finds its term again.
 */
package fiber.runtime.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.style.Mask;
import fiber.core.api.style.MessageAspect;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.Term;
import fiber.gen.java.FullyQualifiedTypeHelper;
import fiber.runtime.entity.style.PropertyEvaluatableMessage;
import fiber.runtime.entity.style.PropertyEvaluatableStyle;
import fiber.runtime.entity.style.PropertyEvaluatableValidation;
import fiber.runtime.gen.RuntimeTermFormatter;
import fiber.runtime.property.PropertyUtility;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Creates the utilities of all entities of a model, with an evaluator generated and compiled for every expression.
 */
public final class EntityUtilityFactory {

    /**
     * Every generated class lives in this package, which makes its binary name the key for both
     * the source map and the class bytes.
     */
    private static final String PACKAGE = "fiber.generated";

    private EntityUtilityFactory() {
    }

    // The utilities by entity name
    public static Map<String, EntityUtility> createEntityUtilities(Model model, BuildContext buildContext) {
        // Typed with the concrete class so that package-level registration methods can be called;
        // the result is copied to the interface type at the end.
        Map<String, ConcreteEntityUtility> utilities = new HashMap<>();
        for (Entity entity : model.getEntities()) {
            ConcreteEntityUtility utility = new ConcreteEntityUtility();
            // The model and entity are given to the utility before its context and property
            // utility.
            utility.initialize(model, entity);
            utility.setBuildContext(buildContext);
            utility.setPropertyUtil(new PropertyUtility());
            utilities.put(entity.getName(), utility);
        }
        for (ConcreteEntityUtility utility : utilities.values()) {
            // Every utility is registered with every utility, itself included, under each entity's
            // name. This lets evaluators reach utilities of associated entities.
            utilities.forEach(utility::registerAssociatedUtility);
        }
        // The first pass writes the source of every evaluator; the second registers the compiled ones, met in the same order
        Generator generator = new Generator(model, buildContext);
        registerEvaluators(model, utilities, generator);
        generator.compile();
        // This second call runs after compile, so every evaluator call now returns a real
        // instance, and each registration replaces the null stored by the first pass.
        registerEvaluators(model, utilities, generator);
        return new HashMap<>(utilities);
    }

    /**
     * Must make the same evaluator calls in the same order on every pass. Resetting count here
     * makes the second pass ask for Evaluator0, Evaluator1 and so on, exactly as the first pass
     * named them.
     */
    private static void registerEvaluators(Model model, Map<String, ConcreteEntityUtility> utilities, Generator generator) {
        generator.count = 0;
        for (Entity entity : model.getEntities()) {
            ConcreteEntityUtility utility = utilities.get(entity.getName());
            // Must come before any evaluator call for the entity, because the formatter writes
            // references relative to this entity and the utility is handed to the constructors.
            generator.startEntity(entity, utility);
            for (DerivedProperty property : entity.getDerivedProperties()) {
                // In the first pass the generator returns null here, so a null evaluator is
                // registered until the second pass.
                utility.registerEvaluator(property.getName(), generator.evaluator(property.getExpression()));
            }
            for (Property property : entity.getProperties()) {
                if (property.hasGuard()) {
                    // Only guarded properties get an availability evaluator.
                    utility.registerAvailabilityEvaluator(property.getName(), generator.evaluator(property.getGuard()));
                }
                Style style = property.getStyle();
                if (style != null) {
                    // The style's validations keep their order in this list.
                    List<PropertyEvaluatableValidation> validations = new ArrayList<>();
                    for (Validation validation : style.getValidations()) {
                        validations.add(new PropertyEvaluatableValidation(generator.evaluator(validation.getExpression()),
                                generator.evaluator(validation.getBundle()), generator.evaluator(validation.getKey()),
                                generator.evaluator(validation.getTokens()), generator.evaluator(validation.getText())));
                    }
                    Map<String, PropertyEvaluatableMessage> messages = new HashMap<>();
                    // Each message aspect is stored under its own name, such as "error", and each
                    // part is compiled separately.
                    for (Map.Entry<String, MessageAspect> aspect : style.getMessageAspects().entrySet()) {
                        MessageAspect message = aspect.getValue();
                        messages.put(aspect.getKey(), new PropertyEvaluatableMessage(generator.evaluator(message.getBundle()),
                                generator.evaluator(message.getKey()), generator.evaluator(message.getTokens()), generator.evaluator(message.getText())));
                    }
                    // Masks are fetched by type name. A missing mask yields a null picture, and
                    // evaluator then returns null without taking a number.
                    utility.registerStyleEvaluator(property.getName(), new PropertyEvaluatableStyle(validations, messages,
                            generator.evaluator(picture(style.getMaskByType("display-mask"))), generator.evaluator(picture(style.getMaskByType("edit-mask")))));
                }
            }
        }
    }

    /**
     * Lets a missing mask flow into evaluator as a null term.
     */
    private static Term picture(Mask mask) {
        return (mask == null) ? null : mask.getPicture();
    }

    // Writes each expression as a class implementing PropertyEvaluatable, compiles them all at once and creates them
    private static final class Generator {

        private final Model model;

        private final BuildContext buildContext;

        /**
         * Keyed by the fully qualified class name; insertion order follows the order in which
         * evaluators were requested.
         */
        private final Map<String, String> sources = new LinkedHashMap<>();

        /**
         * Stays null until compile succeeds, and evaluator uses this to tell which pass it is in.
         */
        private ClassLoader loader;

        /**
         * Replaced for each entity, so references are written relative to the entity being walked.
         */
        private RuntimeTermFormatter formatter;

        private ConcreteEntityUtility utility;

        /**
         * The next evaluator number. Package-private so that registerEvaluators can reset it
         * before each pass.
         */
        private int count;

        Generator(Model model, BuildContext buildContext) {
            this.model = model;
            this.buildContext = buildContext;
        }

        void startEntity(Entity entity, ConcreteEntityUtility entityUtility) {
            formatter = new RuntimeTermFormatter(new FullyQualifiedTypeHelper(model), model, buildContext, entity);
            utility = entityUtility;
        }

        // Before compiling, writes the source and returns null; after, returns the compiled evaluator
        PropertyEvaluatable evaluator(Term term) {
            // The null check comes before count++, so absent terms use up no number in either
            // pass.
            if (term == null) {
                return null;
            }
            // Example: the first term requested becomes fiber.generated.Evaluator0, and the
            // counter moves to 1.
            String name = "Evaluator" + count++;
            if (loader == null) {
                // The body returns the formatted term. The names entityUtility, inValueObject,
                // outValueObject and populatedSet in the source must match the names the formatter
                // writes. A primitive result is autoboxed to Object.
                sources.put(PACKAGE + "." + name, "package " + PACKAGE + ";\n\n"
                        + "public class " + name + " implements fiber.runtime.entity.PropertyEvaluatable {\n"
                        + "    private final fiber.runtime.entity.ConcreteEntityUtility entityUtility;\n"
                        + "    public " + name + "(fiber.runtime.entity.ConcreteEntityUtility entityUtility) {\n"
                        + "        this.entityUtility = entityUtility;\n"
                        + "    }\n"
                        + "    public Object evaluate(Object inValueObject, Object outValueObject, java.util.HashSet<String> populatedSet) {\n"
                        + "        return " + term.accept(formatter) + ";\n"
                        + "    }\n"
                        + "}\n");
                return null;
            }
            try {
                // Loads the class compiled under the same name and calls its one-argument
                // constructor with the current entity's utility.
                return (PropertyEvaluatable) loader.loadClass(PACKAGE + "." + name).getConstructor(ConcreteEntityUtility.class).newInstance(utility);
            }
            catch (ReflectiveOperationException e) {
                // Reflection failures, such as a class missing from the compiled output, are
                // rethrown as the unchecked exception with the original message.
                throw new EntityUtilityException(e.toString());
            }
        }

        void compile() {
            // javac refuses a call without sources, and a model without expressions needs no evaluator
            if (sources.isEmpty()) {
                return;
            }
            // The compiler comes from the running JDK and is used entirely in memory.
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            List<JavaFileObject> units = new ArrayList<>();
            // Each source is served from memory under a memory: URI, not read from a file.
            sources.forEach((className, source) -> units.add(new SimpleJavaFileObject(uri(className, JavaFileObject.Kind.SOURCE), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source;
                }
            }));
            // Filled by the file manager below; holds the class bytes by binary class name.
            Map<String, ByteArrayOutputStream> classes = new HashMap<>();
            // Wraps the standard file manager only for output, so every class file the compiler
            // writes lands in the classes map instead of on disk.
            JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(compiler.getStandardFileManager(null, null, null)) {
                @Override
                public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
                    return new SimpleJavaFileObject(uri(className, kind), kind) {
                        @Override
                        public OutputStream openOutputStream() {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            classes.put(className, bytes);
                            return bytes;
                        }
                    };
                }
            };
            // Collects compiler messages so that a failure can report them all in one message.
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
            // The generated classes see the project's own classes, wherever they were loaded from
            List<String> options = List.of("-classpath", ownClassPath());
            // A failed compilation is reported to the build context and then thrown, and no loader
            // is created. A second evaluator pass would therefore still only write sources.
            if (!compiler.getTask(null, fileManager, diagnostics, options, null, units).call()) {
                String problem = "Generated evaluators do not compile: " + diagnostics.getDiagnostics();
                buildContext.error(problem);
                throw new EntityUtilityException(problem);
            }
            // The parent is the loader of the runtime classes, so generated code can link to them.
            // findClass runs only after the parent fails to find a class, and then it serves the
            // generated class from memory.
            loader = new ClassLoader(ConcreteEntityUtility.class.getClassLoader()) {
                @Override
                protected Class<?> findClass(String className) throws ClassNotFoundException {
                    ByteArrayOutputStream bytes = classes.get(className);
                    if (bytes == null) {
                        throw new ClassNotFoundException(className);
                    }
                    // Defines the class from the whole byte array the compiler wrote.
                    return defineClass(className, bytes.toByteArray(), 0, bytes.size());
                }
            };
        }

        private static URI uri(String className, JavaFileObject.Kind kind) {
            return URI.create("memory:///" + className.replace('.', '/') + kind.extension);
        }

        private static String ownClassPath() {
            try {
                // The code source location of the runtime classes, as a file-system path: a
                // directory or an archive.
                return Paths.get(ConcreteEntityUtility.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
            }
            catch (URISyntaxException e) {
                throw new EntityUtilityException(e.toString());
            }
        }
    }
}
