/*
 * The MATRIX scale type is what lets setImageMatrix take effect; only the layout-inflation
 * constructor exists.
 */
package com.evnotro.newImagtool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按图片矩阵绘制的ImageView，大图界面的触摸监听通过setImageMatrix移动和缩放它
 */
public class MatrixImageView extends ImageView {

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}
}
