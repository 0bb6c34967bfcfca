package com.callerel.android.css;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number chooser for the filter dialogs: "+" and "-" step the value within the range, and a
 * number typed into the field counts too.
 */
public class NumberPicker extends LinearLayout {

	private int mStart;
	private int mEnd;
	private final EditText mText;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mText = (EditText) findViewById(R.id.timepicker_input);
		findViewById(R.id.increment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(getCurrent() + 1);
			}
		});
		findViewById(R.id.decrement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(getCurrent() - 1);
			}
		});
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		show(start);
	}

	/** The value shown, kept within the range; text that is no number counts as the start. */
	public int getCurrent() {
		int value;
		try {
			value = Integer.parseInt(mText.getText().toString().trim());
		} catch (NumberFormatException e) {
			value = mStart;
		}
		return Math.max(mStart, Math.min(mEnd, value));
	}

	private void show(int value) {
		mText.setText(String.valueOf(Math.max(mStart, Math.min(mEnd, value))));
	}
}
