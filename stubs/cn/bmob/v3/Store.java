// Stand-in for the Bmob cloud SDK: in-process replacement (the cloud runs in this process), see README.
package cn.bmob.v3;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;

/**
 * The "server": one per Application, so every screen of the app shares it and every fresh
 * Application (each Robolectric test) starts with an empty cloud. Tables are named by class
 * ("_User" for users) and hold rows of field values; a relation field is held as a list of
 * pointers. Objects handed out are new instances filled from the rows (relations stay unset).
 */
final class Store {
	private static final Map<Context, Store> STORES = new WeakHashMap<Context, Store>();

	static final class Row {
		final long seq;
		final Map<String, Object> values = new HashMap<String, Object>();

		Row(long seq) {
			this.seq = seq;
		}
	}

	private final Map<String, Map<String, Row>> tables = new HashMap<String, Map<String, Row>>();
	private long seq;
	String currentUserId;

	static Store of(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		synchronized (STORES) {
			Store store = STORES.get(app);
			if (store == null) {
				store = new Store();
				STORES.put(app, store);
			}
			return store;
		}
	}

	static String tableOf(Class<?> c) {
		return BmobUser.class.isAssignableFrom(c) ? "_User" : c.getSimpleName();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	synchronized Map<String, Row> table(String name) {
		Map<String, Row> t = tables.get(name);
		if (t == null) {
			t = new LinkedHashMap<String, Row>();
			tables.put(name, t);
		}
		return t;
	}

	synchronized Row row(String table, String id) {
		return id == null ? null : table(table).get(id);
	}

	/** Stores the object's fields under a new objectId, which the object gets with its dates. */
	synchronized Row insert(BmobObject o) {
		Map<String, Row> t = table(tableOf(o.getClass()));
		String id;
		do {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		} while (t.containsKey(id));
		o.objectId = id;
		o.createdAt = now();
		o.updatedAt = o.createdAt;
		Row row = new Row(seq++);
		put(row, fieldsOf(o));
		t.put(id, row);
		return row;
	}

	/** Copies the fields set on o onto object id, drops those o removes; false when there is none. */
	synchronized boolean update(BmobObject o, String id) {
		Row row = row(tableOf(o.getClass()), id);
		if (row == null) {
			return false;
		}
		Map<String, Object> values = fieldsOf(o);
		values.remove("objectId");
		values.remove("createdAt");
		values.remove("updatedAt");
		put(row, values);
		row.values.keySet().removeAll(o.removed);
		o.removed.clear();
		o.updatedAt = now();
		row.values.put("updatedAt", o.updatedAt);
		return true;
	}

	synchronized boolean delete(BmobObject o) {
		String id = o.getObjectId();
		return id != null && table(tableOf(o.getClass())).remove(id) != null;
	}

	/** The rows of a table, or those in the relation key of the pointed object (null: none). */
	@SuppressWarnings("unchecked")
	synchronized List<Row> rows(String table, String key, BmobPointer pointer) {
		if (pointer == null) {
			return new ArrayList<Row>(table(table).values());
		}
		Row owner = row(pointer.getTable(), pointer.getObjectId());
		if (owner == null) {
			return null;
		}
		List<Row> rows = new ArrayList<Row>();
		Object relation = owner.values.get(key);
		if (relation instanceof List) {
			for (BmobPointer p : (List<BmobPointer>) relation) {
				Row r = row(p.getTable(), p.getObjectId());
				if (r != null) {
					rows.add(r);
				}
			}
		}
		return rows;
	}

	/** Puts the non-null values into the row; a relation adds its pointers to the stored list. */
	@SuppressWarnings("unchecked")
	private static void put(Row row, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			if (v == null) {
				continue;
			}
			if (v instanceof BmobRelation) {
				Object old = row.values.get(e.getKey());
				List<BmobPointer> list = old instanceof List ? (List<BmobPointer>) old
						: new ArrayList<BmobPointer>();
				for (BmobPointer p : ((BmobRelation) v).getPointers()) {
					if (!contains(list, p)) {
						list.add(p);
					}
				}
				v = list;
			}
			row.values.put(e.getKey(), v);
		}
	}

	private static boolean contains(List<BmobPointer> list, BmobPointer p) {
		for (BmobPointer q : list) {
			if (q.getTable().equals(p.getTable()) && q.getObjectId().equals(p.getObjectId())) {
				return true;
			}
		}
		return false;
	}

	/** A new c filled from the row. */
	static <T> T make(Class<T> c, Row row) {
		try {
			java.lang.reflect.Constructor<T> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			T o = constructor.newInstance();
			fill(o, row.values);
			return o;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets every field of o that has a value of its type in values (relations are left alone). */
	static void fill(Object o, Map<String, Object> values) {
		for (Field f : fields(o.getClass())) {
			Object v = values.get(f.getName());
			if (f.getType().isInstance(v)) {
				try {
					f.set(o, v);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	static Map<String, Object> fieldsOf(Object o) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (Field f : fields(o.getClass())) {
			try {
				values.put(f.getName(), f.get(o));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return values;
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())
						&& !f.isSynthetic()) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}
}
