// Stand-in for the Bmob cloud SDK: in-process replacement (the cloud runs in this process), see README.
package cn.bmob.v3.datatype;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobUser;

/** Points at one stored object: its table and objectId. */
public class BmobPointer {
	private final String table;
	private final String objectId;

	public BmobPointer(BmobObject object) {
		table = object instanceof BmobUser ? "_User" : object.getClass().getSimpleName();
		objectId = object.getObjectId();
	}

	/** Used by the stand-in's store. */
	public String getTable() {
		return table;
	}

	/** Used by the stand-in's store. */
	public String getObjectId() {
		return objectId;
	}
}
