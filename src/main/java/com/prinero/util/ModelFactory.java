package com.prinero.util;

import com.prinero.http.HttpSessionPort;

import java.util.HashMap;
import java.util.Map;

public class ModelFactory {
	private static Map<String, Object> models = new HashMap<String, Object>();
	private static HttpSessionPort port = null;

	public synchronized static HttpSessionPort getPort() {
		if (port == null)
			port = new HttpSessionPort();
		return port;
	}

	/**
	 * Caches one instance per class name. It is stored before onInit runs, so a getModel call made
	 * from inside onInit gets that same instance. Any load, instantiation or onInit error becomes a
	 * RuntimeException, and the instance is not kept.
	 */
	@SuppressWarnings("unchecked")
	public synchronized static <T> T getModel(String className) {
		Object obj = models.get(className);
		if (obj == null) {
			try {
				obj = Class.forName(className).newInstance();
				models.put(className, obj);
				if (obj instanceof BaseModel) {
					((BaseModel) obj).onInit();
				}
			} catch (Exception e) {
				models.remove(className);
				throw new RuntimeException("获取模型操作对象失败!", e);
			}
		}
		return (T)obj;
	}

	public static <T> T getModel(Class cla) {
		return getModel(cla.getName());
	}
}
