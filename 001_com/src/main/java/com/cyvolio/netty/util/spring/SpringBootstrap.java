/*
 * load must run before getContext or BeanUtil return anything, and afterBootstrap relies on the
 * context that load set. Field filling and callback lookup both walk each bean's class and its
 * superclasses up to Object, private members included. A value that cannot be converted ends load
 * with ServerConfigError before any @AfterConfig method runs.
 */
package com.cyvolio.netty.util.spring;

import com.teldelio.ApplicationHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the Spring context, fills every bean's @Config fields from the classpath file
 * serverconfig.properties (a system property or environment variable of the same name wins), then
 * runs the @AfterConfig methods. @AfterBootstrap methods run once the
 * servers have started.
 */
public class SpringBootstrap {
	private static final String CONFIG_FILE = "serverconfig.properties";

	/**
	 * Static and set by load; it is null until then, which BeanUtil turns into null lookups.
	 */
	private static ApplicationContext context;

	public static ApplicationContext load(String... locations) throws Exception {
		context = new ClassPathXmlApplicationContext(locations);

		Properties config = new Properties();
		// A missing file leaves config empty, so only system properties and environment variables
		// apply.
		InputStream in = SpringBootstrap.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
		if (in != null) {
			try {
				// Read through a UTF-8 Reader, so non-ASCII values are not decoded as ISO-8859-1
				// as Properties.load(InputStream) would.
				config.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		}

		for (String name : context.getBeanDefinitionNames()) {
			Object bean = context.getBean(name);
			// Walking the superclasses fills inherited @Config fields too. A key found in no
			// source leaves the field at its initializer value.
			for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					Config cfg = field.getAnnotation(Config.class);
					// An empty value() uses the field name, e.g. listen_port; @Config(value =
					// "t3Pairs") reads t3Pairs instead.
					String key = cfg == null ? null : (cfg.value().isEmpty() ? field.getName() : cfg.value());
					// A system property or environment variable of the same name comes before the file.
					String value = key == null ? null : ApplicationHelper.environment.getProperty(key);
					if (value == null && key != null) {
						value = config.getProperty(key);
					}
					if (value != null) {
						field.setAccessible(true);
						// Values are trimmed before conversion, so " 42 " becomes 42.
						field.set(bean, convert(field, cfg, key, value.trim()));
					}
				}
			}
		}
		// Runs only after every bean has its fields, so an @AfterConfig method sees all beans
		// configured.
		invoke(AfterConfig.class);
		return context;
	}

	/**
	 * Runs every bean's @AfterBootstrap methods; called once the servers have started.
	 */
	public static void afterBootstrap() throws Exception {
		invoke(AfterBootstrap.class);
	}

	public static ApplicationContext getContext() {
		return context;
	}

	private static void invoke(Class<? extends Annotation> annotation) throws Exception {
		for (String name : context.getBeanDefinitionNames()) {
			Object bean = context.getBean(name);
			for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.isAnnotationPresent(annotation)) {
						method.setAccessible(true);
						// Invoked with no arguments. An exception thrown inside arrives as
						// InvocationTargetException and stops the remaining calls.
						method.invoke(bean);
					}
				}
			}
		}
	}

	private static Object convert(Field field, Config cfg, String key, String value) {
		Class<?> type = field.getType();
		try {
			if (type == String.class) {
				return value;
			} else if (type == int.class || type == Integer.class) {
				return Integer.valueOf(value);
			} else if (type == long.class || type == Long.class) {
				return Long.valueOf(value);
			} else if (type == boolean.class || type == Boolean.class) {
				// Only true or false, in any case, is accepted; Boolean.valueOf alone would turn
				// "yes" into false.
				if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
					throw new IllegalArgumentException(value);
				}
				return Boolean.valueOf(value);
			} else if (List.class.isAssignableFrom(type)) {
				List<String> list = new ArrayList<String>();
				for (String item : StringUtils.split(value, cfg.split())) {
					list.add(item.trim());
				}
				return list;
			} else if (Map.class.isAssignableFrom(type)) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				for (String item : StringUtils.split(value, cfg.split())) {
					// Splits at the first key/value separator only. With ";" and "=", "x=1;y=2;z"
					// gives {x=1, y=2, z=}.
					String[] kv = StringUtils.split(item, cfg.splitKeyValue(), 2);
					map.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
				}
				return map;
			}
		} catch (RuntimeException e) {
			// reported below
		}
		// Reached on a failed conversion and also for a field type not listed above, e.g. a double
		// field.
		throw new ServerConfigError("配置项[" + key + "]的值[" + value + "]无法转换为" + type.getSimpleName());
	}
}
