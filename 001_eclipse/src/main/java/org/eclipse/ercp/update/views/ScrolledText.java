package org.eclipse.ercp.update.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A read-only text that wraps and scrolls, as high as the given number of lines (-1: as high as
 * its layout makes it).
 */
public class ScrolledText extends Composite {

	private final Text text;
	private final int lines;

	/**
	 * @param style the style of the composite
	 * @param textStyle more style bits for the text
	 * @param lines the height in lines, or -1
	 */
	public ScrolledText(Composite parent, int style, int textStyle, int lines) {
		super(parent, style);
		setLayout(new FillLayout());
		text = new Text(this, textStyle | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		this.lines = lines;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		if (lines > 0) {
			size.y = text.computeSize(wHint, text.getLineHeight() * lines).y;
		}
		return size;
	}

	public void setText(String string) {
		text.setText(string);
	}

	public void setSelection(int start, int end) {
		text.setSelection(start, end);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		text.setFont(font);
	}
}
