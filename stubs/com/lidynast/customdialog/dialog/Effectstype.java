// Stand-in for the NiftyDialog library's Effectstype: only the effect name the app uses. The
// stand-in builder does not play effects.
package com.lidynast.customdialog.dialog;

public enum Effectstype {
	Fliph
}
