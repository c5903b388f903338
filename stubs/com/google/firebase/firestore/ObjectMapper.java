/*
 * Part of the Firestore stand-in: turns what the app writes (maps, and objects through their
 * public fields and getters) into stored values (String, Boolean, Long, Double, Date, List, Map,
 * document references), reads dotted field paths, and fills objects back from documents through
 * public fields and setters (DocumentSnapshot.toObject).
 */
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ObjectMapper {

    private ObjectMapper() {
    }

    /** A value as the store keeps it. */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof c_2) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character) {
            // A Character becomes a one-letter string, whereas Firestore's mapper rejects
            // Characters and asks for Strings.
            return value.toString();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type are turned into text (key 7 becomes "7"), where Firestore's
                // mapper throws for maps whose keys are not strings.
                map.put(String.valueOf(entry.getKey()), toStored(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toStored(item));
            }
            return list;
        }
        // Object arrays are stored as lists here, while Firestore's mapper refuses arrays and asks
        // for Lists.
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) value) {
                list.add(toStored(item));
            }
            return list;
        }
        return beanToMap(value);
    }

    /** Document data from a map or an object. */
    static Map<String, Object> toMap(Object data) {
        Object stored = toStored(data);
        if (!(stored instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map or a custom object, but it was " + data);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) stored;
        return map;
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        Class<?> type = bean.getClass();
        try {
            for (Field field : type.getFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
                    continue;
                }
                map.put(field.getName(), toStored(field.get(bean)));
            }
            for (Method method : type.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                        || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = method.getName();
                String property;
                if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
                    property = decapitalize(name.substring(3));
                } else if (name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    property = decapitalize(name.substring(2));
                } else {
                    continue;
                }
                if (!map.containsKey(property)) {
                    map.put(property, toStored(method.invoke(bean)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize object of " + type.getName(), e);
        }
        return map;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** A deep copy of a stored value. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return copyMap(map);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /** The value at a dotted field path, or null. */
    static Object getPath(Map<String, Object> data, String fieldPath) {
        Object current = data;
        for (String segment : fieldPath.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(segment);
        }
        return current;
    }

    /** Sets the value at a dotted field path, making the maps on the way. */
    static void setPath(Map<String, Object> data, String fieldPath, Object value) {
        String[] segments = fieldPath.split("\\.");
        Map<String, Object> current = data;
        for (int k = 0; k < segments.length - 1; k++) {
            Object next = current.get(segments[k]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(segments[k], next);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> nextMap = (Map<String, Object>) next;
            current = nextMap;
        }
        current.put(segments[segments.length - 1], value);
    }

    /** An object of valueType filled from the document's fields. */
    static <T> T toObject(Map<String, Object> data, Class<T> valueType) {
        Object converted = convert(data, valueType);
        return valueType.cast(converted);
    }

    private static Object newBean(Class<?> type, Map<?, ?> data) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : data.entrySet()) {
                String name = String.valueOf(entry.getKey());
                Field field = findField(type, name);
                if (field != null) {
                    Object value = convert(entry.getValue(), field.getGenericType());
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(bean, value);
                    }
                    continue;
                }
                Method setter = findSetter(type, name);
                // A property with neither a public field nor a setter is skipped silently, while
                // Firestore's mapper logs a warning for it.
                if (setter != null) {
                    Object value = convert(entry.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, value);
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize object of " + type.getName(), e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            int mod = field.getModifiers();
            return Modifier.isStatic(mod) || Modifier.isFinal(mod) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Method findSetter(Class<?> type, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type type) {
        Class<?> raw = rawClass(type);
        if (value == null) {
            return null;
        }
        if (raw == Object.class) {
            return copy(value);
        }
        if (raw == String.class) {
            // Any value is turned into text (Long 5 gives "5", true gives "true"), where Firestore
            // fails to convert a non-string value to String.
            return value instanceof String ? value : String.valueOf(value);
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (raw == int.class || raw == Integer.class) {
                // intValue wraps a value past 32 bits (3000000000 becomes -1294967296), while
                // Firestore throws for a number outside the 32-bit range.
                return number.intValue();
            }
            if (raw == long.class || raw == Long.class) {
                return number.longValue();
            }
            if (raw == double.class || raw == Double.class || raw == Number.class) {
                return number.doubleValue();
            }
            if (raw == float.class || raw == Float.class) {
                return number.floatValue();
            }
            if (raw == short.class || raw == Short.class) {
                return number.shortValue();
            }
            if (raw == byte.class || raw == Byte.class) {
                return number.byteValue();
            }
        }
        if ((raw == boolean.class || raw == Boolean.class) && value instanceof Boolean) {
            return value;
        }
        if (raw == Date.class && value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class) raw, value.toString());
        }
        if (Map.class.isAssignableFrom(raw) && value instanceof Map) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), convert(entry.getValue(), valueType));
            }
            return map;
        }
        if ((raw == List.class || raw == Collection.class || raw == ArrayList.class) && value instanceof List) {
            Type itemType = typeArgument(type, 0);
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(convert(item, itemType));
            }
            return list;
        }
        if (raw.isInstance(value)) {
            return value;
        }
        if (value instanceof Map) {
            return newBean(raw, (Map<?, ?>) value);
        }
        throw new IllegalArgumentException("Could not convert " + value.getClass().getSimpleName() + " to " + raw.getName());
    }
}
