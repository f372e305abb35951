// Stand-in for Cloud Firestore's object mapper (com.google.firebase.firestore.util.CustomClassMapper), kept package
// private. Objects are written as maps of their bean properties: public getX()/isX() getters and public fields, named
// as Firestore names them (getMT() -> "mt"). Reading makes the object with its no-argument constructor (a Kotlin
// data class whose parameters all have defaults has one) and sets each stored property through its setter, or else
// through the field of that name, as Firestore does for properties with a getter. Whole numbers are stored as Long
// and fractions as Double; enums by name.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CustomClassMapper {
    private CustomClassMapper() {
    }

    static Map<String, Object> serializeDocument(Object data) {
        Object value = serialize(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object");
        }
        @SuppressWarnings("unchecked") Map<String, Object> fields = (Map<String, Object>) value;
        return fields;
    }

    static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Date) return o;
        if (o instanceof Double || o instanceof Float) return ((Number) o).doubleValue();
        // Short, Byte and any other Number type are stored as long here, whereas Firestore accepts
        // only int, long, float and double and throws for the rest.
        if (o instanceof Number) return ((Number) o).longValue();
        // Stored as a one-letter String here, unlike Firestore, which throws for Character values.
        if (o instanceof Character) return o.toString();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                // Keys of any type become strings here, unlike Firestore, which throws for maps
                // with non-string keys.
                map.put(String.valueOf(entry.getKey()), serialize(entry.getValue()));
            }
            return map;
        }
        if (o instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) o) list.add(serialize(item));
            return list;
        }
        if (o.getClass().isArray()) throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        Map<String, Object> map = new LinkedHashMap<>();
        // Annotations such as @Exclude and @PropertyName are not read here, unlike Firestore,
        // which skips or renames those properties.
        for (Method method : o.getClass().getMethods()) {
            String name = getterName(method);
            if (name != null) map.put(name, serialize(invoke(method, o)));
        }
        for (Field field : o.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !map.containsKey(field.getName())) {
                try {
                    map.put(field.getName(), serialize(field.get(o)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }

    /** A deep copy of stored fields, so snapshots do not share maps with the store. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) list.add(copy(item));
            return (T) list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> stored, Map<String, Object> fields) {
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object old = stored.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                stored.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T convertToCustomClass(Object value, Class<T> clazz) {
        return (T) deserialize(value, clazz);
    }

    private static Object deserialize(Object value, Type type) {
        if (type instanceof WildcardType) return deserialize(value, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return value;
        if (value == null) return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] args = parameterized.getActualTypeArguments();
            // Any Collection type and Iterable get an ArrayList here, while Firestore fills only
            // List targets and throws for other collections.
            if (Collection.class.isAssignableFrom(raw) || raw == Iterable.class) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) list.add(deserialize(item, args[0]));
                return list;
            }
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(String.valueOf(entry.getKey()), deserialize(entry.getValue(), args[1]));
                }
                return map;
            }
            return deserialize(value, raw);
        }
        Class<?> clazz = (Class<?>) type;
        if (clazz == Object.class || clazz.isInstance(value) && !(value instanceof Map)) return value;
        // A long outside the int range wraps silently here, while Firestore throws an out-of-range
        // error.
        if (clazz == int.class || clazz == Integer.class) return ((Number) value).intValue();
        if (clazz == long.class || clazz == Long.class) return ((Number) value).longValue();
        if (clazz == double.class || clazz == Double.class) return ((Number) value).doubleValue();
        if (clazz == float.class || clazz == Float.class) return ((Number) value).floatValue();
        // Short and byte targets are filled here, while Firestore throws for them as unsupported.
        if (clazz == short.class || clazz == Short.class) return ((Number) value).shortValue();
        if (clazz == byte.class || clazz == Byte.class) return ((Number) value).byteValue();
        if (clazz == boolean.class || clazz == Boolean.class) return value;
        // Any value is turned into text here, while Firestore throws unless the stored value is
        // already a String.
        if (clazz == String.class) return value.toString();
        if (clazz.isEnum()) return enumValue(clazz, value.toString());
        if (value instanceof Map) {
            if (Map.class.isAssignableFrom(clazz)) return value;
            return deserializeBean((Map<?, ?>) value, clazz);
        }
        throw new RuntimeException("Could not deserialize object. Can't convert " + value.getClass().getName()
                + " to " + clazz.getName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> clazz, String name) {
        return Enum.valueOf((Class) clazz, name);
    }

    private static Object deserializeBean(Map<?, ?> map, Class<?> clazz) {
        Object bean;
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + clazz.getName() + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String name = String.valueOf(entry.getKey());
            Method setter = setter(clazz, name);
            if (setter != null) {
                Object value = deserialize(entry.getValue(), setter.getGenericParameterTypes()[0]);
                if (value != null || !setter.getParameterTypes()[0].isPrimitive()) invoke(setter, bean, value);
                continue;
            }
            Field field = field(clazz, name);
            if (field == null) continue; // Firestore logs "No setter/field for name found" and skips it
            Object value = deserialize(entry.getValue(), field.getGenericType());
            if (value == null && field.getType().isPrimitive()) continue;
            try {
                field.setAccessible(true);
                field.set(bean, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return bean;
    }

    /** The property name Firestore gives a public getter, or null when the method is no getter. */
    private static String getterName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3) return propertyName(name.substring(3));
        if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return propertyName(name.substring(2));
        }
        return null;
    }

    /** Lower-cases the leading capitals: "MT" -> "mt", "Name" -> "name", "URLPath" -> "urlpath". */
    private static String propertyName(String methodPart) {
        char[] chars = methodPart.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static Method setter(Class<?> clazz, String name) {
        for (Method method : clazz.getMethods()) {
            String methodName = method.getName();
            if (methodName.startsWith("set") && methodName.length() > 3 && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers()) && propertyName(methodName.substring(3)).equals(name)) {
                return method;
            }
        }
        return null;
    }

    /** The instance field for a stored property: same name ignoring case, or "is" + name (Kotlin's isX). */
    private static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                String fieldName = field.getName();
                if (fieldName.equalsIgnoreCase(name) || fieldName.equalsIgnoreCase("is" + name)) return field;
            }
        }
        return null;
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
