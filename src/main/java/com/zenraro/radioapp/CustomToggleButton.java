/*
 * Keeps its own copy of the checked-change listener, so setChecked(checked, false) can detach it,
 * change the state and attach it again without the listener hearing of the change.
 */
package com.zenraro.radioapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * The sleep timer's toggle; setChecked(checked, false) changes its state without calling the
 * listener.
 */
public class CustomToggleButton extends ToggleButton {

    private OnCheckedChangeListener listener;

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked, boolean notify) {
        super.setOnCheckedChangeListener(notify ? listener : null);
        setChecked(checked);
        // The listener is attached again even when notify was true.
        super.setOnCheckedChangeListener(listener);
    }
}
