/*
 * Only holds the editor that the selection callback is attached to.
 */
package hr.zalritro.arthur.common;

final class SelectionHolder {

	final TextInputEditor editor;

	SelectionHolder(TextInputEditor editor) {
		this.editor = editor;
	}

}
