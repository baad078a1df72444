/*
 * A single-line EditText, transparent with black text, that builds its own long-press context menu
 * with select all, cut, copy and paste. The labels come from the system string resources and are
 * cached when the menu is first created. runMenuAction matches a clicked item's title against
 * those labels. It then works through the version-specific ClipboardAccess chosen in the
 * constructor.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

final class TextInputEditor extends EditText {
	private String[] menuLabels;
	private ClipboardAccess clipboard;

	public TextInputEditor(Context context) {
		super(context);

		{
			// Before Honeycomb the text-only clipboard is used. From Honeycomb on, ClipData is
			// used and SelectionActionCallback cancels the selection action mode.
			clipboard = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new LegacyClipboard(context)
					: new ModernClipboard(context);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SelectionHolder holder = new SelectionHolder(this);
				holder.editor.setCustomSelectionActionModeCallback(new SelectionActionCallback(holder));
			}
		}

		setFocusableInTouchMode(true);
		setSingleLine(true);
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.BLACK);
		setHintTextColor(Color.LTGRAY);
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		setVisibility(View.GONE);
		setPadding(0, 0, 0, 2);

		// The typeface is applied only when creation returned one.
		Typeface typeface = Typeface.create("Arial", Typeface.NORMAL);
		if (typeface != null)
			setTypeface(typeface, Typeface.NORMAL);
	}

	private static boolean hasText(CharSequence text) {
		return text != null && text.length() > 0;
	}

	/**
	 * The label order is select all, cut, copy, paste, and onCreateContextMenu must have filled
	 * menuLabels first. Returns true for any known label, even when nothing was cut or copied.
	 */
	public final boolean runMenuAction(CharSequence action) {
		int start;
		int end;
		if (TextUtils.equals(action, menuLabels[1])) {
			if (hasSelection()) {
				Editable text = getText();
				start = getSelectionStart();
				end = getSelectionEnd();

				// A backward selection has its ends reversed; swapping them gives a valid range
				// for subSequence and delete.
				if (start > end) {
					int temp = end;
					end = start;
					start = temp;
				}

				clipboard.setText(text.subSequence(start, end));
				getText().delete(start, end);
				// After a cut, the cursor sits where the removed text began.
				setSelection(start);
			}

			return true;
		} else if (TextUtils.equals(action, menuLabels[2])) {
			if (hasSelection()) {
				Editable text = getText();
				start = getSelectionStart();
				end = getSelectionEnd();

				if (start > end) {
					int temp = end;
					end = start;
					start = temp;
				}

				clipboard.setText(text.subSequence(start, end));
				// After a copy, the cursor moves to the end of the copied range.
				setSelection(end);
			}

			return true;
		} else if (TextUtils.equals(action, menuLabels[3])) {
			CharSequence clipContent = clipboard.getText();
			// Pastes over the selection, or inserts at the cursor when start equals end.
			if (hasText(clipContent))
				getText().replace(Math.min(getSelectionStart(), getSelectionEnd()),
						Math.max(getSelectionStart(), getSelectionEnd()), clipContent);

			return true;
		} else if (TextUtils.equals(action, menuLabels[0])) {
			selectAll();
			return true;
		}

		return false;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu) {
		MenuItemClickHandler menuItemActionListener = new MenuItemClickHandler(this);

		if (menuLabels == null) {
			Resources resources = getResources();
			menuLabels = new String[] {
					resources.getString(android.R.string.selectAll),
					resources.getString(android.R.string.cut), resources.getString(android.R.string.copy),
					resources.getString(android.R.string.paste) };
		}

		// Items are added in label order, so indexes 1 and 2 below are cut and copy and index 3 is
		// paste.
		for (int itemId = 0; itemId < menuLabels.length; ++itemId) {
			MenuItem item = menu.add(Menu.NONE, itemId, itemId, menuLabels[itemId]);
			item.setOnMenuItemClickListener(menuItemActionListener);
		}

		// Cut and copy are hidden when nothing is selected, and paste when the clipboard holds no
		// text.
		if (!hasSelection()) {
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		}
		if (!hasText(clipboard.getText())) {
			menu.getItem(3).setVisible(false);
		}
	}
}
