/*
 * Passes a context-menu item click to the editor, which chooses the action by comparing the item's
 * title with its labels.
 */
package hr.zalritro.arthur.common;

import android.view.MenuItem;

final class MenuItemClickHandler implements MenuItem.OnMenuItemClickListener {
	final TextInputEditor editor;

	MenuItemClickHandler(TextInputEditor editor) {
		this.editor = editor;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		return this.editor.runMenuAction(item.getTitle());
	}
}
