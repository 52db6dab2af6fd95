// Stand-in for the Bmob cloud SDK: in-process replacement (the cloud runs in this process), see README.
package cn.bmob.v3;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

/** A row of the cloud table named after the subclass; its non-static fields are the columns. */
public class BmobObject {
	String objectId;
	String createdAt;
	String updatedAt;
	/** Fields the next update deletes from the stored row; not a column. */
	transient Set<String> removed = new HashSet<String>();

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	/** Marks the field for deletion from the stored row by the next update. */
	public void remove(String key) {
		removed.add(key);
	}

	public void save(Context context, SaveListener listener) {
		Store.of(context).insert(this);
		listener.onSuccess();
	}

	public void update(Context context, UpdateListener listener) {
		update(context, getObjectId(), listener);
	}

	public void update(Context context, String objectId, UpdateListener listener) {
		if (Store.of(context).update(this, objectId)) {
			listener.onSuccess();
		} else {
			listener.onFailure(101, "object not found for " + objectId);
		}
	}

	public void delete(Context context, DeleteListener listener) {
		if (Store.of(context).delete(this)) {
			listener.onSuccess();
		} else {
			listener.onFailure(101, "object not found for " + getObjectId());
		}
	}
}
