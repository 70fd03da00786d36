// Stand-in for the IntelliJ Platform: Application with EDT scheduling, a service registry and JSON-persisted state.
package com.intellij.openapi.application;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;

import javax.swing.SwingUtilities;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Application is a concrete class in this stub, while in IntelliJ it is an interface with a
 * platform implementation behind it.
 */
public class Application {
    private static final Logger LOG = Logger.getInstance(Application.class);

    private final Map<Class<?>, Class<?>> registry = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Set<Class<?>> creating = new HashSet<>();
    /** Created persistent components, by storage name. */
    private final Map<PersistentStateComponent<?>, String> persistent = new LinkedHashMap<>();
    private final ObjectMapper mapper = JsonMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .build();

    Application() {
        Thread hook = new Thread(this::saveSettings, "save-settings-on-exit");
        Runtime.getRuntime().addShutdownHook(hook);
    }

    public void invokeLater(Runnable runnable) {
        // The runnable goes straight onto the Swing queue with no modality state, so it can run
        // while a modal dialog is open, unlike IntelliJ, whose invokeLater waits for the default
        // modality state.
        SwingUtilities.invokeLater(runnable);
    }

    /** Runs on the EDT later, unless expired.value(null) holds by then. */
    public void invokeLater(Runnable runnable, Condition<?> expired) {
        SwingUtilities.invokeLater(() -> {
            if (expired != null && expired.value(null)) return;
            runnable.run();
        });
    }

    /** Registers the implementation that getService creates for serviceInterface (an applicationService of plugin.xml). */
    public synchronized void registerService(Class<?> serviceInterface, Class<?> implementation) {
        if (!serviceInterface.isAssignableFrom(implementation)) {
            throw new IllegalArgumentException(implementation.getName() + " is not a " + serviceInterface.getName());
        }
        registry.put(serviceInterface, implementation);
    }

    /** The one instance of a registered service, created on first request; null when not registered. */
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object existing = services.get(serviceClass);
        if (existing != null) return serviceClass.cast(existing);
        Class<?> implementation = registry.get(serviceClass);
        if (implementation == null) return null;
        if (!creating.add(serviceClass)) {
            throw new IllegalStateException("Cyclic service initialization: " + serviceClass.getName());
        }
        try {
            Constructor<?> constructor = implementation.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            if (instance instanceof PersistentStateComponent) {
                loadPersistentState((PersistentStateComponent<?>) instance);
            }
            services.put(serviceClass, instance);
            return serviceClass.cast(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + implementation.getName(), e);
        } finally {
            creating.remove(serviceClass);
        }
    }

    /** Writes the state of every created persistent component to <config>/options/<name>.json. */
    public synchronized void saveSettings() {
        for (Map.Entry<PersistentStateComponent<?>, String> entry : persistent.entrySet()) {
            Path file = stateFile(entry.getValue());
            try {
                Object state = entry.getKey().getState();
                if (state == null) continue;
                Files.createDirectories(file.getParent());
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                mapper.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), state);
                try {
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                LOG.warn("Cannot save " + file, e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadPersistentState(PersistentStateComponent<?> component) {
        Class<?> cls = component.getClass();
        State annotation = cls.getAnnotation(State.class);
        // The file name comes from the name given in @State, or else the simple class name,
        // whereas IntelliJ stores state in the files named by the storages of the @State
        // annotation.
        String name = annotation != null && !annotation.name().isBlank() ? annotation.name() : cls.getSimpleName();
        persistent.put(component, name);
        Path file = stateFile(name);
        if (!Files.isRegularFile(file)) return;
        Class<?> stateClass = stateClassOf(cls);
        if (stateClass == null) {
            LOG.warn("Cannot tell the state class of " + cls.getName() + "; " + file + " not loaded");
            return;
        }
        try {
            Object state = mapper.readValue(file.toFile(), stateClass);
            if (state != null) ((PersistentStateComponent) component).loadState(state);
        } catch (Exception e) {
            LOG.warn("Cannot load " + file, e);
        }
    }

    private static Path stateFile(String name) {
        return Path.of(PathManager.getConfigPath(), "options", name + ".json");
    }

    /** The type argument T of PersistentStateComponent<T> as implemented by cls, or null. */
    private static Class<?> stateClassOf(Class<?> cls) {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            Class<?> found = findIn(c, bindings);
            if (found != null) return found;
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) bind((ParameterizedType) superType, bindings);
        }
        return null;
    }

    private static Class<?> findIn(Class<?> c, Map<TypeVariable<?>, Type> bindings) {
        for (Type type : c.getGenericInterfaces()) {
            Class<?> raw = rawClass(type, bindings);
            if (raw == null) continue;
            if (raw == PersistentStateComponent.class) {
                if (!(type instanceof ParameterizedType)) return null;
                return rawClass(((ParameterizedType) type).getActualTypeArguments()[0], bindings);
            }
            if (PersistentStateComponent.class.isAssignableFrom(raw)) {
                if (type instanceof ParameterizedType) bind((ParameterizedType) type, bindings);
                Class<?> found = findIn(raw, bindings);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void bind(ParameterizedType type, Map<TypeVariable<?>, Type> bindings) {
        TypeVariable<?>[] variables = ((Class<?>) type.getRawType()).getTypeParameters();
        Type[] arguments = type.getActualTypeArguments();
        for (int i = 0; i < variables.length && i < arguments.length; i++) {
            bindings.put(variables[i], arguments[i]);
        }
    }

    private static Class<?> rawClass(Type type, Map<TypeVariable<?>, Type> bindings) {
        for (int depth = 0; depth < 32 && type instanceof TypeVariable; depth++) {
            Type bound = bindings.get(type);
            if (bound == null) return null;
            type = bound;
        }
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return null;
    }
}
