// Stand-in for the Bmob cloud SDK: in-process replacement (the cloud runs in this process), see README.
package cn.bmob.v3;

import android.content.Context;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

/**
 * A query of the table of T. T is read from the listener's type argument, as callers write
 * new FindListener<Data>() { ... }.
 */
public class BmobQuery<T> {
	private String relationKey;
	private BmobPointer relatedTo;
	private String order;
	private int limit = Integer.MAX_VALUE;

	/** Only the objects in the relation field key of the pointed object. */
	public void addWhereRelatedTo(String key, BmobPointer pointer) {
		relationKey = key;
		relatedTo = pointer;
	}

	/** Sorts by that field, descending with a leading '-'. */
	public void order(String order) {
		this.order = order;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void findObjects(Context context, FindListener<T> listener) {
		Class<T> c = typeOf(listener);
		Store store = Store.of(context);
		List<T> list = new ArrayList<T>();
		synchronized (store) {
			List<Store.Row> rows = store.rows(Store.tableOf(c), relationKey, relatedTo);
			if (rows == null) {
				listener.onError(101, "object not found for " + relatedTo.getObjectId());
				return;
			}
			if (order != null) {
				final boolean desc = order.startsWith("-");
				final String key = desc ? order.substring(1) : order;
				Collections.sort(rows, new Comparator<Store.Row>() {
					@Override
					public int compare(Store.Row a, Store.Row b) {
						String x = (String) a.values.get(key);
						String y = (String) b.values.get(key);
						int r = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
						if (r == 0) {
							r = Long.compare(a.seq, b.seq);
						}
						return desc ? -r : r;
					}
				});
			}
			for (Store.Row row : rows) {
				if (list.size() >= limit) {
					break;
				}
				list.add(Store.make(c, row));
			}
		}
		listener.onSuccess(list);
	}

	public void getObject(Context context, String objectId, GetListener<T> listener) {
		Class<T> c = typeOf(listener);
		Store store = Store.of(context);
		T object = null;
		synchronized (store) {
			Store.Row row = store.row(Store.tableOf(c), objectId);
			if (row != null) {
				object = Store.make(c, row);
			}
		}
		if (object == null) {
			listener.onFailure(101, "object not found for " + objectId);
		} else {
			listener.onSuccess(object);
		}
	}

	@SuppressWarnings("unchecked")
	private Class<T> typeOf(Object listener) {
		ParameterizedType type = (ParameterizedType) listener.getClass().getGenericSuperclass();
		return (Class<T>) type.getActualTypeArguments()[0];
	}
}
