/*
 * Stand-in for the audit library's value-object base, written from its callers and subclasses: a
 * reflective serializer of the fields marked SerializeField (and SerializeMetaField), and the
 * deserializer that rebuilds such an object, with its nested objects, enums, arrays, lists, sets
 * and maps, and runs its initialize hook.
 */
package com.zoho.accounts.audit.common;

import com.zoho.arm.agent.ARMMessenger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class VOBase {

	/**
	 * The key under which a serialized object names its class.
	 */
	private static final String CLASS_KEY = "voClass";

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface SerializeField {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface SerializeMetaField {
	}

	/**
	 * Runs on each rebuilt object, after its fields are set, when deSerializeData is asked to.
	 */
	protected void initialize(Map<String, Object> data) {
	}

	/**
	 * Lets a subclass add entries to its serialized form.
	 */
	protected abstract Map<String, Object> collectData(Map<String, Object> collector);

	protected void finishInit(ARMMessenger msr) throws ARMException {
	}

	/**
	 * The object's class and fields as maps, lists, strings, numbers and booleans; the meta fields
	 * only when includeMeta is set. Null fields are left out.
	 */
	public Map<String, Object> serialize(boolean includeMeta) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put(CLASS_KEY, getClass().getName());
		try {
			for (Field field : serializedFields(getClass())) {
				Object value = toPlain(field.get(this), includeMeta);
				if (value != null && (includeMeta || field.isAnnotationPresent(SerializeField.class))) {
					data.put(field.getName(), value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		collectData(data);
		return data;
	}

	private static Object toPlain(Object value, boolean includeMeta) {
		if (value instanceof VOBase) {
			return ((VOBase) value).serialize(includeMeta);
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<>();
			((Map<?, ?>) value).forEach((key, val) -> map.put(String.valueOf(key), toPlain(val, includeMeta)));
			return map;
		}
		if (value instanceof Collection || (value != null && value.getClass().isArray())) {
			Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : toArray(value);
			List<Object> list = new ArrayList<>();
			for (Object item : items) {
				list.add(toPlain(item, includeMeta));
			}
			return list;
		}
		return value;
	}

	private static Object[] toArray(Object array) {
		Object[] items = new Object[Array.getLength(array)];
		for (int i = 0; i < items.length; i++) {
			items[i] = Array.get(array, i);
		}
		return items;
	}

	/**
	 * Rebuilds an object of cls, or of the class the data names when cls is null, from data such as
	 * serialize gives or JSONObject.toMap reads back.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends VOBase> T deSerializeData(Map<String, Object> data, boolean initialize, Class<T> cls) {
		try {
			Class<? extends VOBase> type = cls != null ? cls : Class.forName((String) data.get(CLASS_KEY)).asSubclass(VOBase.class);
			Constructor<? extends VOBase> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			VOBase object = constructor.newInstance();
			for (Field field : serializedFields(type)) {
				if (data.containsKey(field.getName())) {
					field.set(object, fromPlain(data.get(field.getName()), field.getGenericType(), initialize));
				}
			}
			if (initialize) {
				object.initialize(data);
			}
			return (T) object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot rebuild " + (cls != null ? cls : data.get(CLASS_KEY)), e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object fromPlain(Object value, Type type, boolean initialize) {
		Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
		if (value == null || value == org.json.JSONObject.NULL) {
			return null;
		}
		if (VOBase.class.isAssignableFrom(raw)) {
			return deSerializeData((Map<String, Object>) value, initialize, raw.asSubclass(VOBase.class));
		}
		if (raw.isEnum()) {
			return Enum.valueOf((Class) raw, value.toString());
		}
		if (raw.isArray()) {
			List<?> items = (List<?>) value;
			Object array = Array.newInstance(raw.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(array, i, fromPlain(items.get(i), raw.getComponentType(), initialize));
			}
			return array;
		}
		if (Collection.class.isAssignableFrom(raw)) {
			Collection<Object> items = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				items.add(fromPlain(item, args[0], initialize));
			}
			return items;
		}
		if (Map.class.isAssignableFrom(raw)) {
			Map<String, Object> map = new HashMap<>();
			((Map<?, ?>) value).forEach((key, val) -> map.put(String.valueOf(key), fromPlain(val, args[1], initialize)));
			return map;
		}
		if (value instanceof Number && (raw == int.class || raw == Integer.class)) {
			return ((Number) value).intValue();
		}
		if (value instanceof Number && (raw == long.class || raw == Long.class)) {
			return ((Number) value).longValue();
		}
		return value;
	}

	private static List<Field> serializedFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = type; c != VOBase.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(SerializeField.class) || field.isAnnotationPresent(SerializeMetaField.class)) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
