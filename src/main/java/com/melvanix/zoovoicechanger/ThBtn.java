/*
 * Button subclass that carries an integer index alongside the standard view constructors.
 */
package com.melvanix.zoovoicechanger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

//=====================================================================
//Classe per settare i temi alle tipologie di Buttons
//
class ThBtn extends Button{
	private int index;
	public ThBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ThBtn(Context context) {
		super(context);
	}
	public ThBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Only this constructor sets index; the three standard constructors leave it at 0, which
	 * getIndex then returns.
	 */
	public ThBtn(Context mContext, int i) {
		super(mContext);
		index = i;
	}
	
	public int getIndex() {
		return index;
	}
	
}
