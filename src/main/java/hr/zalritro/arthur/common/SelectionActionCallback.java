/*
 * onCreateActionMode returns false, which cancels the selection action mode, so no selection
 * toolbar appears for the editor this callback is attached to. The other callbacks do nothing.
 */
package hr.zalritro.arthur.common;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

final class SelectionActionCallback implements ActionMode.Callback {

	final SelectionHolder holder;

	SelectionActionCallback(SelectionHolder holder) {
		this.holder = holder;
	}

	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public final void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}
}
