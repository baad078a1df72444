package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest
{
	private long id;
	private App app;

	/** The engine's text input on a display that App hosts, as the render view registers it. */
	private TextInputCallback open()
	{
		app = Start.launch(new Intent(Intent.ACTION_MAIN));
		id = Start.display(app);
		return (TextInputCallback) Callback.instance().createTextInput(id, 20f);
	}

	private boolean keyboardShown()
	{
		return shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	@Test
	public void textInputShowsStyledEditorWithKeyboardDoneAndBack() throws Exception
	{
		TextInputCallback input = open();
		// RGBA from the engine: 0x80FF8040 is red 0x40, green 0x80, blue 0xFF, alpha 0x80.
		input.setStyle(0x80FF8040, 0xFF00FF00, 30f);
		input.setText("Zagreb");
		input.setPlaceholder("Where to?");
		input.setReturnKey(TextInputCallback.return_key_done);
		input.show(10, 20, 310, 80);

		TextInputEditor editor = input.editor();
		assertTrue(input.isVisible());
		assertTrue(editor.isShown());
		assertTrue(editor.hasFocus());
		assertTrue(keyboardShown());
		assertEquals(Color.argb(0x80, 0x40, 0x80, 0xFF), editor.getCurrentTextColor());
		assertEquals(Color.argb(0xFF, 0x00, 0xFF, 0x00), editor.getCurrentHintTextColor());
		assertEquals(30f, editor.getTextSize(), 0f);
		assertEquals("Zagreb", editor.getText().toString());
		assertEquals(6, editor.getSelectionStart());
		assertEquals("Where to?", editor.getHint().toString());
		assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE, editor.getImeOptions());

		// The user types: the engine reads the text back.
		editor.setText("Zagreb, Ilica");
		assertEquals("Zagreb, Ilica", input.getText());

		// Another IME action than the return key is not done; the return key's action is.
		editor.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse(input.isDone());
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(input.isDone());
		assertFalse(keyboardShown());

		// Back in the editor goes to the engine for this display once, and down and up are consumed.
		int n = Start.engineLog().size();
		assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList("key(displayID=" + id + ", code=4, modifiers=0, down=false)"),
				Start.engineLog().subList(n, Start.engineLog().size()).stream().filter(s -> s.startsWith("key(")).collect(Collectors.toList()));

		input.setDone(true);
		assertFalse(input.isVisible());
	}

	@Test
	public void selectAllCutCopyPasteMenu()
	{
		TextInputCallback input = open();
		input.show(0, 0, 300, 50);
		input.setText("hello world");
		TextInputEditor editor = input.editor();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.clearPrimaryClip();

		// No selection and an empty clipboard: only select all is offered.
		ContextMenu menu = menu(editor);
		assertTrue(menu.getItem(0).isVisible());
		assertFalse(menu.getItem(1).isVisible());
		assertFalse(menu.getItem(2).isVisible());
		assertFalse(menu.getItem(3).isVisible());

		editor.setSelection(0, 5);
		menu = menu(editor);
		assertTrue(menu.getItem(1).isVisible() && menu.getItem(2).isVisible());
		assertTrue(menu.performIdentifierAction(2, 0)); // copy
		assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("hello world", input.getText());
		assertFalse(editor.hasSelection());

		editor.setSelection(11, 5); // dragged backwards
		assertTrue(menu(editor).performIdentifierAction(1, 0)); // cut
		assertEquals(" world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("hello", input.getText());

		editor.setSelection(0);
		menu = menu(editor);
		assertTrue(menu.getItem(3).isVisible());
		assertTrue(menu.performIdentifierAction(3, 0)); // paste at the caret
		assertEquals(" worldhello", input.getText());

		assertTrue(menu(editor).performIdentifierAction(0, 0)); // select all
		assertEquals(0, editor.getSelectionStart());
		assertEquals(11, editor.getSelectionEnd());
		editor.setSelection(11, 1); // "worldhello", dragged backwards
		assertTrue(menu(editor).performIdentifierAction(3, 0)); // paste over the selection
		assertEquals("  world", input.getText());

		// The system selection toolbar never starts; the menu above is the only one.
		assertFalse(editor.getCustomSelectionActionModeCallback().onCreateActionMode(null, menu));
	}

	private ContextMenu menu(TextInputEditor editor)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		editor.createContextMenu(menu);
		assertEquals(4, menu.size());
		return menu;
	}

	@Test
	public void showPlacesReversedCornersWithoutCarLinkInsetKeepsDoneAndReloadsOnANewHost()
	{
		TextInputCallback input = open();
		// The engine sets the keyboard type before the editor exists: the first show applies it.
		input.setKeyboardType(1);
		// Reversed corners: left 100 > right 40, top 80 > bottom 20.
		input.show(100, 80, 40, 20);
		TextInputEditor editor = input.editor();
		// No car link: no inset of bosch_offset at top and bottom, no background.
		assertPlaced(editor, 40, 20, 60, 60);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) editor.getBackground()).getColor());
		assertEquals(InputType.TYPE_CLASS_NUMBER, editor.getInputType());

		// Repeated show while visible keeps done; a fresh appearance after hide resets it.
		editor.onEditorAction(EditorInfo.IME_NULL);
		assertTrue(input.isDone());
		input.show(100, 80, 40, 20);
		assertTrue(input.isDone());
		input.hide();
		assertFalse(input.isVisible());
		assertFalse(keyboardShown());
		input.show(0, 0, 200, 40);
		assertFalse(input.isDone());
		assertPlaced(editor, 0, 0, 200, 40);

		// The display gets a new host (activity recreated): the editor is rebuilt there from the state.
		input.setText("Split");
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		NativeContextRegistry.register(id, other, 31);
		TextInputEditor moved = input.editor();
		assertNotSame(editor, moved);
		assertSame(other, moved.getContext());
		assertTrue(moved.isShown());
		assertEquals("Split", moved.getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER, moved.getInputType());
		assertPlaced(moved, 0, 0, 200, 40);
	}

	private static void assertPlaced(View editor, int x, int y, int w, int h)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editor.getLayoutParams();
		assertEquals(x, params.leftMargin);
		assertEquals(y, params.topMargin);
		assertEquals(w, params.width);
		assertEquals(h, params.height);
	}
}
