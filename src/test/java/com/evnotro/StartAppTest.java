/*
 * Checks that the manifest's launcher intent opens the main list, that its main controls and the
 * ExpandableListView are present, and prints the whole view tree to standard output.
 */
package com.evnotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;


import com.evnotro.dataui.ExListMainView;
import com.evnotro.dataui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** 启动：经清单的启动器意图打开主列表，并打印界面上显示的内容。 */
public class StartAppTest extends AppTest {

	@Test
	public void launcherOpensMainList() {
		Context context = app;
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull(launch);
		assertEquals(ExListMainView.class.getName(), launch.getComponent().getClassName());
		ActivityController<ExListMainView> controller = Robolectric.buildActivity(ExListMainView.class, launch).setup();
		Activity activity = controller.get();
		assertNotNull(activity.findViewById(R.id.loginImage));
		assertNotNull(activity.findViewById(R.id.add_but));
		assertNotNull(activity.findViewById(R.id.flashData));
		assertNotNull(activity.findViewById(R.id.etSearch));
		assertNotNull(activity.findViewById(R.id.main_myban));
		ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
		assertNotNull(list);
		print(activity.getWindow().getDecorView(), "");
	}

	/**
	 * Prints one line per view, depth-first, with two more spaces of indent per level; non-visible
	 * views are marked hidden and any TextView, buttons and edit fields included, shows its text
	 * in quotes.
	 */
	static void print(View v, String indent) {
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)") + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
