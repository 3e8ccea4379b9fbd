package com.teldafen.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * TextView that cuts its text to the maximum number of lines, ending it with an ellipsis, and
 * tells listeners when the text becomes or stops being cut. The cut is made at drawing time,
 * once the width is known.
 */
public class EllipsizingTextView extends TextView {

	private static final String ELLIPSIS = "\u2026";

	public interface EllipsizeListener {
		void ellipsizeStateChanged(boolean ellipsized);
	}

	// No field initialisers: TextView's constructor may already set text and max lines, and an
	// initialiser would run afterwards and overwrite them.
	private ArrayList<EllipsizeListener> listeners;
	private String fullText;
	/** 0 until setMaxLines is called, which means no limit. */
	private int maxLines;
	private boolean stale;
	private boolean ellipsized;
	private boolean programmaticChange;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addEllipsizeListener(EllipsizeListener l) {
		if (listeners == null) {
			listeners = new ArrayList<EllipsizeListener>();
		}
		listeners.add(l);
	}

	public boolean isEllipsized() {
		return ellipsized;
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		stale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (!programmaticChange) {
			fullText = text.toString();
			stale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		stale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (stale) {
			resetText();
		}
		super.onDraw(canvas);
	}

	private void resetText() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width <= 0 || fullText == null) {
			return;
		}
		String workingText = fullText;
		boolean cut = false;
		if (maxLines > 0) {
			Layout layout = createWorkingLayout(workingText, width);
			if (layout.getLineCount() > maxLines) {
				workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
				while (workingText.length() > 0
						&& createWorkingLayout(workingText + ELLIPSIS, width).getLineCount() > maxLines) {
					int lastSpace = workingText.lastIndexOf(' ');
					workingText = (lastSpace > 0 ? workingText.substring(0, lastSpace)
							: workingText.substring(0, workingText.length() - 1)).trim();
				}
				workingText = workingText + ELLIPSIS;
				cut = true;
			}
		}
		if (!workingText.equals(getText().toString())) {
			programmaticChange = true;
			try {
				setText(workingText);
			} finally {
				programmaticChange = false;
			}
		}
		stale = false;
		if (cut != ellipsized) {
			ellipsized = cut;
			if (listeners != null) {
				for (EllipsizeListener l : listeners) {
					l.ellipsizeStateChanged(cut);
				}
			}
		}
	}

	private Layout createWorkingLayout(String text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
	}
}
