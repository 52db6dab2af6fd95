// Stand-in for the Bmob cloud SDK: in-process replacement (the cloud runs in this process), see README.
package cn.bmob.v3.datatype;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobObject;

/** Objects to add to a relation field; an update adds them to the stored relation. */
public class BmobRelation {
	private final List<BmobPointer> pointers = new ArrayList<BmobPointer>();

	public void add(BmobObject object) {
		pointers.add(new BmobPointer(object));
	}

	/** Used by the stand-in's store. */
	public List<BmobPointer> getPointers() {
		return pointers;
	}
}
