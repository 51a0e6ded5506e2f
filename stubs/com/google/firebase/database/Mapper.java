/*
 * Part of the Firebase Realtime Database stand-in: turns values written by the app (maps, lists,
 * numbers, strings, booleans, objects with public fields or getters) into the tree's form, and tree
 * values back into plain Java values or into the app's classes (public fields or setters).
 * Whole numbers are kept as Long, other numbers as Double; ServerValue.TIMESTAMP becomes the time.
 */
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Mapper {
    private Mapper() {}

    static Object toTree(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Character) return v.toString();
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Number) {
            Number n = (Number) v;
            if (!(n instanceof Double || n instanceof Float || n instanceof BigDecimal)) return n.longValue();
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Map) {
            if (ServerValue.TIMESTAMP.equals(v)) return System.currentTimeMillis();
            TreeMap<String, Object> m = new TreeMap<>(FirebaseDatabase.KEYS);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = toTree(e.getValue());
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
            return m.isEmpty() ? null : m;
        }
        if (v instanceof Collection) v = ((Collection<?>) v).toArray();
        if (v.getClass().isArray()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < Array.getLength(v); i++) m.put(String.valueOf(i), Array.get(v, i));
            return toTree(m);
        }
        return toTree(beanToMap(v));
    }

    private static Map<String, Object> beanToMap(Object o) {
        Map<String, Object> m = new LinkedHashMap<>();
        try {
            for (Method g : o.getClass().getMethods()) {
                String n = g.getName(), prop = null;
                if (Modifier.isStatic(g.getModifiers()) || g.getParameterCount() > 0 || g.getDeclaringClass() == Object.class
                        || g.isAnnotationPresent(Exclude.class)) continue;
                if (n.startsWith("get") && n.length() > 3) prop = n.substring(3);
                else if (n.startsWith("is") && n.length() > 2 && (g.getReturnType() == boolean.class || g.getReturnType() == Boolean.class))
                    prop = n.substring(2);
                if (prop == null) continue;
                g.setAccessible(true);
                m.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), g.invoke(o));
            }
            for (Field f : o.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isAnnotationPresent(Exclude.class)) continue;
                f.setAccessible(true);
                m.put(f.getName(), f.get(o));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize " + o.getClass().getName(), e);
        }
        return m;
    }

    /** A tree value as plain Java: Map (or List when the keys are array indexes), String, Long, Double, Boolean. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> m = (Map<?, ?>) node;
        int max = -1;
        for (Object k : m.keySet()) {
            Integer i = FirebaseDatabase.index((String) k);
            if (i == null || i < 0) { max = Integer.MAX_VALUE; break; }
            max = Math.max(max, i);
        }
        if (max < 2 * m.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> e : m.entrySet()) list.set(Integer.parseInt((String) e.getKey()), toPlain(e.getValue()));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), toPlain(e.getValue()));
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object n, Type type) {
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type instanceof Class ? type : Object.class);
        if (n == null) return null;
        if (c == Object.class) return toPlain(n);
        try {
            if (c == String.class) return (String) n;
            if (c == Boolean.class || c == boolean.class) return (Boolean) n;
            if (c == Long.class || c == long.class) return ((Number) n).longValue();
            if (c == Integer.class || c == int.class) return ((Number) n).intValue();
            if (c == Double.class || c == double.class) return ((Number) n).doubleValue();
            if (c == Float.class || c == float.class) return ((Number) n).floatValue();
            if (c == Short.class || c == short.class) return ((Number) n).shortValue();
            if (c == Byte.class || c == byte.class) return ((Number) n).byteValue();
            if (c.isEnum()) return Enum.valueOf((Class) c, (String) n);
            if (Map.class.isAssignableFrom(c)) {
                Map out = c.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap() : (Map) create(c);
                for (Map.Entry<?, ?> e : ((Map<?, ?>) n).entrySet()) out.put(e.getKey(), convert(e.getValue(), typeArg(type, 1)));
                return out;
            }
            if (Collection.class.isAssignableFrom(c)) {
                Collection out = c.isAssignableFrom(ArrayList.class) ? new ArrayList() : (Collection) create(c);
                for (Object e : ((Map<?, ?>) n).values()) out.add(convert(e, typeArg(type, 0)));
                return out;
            }
            Object o = create(c);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) n).entrySet()) set(o, (String) e.getKey(), e.getValue());
            return o;
        } catch (ClassCastException | ReflectiveOperationException | IllegalArgumentException e) {
            throw new RuntimeException("Failed to convert a value of type " + n.getClass().getName() + " to " + c.getName(), e);
        }
    }

    private static void set(Object o, String name, Object n) throws ReflectiveOperationException {
        Class<?> c = o.getClass();
        try {
            Field f = c.getField(name);
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                Object v = convert(n, f.getGenericType());
                if (v != null || !f.getType().isPrimitive()) { f.setAccessible(true); f.set(o, v); }
            }
            return;
        } catch (NoSuchFieldException ignored) {
        }
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : c.getMethods())
            if (m.getName().equals(setter) && m.getParameterCount() == 1 && !m.isAnnotationPresent(Exclude.class)) {
                Object v = convert(n, m.getGenericParameterTypes()[0]);
                if (v != null || !m.getParameterTypes()[0].isPrimitive()) { m.setAccessible(true); m.invoke(o, v); }
                return;
            }
        // keys with no field or setter are ignored, as the real mapper does
    }

    private static Object create(Class<?> c) throws ReflectiveOperationException {
        Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }

    private static Type typeArg(Type t, int i) {
        return t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[i] : Object.class;
    }
}
