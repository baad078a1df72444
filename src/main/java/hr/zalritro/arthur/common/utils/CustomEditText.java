/*
 * Provides the edit field used for native text input. `bindCallback` attaches a
 * `TextInputCallback` as text watcher, editor-action handler and Back-key forwarder, and the
 * keyboard is shown or hidden through InputMethodManager with window-token fallbacks. The system
 * selection action bar is suppressed. In its place a context menu offers four actions labelled
 * with platform strings, and clicks are routed back by comparing item titles with those labels. On
 * devices before API 28, the cursor is tinted to the callback's text color through reflection.
 */
package hr.zalritro.arthur.common.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.TextInputCallback;

import java.lang.reflect.Field;

public class CustomEditText extends TextInputCallback.InputView
{
    /**
     * Loaded on the first context menu. Indices 0 to 3 are select all, cut, copy and paste; the
     * same indices serve as menu item ids and order and are used for title matching.
     */
    private String[] menuLabels;
    private final ClipboardManager clipboard;

    private boolean hasText(CharSequence text)
    {
        return (text != null && text.length() > 0);
    }

    /**
     * Items are routed by their title, not by their id.
     */
    private class ContextMenuClickListener implements MenuItem.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            return onMenuItemSelected(item.getTitle());
        }
    }

    private void copySelection()
    {
        if (!hasSelection())
            return;

        Editable edit = getText();
        if (null == edit)
            return;

        int startSelection = getSelectionStart();
        int endSelection = getSelectionEnd();
        // A selection made backwards has its start after its end. Example: start 8 and end 3 copy
        // the range 3 to 8, then the cursor collapses to 8.
        if (startSelection > endSelection)
        {
            final int temp = startSelection;
            startSelection = endSelection;
            endSelection = temp;
        }

        ClipData clip = ClipData.newPlainText(null, edit.subSequence(startSelection, endSelection));
        clipboard.setPrimaryClip(clip);
        setSelection(endSelection);
    }

    private void cutSelection()
    {
        if (!hasSelection())
            return;

        Editable edit = getText();
        if (null == edit)
            return;

        int startSelection = getSelectionStart();
        int endSelection = getSelectionEnd();
        if (startSelection > endSelection)
        {
            final int temp = startSelection;
            startSelection = endSelection;
            endSelection = temp;
        }

        ClipData clip = ClipData.newPlainText(null, edit.subSequence(startSelection, endSelection));
        clipboard.setPrimaryClip(clip);

        // Delete from the original text.
        getText().delete(startSelection, endSelection);
        // After deleting, the cursor sits where the cut text began.
        setSelection(startSelection);
    }

    /**
     * Returns the first item that coerces to non-empty text, so URI or intent items count too. It
     * returns null when there is none, which `hasText` treats as empty.
     */
    private CharSequence getClipboardText()
    {
        final ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() != 0)
        {
            for (int i = 0; i < clip.getItemCount(); i++)
            {
                CharSequence text = clip.getItemAt(i).coerceToText(getContext());
                if (text != null && text.length() > 0)
                    return text;
            }
        }
        return null;
    }

    public CustomEditText(Context context)
    {
        super(context);
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Returning false from `onCreateActionMode` aborts the action mode, so the floating
        // cut/copy bar never appears and only the context menu remains.
        setCustomSelectionActionModeCallback(new ActionMode.Callback()
        {
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                return false;
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode)
            {
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                return false;
            }
        });
    }

    private boolean onEditorAction(TextInputCallback callback, TextView view, int actionId, KeyEvent event)
    {
        hideKeyboard();
        // Done is reported when the action is unspecified or matches the callback's converted
        // return key. The event is always consumed.
        callback.setDone(actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == TextInputCallback.cvtReturnType(callback.getReturnKey()));
        return true;
    }

    private static boolean onKey(TextInputCallback callback, View view, int keyCode, KeyEvent event)
    {
        // Forward only the Back key
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Both the down and the up event are forwarded, with the pressed flag true only for
            // ACTION_DOWN, and both are consumed. Other keys return false and get default
            // handling.
            Natives.key(callback.getDisplayId(), keyCode, event.getMetaState(), event.getAction() == KeyEvent.ACTION_DOWN);
            return true;
        }
        return false;
    }

    private void pasteText()
    {
        CharSequence paste = getClipboardText();
        // Paste inserts at the selection end and leaves selected text in place. Example: with 2 to
        // 5 selected, "ab" goes in at 5.
        if (hasText(paste))
            getText().insert(getSelectionEnd(), paste);
    }

    public static void setCursorColor(AppCompatEditText view, int color)
    {
        // From API 28 this returns immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return;

        try
        {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            // The cursor drawable resource is read from TextView, and the drawable array is stored
            // in its Editor. Two tinted copies replace that array.
            int mCursorDrawableRes = fCursorDrawableRes.getInt(view);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(view);

            if (editor == null)
                return;

            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);

            Drawable[] drawables = new Drawable[2];
            drawables[0] = ContextCompat.getDrawable(view.getContext(), mCursorDrawableRes);
            drawables[1] = ContextCompat.getDrawable(view.getContext(), mCursorDrawableRes);

            if (drawables[0] == null || drawables[1] == null)
                return;

            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        }
        catch (Throwable ignored) {}
    }

    @Override
    protected void hideKeyboard()
    {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;

        IBinder window;
        // This view's own window token is used when the IME is attached to it. Otherwise the token
        // comes from the current activity's focused view, or from its decor view.
        if (imm.isActive(this) && getWindowToken() != null)
        {
            Logger.debug(this, "hide keyboard - window token " + getWindowToken());
            window = getWindowToken();
        }
        else
        {
            Logger.error("hide keyboard - NO window token");
            Activity activity = AppClass.instance().currentActivity();
            if (activity == null)
            {
                Logger.warn(this, "Activity is null - I dont know what to do!");
                return;
            }

            View view = activity.getCurrentFocus();
            if (view == null)
            {
                Logger.warn(this, "NO current focus - using decorView");
                window = activity.getWindow().getDecorView().getWindowToken();
            }
            else
                window = view.getWindowToken();
        }

        imm.hideSoftInputFromWindow(window, 0);
    }

    @Override
    protected void bindCallback(TextInputCallback callback)
    {
        // Removing before adding keeps a rebind with the same callback from registering its
        // watcher twice.
        removeTextChangedListener(callback.getTextWatcher());
        addTextChangedListener(callback.getTextWatcher());

        // The lambdas capture this callback; a later bind replaces both listeners.
        setOnEditorActionListener((view, actionId, event) -> onEditorAction(callback, view, actionId, event));
        setOnKeyListener((view, keyCode, event) -> onKey(callback, view, keyCode, event));
    }

    @Override
    protected void showKeyboard()
    {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;

        // When the IME is already attached, input is restarted so it picks up the current editor
        // settings before showing. Otherwise the view takes focus, and the toggle runs only if no
        // view has the IME.
        if (imm.isActive(this))
        {
            imm.restartInput(this);
            imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        }
        else
        {
            requestFocus();

            if (!imm.isActive())
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    protected void applyCallbackStyle(final TextInputCallback callback)
    {
        super.applyCallbackStyle(callback);
        // The base style is applied first, then the cursor is tinted with the callback's text
        // color.
        setCursorColor(this, callback.getTextColor());
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu)
    {
        final ContextMenuClickListener clickListener = new ContextMenuClickListener();

        if (null == menuLabels)
        {
            Resources resources = getResources();

            menuLabels = new String[4];
            menuLabels[0] = resources.getString(android.R.string.selectAll);
            menuLabels[1] = resources.getString(android.R.string.cut);
            menuLabels[2] = resources.getString(android.R.string.copy);
            menuLabels[3] = resources.getString(android.R.string.paste);
        }

        for (int i = 0; i < menuLabels.length; i++)
        {
            menu.add(Menu.NONE, i, i, menuLabels[i]).setOnMenuItemClickListener(clickListener);
        }

        // Hide the actions that cannot apply right now.
        if (!hasSelection())
        {
            // Positions 1 and 2 are cut and copy, in the order they were added above.
            menu.getItem(1).setVisible(false); // Cut Menu
            menu.getItem(2).setVisible(false); // Copy Menu
        }

        if (!hasText(getClipboardText()))
        {
            // Paste is hidden when the clipboard holds no non-empty text.
            menu.getItem(3).setVisible(false);
        }
    }

    public boolean onMenuItemSelected(CharSequence item)
    {
        boolean result = true;
        // Titles are matched against labels loaded by `onCreateContextMenu`. An unknown title
        // returns false so other handlers can take it.
        if (TextUtils.equals(item, menuLabels[1]))
        {
            cutSelection();
        }
        else if (TextUtils.equals(item, menuLabels[2]))
        {
            copySelection();
        }
        else if (TextUtils.equals(item, menuLabels[3]))
        {
            pasteText();
        }
        else if (TextUtils.equals(item, menuLabels[0]))
        {
            selectAll();
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    public boolean performClick()
    {
        return super.performClick();
    }
}
