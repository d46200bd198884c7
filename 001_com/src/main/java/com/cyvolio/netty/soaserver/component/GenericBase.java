/*
 * Records the generic argument types of a value as class-name strings, so the receiver can rebuild
 * the full parameterized type. getGenericTypeStringByObject produces the names on the sending
 * side, and getType turns a raw class plus those names back into a Gson Type.
 */
package com.cyvolio.netty.soaserver.component;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

/**
 * 泛型处理：记录集合、Map及SOAResponse的泛型类名，并据此还原类型
 * 
 */
public class GenericBase {

	/**
	 * 非空集合的元素类，非空Map的键、值类，SOAResponse的泛型类；其他为null
	 * 
	 * @param object
	 * @return
	 */
	public static String[] getGenericTypeStringByObject(Object object) {
		// Only the first element is sampled, so a mixed collection is typed by whichever element
		// iterates first; a null first element gives null.
		if (object instanceof Collection && !((Collection<?>) object).isEmpty()) {
			Object first = ((Collection<?>) object).iterator().next();
			return first == null ? null : new String[] { first.getClass().getName() };
		}
		// A Map whose first entry has a null key or value falls through to the checks below and
		// ends as null.
		if (object instanceof Map && !((Map<?, ?>) object).isEmpty()) {
			Map.Entry<?, ?> first = ((Map<?, ?>) object).entrySet().iterator().next();
			if (first.getKey() != null && first.getValue() != null) {
				return new String[] { first.getKey().getClass().getName(), first.getValue().getClass().getName() };
			}
		}
		if (object instanceof SOAResponse && ((SOAResponse<?>) object).getGenericType() != null) {
			return new String[] { ((SOAResponse<?>) object).getGenericType() };
		}
		return null;
	}

	/**
	 * 参数化类型，如 List&lt;UserDTO&gt;
	 * 
	 * @param objClass
	 * @param genericTypes
	 * @return
	 * @throws ClassNotFoundException
	 */
	public static Type getType(Class<?> objClass, String[] genericTypes) throws ClassNotFoundException {
		Type[] types = new Type[genericTypes.length];
		for (int i = 0; i < genericTypes.length; i++) {
			// Throws ClassNotFoundException when a named class is not on this side's classpath.
			// Names must follow objClass's type parameters in order, e.g. {key, value} for a Map.
			types[i] = Class.forName(genericTypes[i]);
		}
		return TypeToken.getParameterized(objClass, types).getType();
	}
}
