/*
 * Scales pixel sizes by screen DPI and turns one table column into click-to-edit cells.
 */
package dravedor.gdt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * SWT辅助方法
 */
public final class SWTUtils {

	private SWTUtils() {
	}

	/** 按屏幕DPI缩放像素值（以96DPI为基准） */
	public static int zoom(int value) {
		// Uses the horizontal DPI and truncates: at 144 DPI zoom(680) is 1020, and at 120 DPI
		// zoom(3) is 3.
		return value * Display.getDefault().getDPI().x / 96;
	}

	/** 使表格指定列的单元格可以点击编辑 */
	public static void editorTableCell(Table table, int column) {
		TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, event -> {
			TableItem item = table.getItem(new Point(event.x, event.y));
			// A click outside the target column's cell, or below the last row, starts no editor.
			if (item == null || !item.getBounds(column).contains(event.x, event.y)) {
				return;
			}
			Text text = new Text(table, SWT.NONE);
			text.setText(item.getText(column));
			// Each keystroke is written to the item at once; losing focus or pressing Enter
			// disposes the Text, and there is nothing to roll back.
			text.addModifyListener(e -> item.setText(column, text.getText()));
			text.addListener(SWT.FocusOut, e -> text.dispose());
			text.addListener(SWT.DefaultSelection, e -> text.dispose());
			editor.setEditor(text, item, column);
			text.selectAll();
			text.setFocus();
		});
	}
}
