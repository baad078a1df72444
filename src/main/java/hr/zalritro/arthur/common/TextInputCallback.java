/*
 * Manages a single-line native text field overlaid on a display registered in
 * NativeContextRegistry. The constructor registers the callback under its display id. show lazily
 * builds a TextInputLayout holding a TextInputEditor, places it at the given rectangle and raises
 * the soft keyboard; hide and setDone hide it, and reload restores it. Text, placeholder, return
 * key, keyboard type and style are kept in fields first and pushed to the editor when it exists,
 * so values set before show take effect then. init rebuilds the editor when its weak reference is
 * cleared or the registry returns a different context.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

public class TextInputCallback {

	/**
	 * Weak, so once the editor is collected editor() returns null and init builds a new one.
	 */
	private WeakReference<TextInputEditor> mEditorRef;

	/**
	 * The context the current editor was built in; init compares it with the registry's context to
	 * detect a replaced display.
	 */
	private WeakReference<Context> mSaveContext;

	/**
	 * Set by show when it requests focus and cleared by hide; reload uses it to decide visibility
	 * and whether to show the keyboard.
	 */
	private boolean _focused;

	/**
	 * The last rectangle from show, already shifted for car link; reload returns early until show
	 * has set it.
	 */
	private Rect _savedRect;

	/**
	 * Return-key codes accepted by setReturnKey and mapped by cvtReturnType.
	 */
	static final int return_key_default = 0;
	static final int return_key_done = 1;
	static final int return_key_next = 2;
	static final int return_key_search = 3;
	/**
	 * Pixels by which the field moves down while car link is active; the height loses twice this
	 * amount.
	 */
	static final int bosch_offset = 10;
	static final int bosch_background_dark = Color.TRANSPARENT;
	static final int bosch_background_light = Color.WHITE;

	int _returnType = return_key_default;
	private int _keyboardType = 0;
	private String _placeHolder = "";

	/**
	 * The last text set by the caller; show overwrites the editor's contents with it when they
	 * differ.
	 */
	String _text = "";

	/**
	 * Reset to false by show when the editor was not visible; setDone(true) also hides the field.
	 */
	boolean _done = false;

	long _displayID = 1;
	private float _textSize = 12.0f;
	private int _textColor = Color.BLACK;
	private int _hintColor = Color.LTGRAY;

	/**
	 * Captures the display's current context and registers this callback, so the static
	 * showKeyboard can find it by display id.
	 */
	public TextInputCallback(long displayID, float textSize) {
		_textSize = textSize;
		_displayID = displayID;

		Context ctx = NativeContextRegistry.getContext (_displayID);
		mSaveContext = new WeakReference<Context>(ctx);
        
		NativeContextRegistry.setInputCallback(_displayID, this);
	}

	/**
	 * Returns false without building anything when the display has no context. setKeyboardType
	 * runs after mEditorRef is set, so it reaches the new editor. The editor starts hidden and is
	 * made visible in show.
	 */
	private boolean createEditText () {
		final Context ctx = NativeContextRegistry.getContext (_displayID);
		if (ctx == null) {
			return false;
		}

		RelativeLayout layout = new TextInputLayout (this, ctx);
		TextInputEditor editor = new TextInputEditor (ctx);
		mEditorRef = new WeakReference<TextInputEditor>(editor);
		setKeyboardType(_keyboardType);
		
		editor.setVisibility(View.GONE);
		editor.setFocusable(true);
		editor.setFocusableInTouchMode(true);
		
		layout.addView(editor);
		NativeContextRegistry.addView(_displayID, 
				layout, 
				new ViewGroup.LayoutParams (
						ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.MATCH_PARENT));

		editor.addTextChangedListener(_watcher);

		editor.setOnEditorActionListener(new TextInputEditorListener(this));
		editor.setOnKeyListener(new TextInputKeyListener(this));
		
		return true;
	}
	
	/**
	 * Any other code, including return_key_default, maps to IME_ACTION_UNSPECIFIED.
	 */
	static int cvtReturnType (int returnType) {
		switch (returnType) {
		case return_key_done: return EditorInfo.IME_ACTION_DONE;
		case return_key_next: return EditorInfo.IME_ACTION_NEXT;
		case return_key_search: return EditorInfo.IME_ACTION_SEARCH;
		default: return EditorInfo.IME_ACTION_UNSPECIFIED;
		}
	}

	final TextInputEditor editor () {
		return mEditorRef == null ? null : mEditorRef.get();
	}

	/**
	 * Rebuilds the editor when it has been collected or when the registry returns a different
	 * context from the one it was built in, then reapplies size and colors. Returns false only
	 * when a rebuild was needed and no context was available.
	 */
	private boolean init () {
		final Context ctx = NativeContextRegistry.getContext (_displayID);
		if (editor() == null  ||  mSaveContext.get() != ctx) {
			if (!createEditText ())
				return false;
			mSaveContext = new WeakReference<Context>(ctx);
		}
		updateVisuals (editor());
		return true;
	}

	/**
	 * Uses weighted luminance. Black gives a darkness of 1 (dark) and white gives 0; mid grey 128
	 * gives about 0.498 and counts as light. A value of exactly 0.5 counts as dark.
	 */
	private boolean isColorDark(int color) {
		double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
		return !(darkness < 0.5);
	}
	
	/**
	 * Does nothing if no callback is registered for the display or its editor is gone. While car
	 * link is active the keyboard is never shown, but hiding always runs.
	 */
	public static void showKeyboard (long displayID, boolean show) {
		TextInputCallback callback = NativeContextRegistry.getInputCallback(displayID);
		if (callback == null)
			return;
		EditText editor = callback.editor();
		if (editor == null)
			return;
		
		final Context ctx = NativeContextRegistry.getContext (displayID);
		InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService (Context.INPUT_METHOD_SERVICE);

		if (show) {
			if (!CarLinkManager.isCarLinkActive()) {
				// Restarting input makes the input method re-read the editor's options, such as a
				// changed return key.
				if (inputManager.isActive(editor)) {
					inputManager.restartInput(editor);
				}
				
				inputManager.showSoftInput (editor, InputMethodManager.SHOW_FORCED);

				long kind = NativeContextRegistry.getKind(displayID);
				if ((kind & 0x240L) != 0L) {
					CarLinkManager.getInstance();
				}
			}
		} else {
			inputManager.hideSoftInputFromWindow (editor.getWindowToken (), 0);

			long kind = NativeContextRegistry.getKind(displayID);
			if ((kind & 0x240L) != 0L) {
				CarLinkManager.getInstance();
			}
		}
	}

	/**
	 * Text size is set in raw pixels, so getTextSize, which also returns pixels, compares directly
	 * with _textSize.
	 */
	private void updateVisuals (TextInputEditor textEditor) {
		if (textEditor.getTextSize() != _textSize) {
			textEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, _textSize);
		}
		if (textEditor.getCurrentTextColor() != _textColor) {
			textEditor.setTextColor (_textColor);
		}
		if (textEditor.getCurrentHintTextColor() != _hintColor) {
			textEditor.setHintTextColor(_hintColor);
		}
	}

	public int getKeyboardType() {
		return _keyboardType;
	}

	public String getPlaceholder() {
		return _placeHolder;
	}

	public int getReturnKey() {
		return _returnType;
	}

	public String getText() {
		return _text;
	}

	/**
	 * Clears the focus state first, so a later reload keeps the editor hidden.
	 */
	public void hide() {
		_focused = false;
		showKeyboard (_displayID, false);
		TextInputEditor editor = editor();
		if(editor != null) {
			editor.setVisibility (View.GONE);
		}
	}

	public boolean isDone() {
		return _done;
	}

	public boolean isVisible() {
		return editor() != null  &&  editor().getVisibility () == View.VISIBLE;
	}

	/**
	 * Restores the field from the rectangle of the last show and resets the text with the cursor
	 * at the end. It shows focus and the keyboard only if the field was focused. Unlike show, it
	 * applies every property unconditionally and does not shift the rectangle again, since
	 * _savedRect already holds the shift.
	 */
	public void reload () {
		if (_savedRect == null || !init()) {
			return;
		}

		final TextInputEditor  editor = editor();
		updateVisuals(editor);
		editor.setText(_text);
		editor.setSelection(_text.length());
		editor.setHint(_placeHolder);
		
		int imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		if (CarLinkManager.isCarLinkActive()) {
			// dark text gets a light background
			int backColor = bosch_background_dark;
			
			if(isColorDark(_textColor)) {
				backColor = bosch_background_light;
			}
			
			editor.setBackgroundColor(backColor);
			imeOptions = 0;
		}
		else {
			editor.setBackgroundColor(Color.TRANSPARENT);
		}
		editor.setImeOptions(imeOptions | cvtReturnType(_returnType));
		editor.setWidth (_savedRect.width());
		editor.setHeight (_savedRect.height());
		setKeyboardType(_keyboardType);
		editor.setVisibility(_focused ? View.VISIBLE : View.GONE);

		if (_focused) {
			editor.requestFocus ();
			showKeyboard (_displayID, _focused);
		}

		// The cast holds because the editor's parent is the RelativeLayout subclass built in
		// createEditText.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)editor.getLayoutParams();
		layoutParams.leftMargin = _savedRect.left;
		layoutParams.topMargin = _savedRect.top;
		layoutParams.height = _savedRect.height();
		layoutParams.width = _savedRect.width();
		editor.setLayoutParams(layoutParams);
	}

	/**
	 * setDone(false) only clears the flag and leaves the editor as it is.
	 */
	public void setDone(boolean done) {
		_done = done;
		if (done) hide();
	}

	/**
	 * Type 0 gives capitalised text input, and any other value a numeric keyboard. The type is
	 * stored even without an editor, so createEditText can apply it later.
	 */
	public void setKeyboardType(int type) {
		_keyboardType = type;
		EditText editor = editor();
		if (editor != null) {
			editor.setInputType(_keyboardType == 0 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : InputType.TYPE_CLASS_NUMBER);
		}
	}

	public void setPlaceholder (String p) {
		_placeHolder = p;
	}

	public void setReturnKey (int rk) {
		_returnType = rk;
	}

	/**
	 * Colors arrive as RGBA ints and are converted by Callback.from_rgba_int. They reach the
	 * editor at once only while it is shown, otherwise at the next init.
	 */
	public void setStyle (int textColor, int hintColor, float textSize) {
		TextInputEditor editor = editor();
		_textSize = textSize;
		_textColor = Callback.from_rgba_int(textColor);
		_hintColor = Callback.from_rgba_int(hintColor);
		if (editor != null  &&  editor.isShown()) {
			updateVisuals(editor);
		}
	}

	/**
	 * Moves the cursor to the end of the new text; a hidden editor receives the text on the next
	 * show or reload.
	 */
	public void setText (String text) {
		_text = text;
		TextInputEditor editor = editor ();
		if (editor != null  &&  editor.isShown()) {
			editor.setText (_text);
			editor.setSelection (_text.length());
		}
	}

	/**
	 * Takes two opposite corners in either order. For example, left 300, right 100, top 50 and
	 * bottom 90 give x 100, width 200, y 50 and height 40.
	 */
	public void show (int left, int top, int right, int bottom) {
		if(!init()) {
			return;
		}

		if (!isVisible()) {
			_done = false;
		}

		int x = Math.min (left, right);
		int w = Math.abs (right - left);
		int y = Math.min (top, bottom);
		int h = Math.abs (bottom - top);

		final TextInputEditor  editor = editor();
		updateVisuals(editor);

		boolean updated = false;

		if (!_text.equals(editor.getText().toString())) {
			editor.setText (_text);
			editor.setSelection (_text.length());
		}
		if (!_placeHolder.equals(editor.getHint())) {
			editor.setHint(_placeHolder);
		}
		
		int imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		
		if (CarLinkManager.isCarLinkActive()) {
			// dark text gets a light background
			int backColor = bosch_background_dark;
			
			if(isColorDark(_textColor)) {
				backColor = bosch_background_light;
			}
			
			editor.setBackgroundColor(backColor);
			imeOptions = 0;
			
			// For example, y 50 and h 40 become y 60 and h 20.
			y += bosch_offset;
			h -= (bosch_offset << 1);
		}
		else {
			editor.setBackgroundColor(Color.TRANSPARENT);
		}
		imeOptions |= cvtReturnType (_returnType);

		// A changed IME option or a missing focus counts as an update, which requests focus and
		// shows the keyboard. Repeated show calls with the same options on a focused editor do not
		// call showKeyboard again.
		if (editor.getImeOptions() != imeOptions) {
			editor.setImeOptions(imeOptions);
			updated = true;
		}
		if (editor.getWidth() != w) {
			editor.setWidth (w);
		}
		if (editor.getHeight() != h) {
			editor.setHeight (h);
		}
		if (editor.getVisibility() != View.VISIBLE) {
			editor.setVisibility (View.VISIBLE);
		}
		if (!editor.hasFocus()) {
			updated = true;
		}

		if (updated) {
			_focused = true;
			editor.requestFocus ();
			showKeyboard (_displayID, true);
		}

		// Saved after the car-link shift, so reload reuses these exact coordinates.
		_savedRect = new Rect(x, y, x+w, y+h);

		// The layout params are reassigned only when the position or size changed.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)editor.getLayoutParams();
		if (layoutParams.leftMargin != x  ||  layoutParams.topMargin != y  ||
				layoutParams.height != h  ||  layoutParams.width != w) {
			layoutParams.leftMargin = x;
			layoutParams.topMargin = y;
			layoutParams.height = h;
			layoutParams.width = w;
			editor.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Initialised with the other instance fields before the constructor body runs, so
	 * createEditText can always attach it.
	 */
	private TextWatcher _watcher = new TextInputWatcher(this);
}
