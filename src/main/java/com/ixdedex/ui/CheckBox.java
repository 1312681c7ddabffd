/*
 * An ImageButton that keeps its own checked flag and flips it on each click. The view registers
 * itself as its click listener, so a listener passed to setOnClickListener is only stored and is
 * called after the toggle. A change of the flag refreshes the drawable state, adding state_checked
 * for a selector image, and is then reported to the OnCheckedChangeListener.
 */
package com.ixdedex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;

public class CheckBox extends ImageButton implements View.OnClickListener, Checkable {
	private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };
	
	public interface OnCheckedChangeListener {
		void onCheckedChanged(CheckBox buttonView, boolean isChecked);
	}

	boolean checked = false;
	OnCheckedChangeListener checkedChangeListener;
	/**
	 * Set while the change listener runs; a setChecked call from inside that listener still
	 * changes the flag but does not notify the listener again.
	 */
	private boolean broadcasting;
	OnClickListener clickListener;

	public CheckBox(Context context) {
		super(context);
		init();
	}

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		// Goes to super because this class's setOnClickListener only stores the caller's listener.
		super.setOnClickListener(this);
	}

	public OnCheckedChangeListener getOnCheckedChangeListener() {
		return checkedChangeListener;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void onClick(View v) {
		toggle();
		if(clickListener != null)
			clickListener.onClick(v);
	}

	@Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so state_checked can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
    
	@Override
	public void setChecked(boolean checked) {
		// Setting the current value does nothing: no redraw and no callback.
		if(isChecked() == checked)
			return;

		this.checked = checked;

		refreshDrawableState();

		if(!broadcasting) {
			broadcasting = true;

			if(checkedChangeListener != null)
				checkedChangeListener.onCheckedChanged(this, checked);

			broadcasting = false;
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedChangeListener = listener;
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
