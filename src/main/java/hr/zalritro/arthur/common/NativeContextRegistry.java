/*
 * Maps native context ids to weakly held UI hosts (Activity, Dialog or View), each with a kind
 * number and an optional text input callback. This lets native code add views, find contexts and
 * route keys by id. A separate static list of listeners receives foreground and background
 * notifications. An id must be registered before lookups find it; unknown ids give 0, null or a
 * no-op.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class NativeContextRegistry
{
	/**
	 * Keyed by native id; an entry stays until unregister is called for it.
	 */
	private static final Hashtable<Long, NativeContextRegistry> contexts = new Hashtable();
	/**
	 * The notify methods iterate over a copy, so a listener may add or remove listeners during its
	 * own callback.
	 */
	private static List<LifecycleListener> listeners = new ArrayList();
	WeakReference<TextInputCallback> inputCallback;
	/**
	 * Held weakly so the registry does not keep a host alive; get() may return null once it is
	 * collected.
	 */
	WeakReference<Object> host;
	int kind;

	private NativeContextRegistry(Object host, int kind_)
	{
		this.host = new WeakReference(host);
		this.kind = kind_;
	}

	/**
	 * Returns the stored kind widened to long, or 0 for an unregistered id.
	 */
	public static long getKind(long id)
	{
		long result;

		if (contexts.containsKey(id))
			result = contexts.get(id).kind;
		else
			result = 0L;

		return result;
	}

	public static void pruneListeners()
	{
		for (LifecycleListener listener : listeners) {
		}
	}

	/**
	 * The view is attached according to the host's type. A collected host, or a host of any other
	 * type, drops the view without notice.
	 */
	public static void addView(long id, View view, ViewGroup.LayoutParams params)
	{
		if (contexts.containsKey(id)) {
			Object host = contexts.get(id).host.get();

			if (host != null) {
				if (host instanceof Activity)
					((Activity) host).addContentView(view, params);
				else if (host instanceof Dialog)
					((Dialog) host).addContentView(view, params);
				else if (host instanceof ViewGroup)
					((ViewGroup) host).addView(view, params);
			}
		}
	}

	public static void setInputCallback(long id, TextInputCallback cb)
	{
		if (contexts.containsKey(id))
			contexts.get(id).inputCallback = new WeakReference(cb);
	}

	/**
	 * Re-registering an id with a different host swaps the host and kind and asks a live input
	 * callback to reload against it. Registering the same host again changes nothing, not even the
	 * kind.
	 */
	public static void register(long id, Object host, int kind_)
	{
		if (contexts.containsKey(id)) {
			NativeContextRegistry registry = contexts.get(id);

			if (registry.host.get() != host) {
				registry.host = new WeakReference<Object>(host);
				registry.kind = kind_;

				if (registry.inputCallback != null) {
					TextInputCallback callback = registry.inputCallback.get();

					if (callback != null)
						callback.reload();
				}
			}
		}
		else
			contexts.put(id, new NativeContextRegistry(host, kind_));
	}

	public static void addListener(LifecycleListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Forwards a key press to native code with a down flag; the meta state carries the modifier
	 * keys held.
	 */
	public static boolean sendKeyDown(long id, int keyCode, KeyEvent event)
	{
		return Natives.key(id, keyCode, event.getMetaState(), true);
	}

	/**
	 * Returns the first id with the given kind in Hashtable iteration order, which is unspecified,
	 * or 0 if none matches. With duplicate kinds, any matching id may come back.
	 */
	public static long findIdByKind(long kind)
	{
		long result = 0L;

		for (Map.Entry<Long, NativeContextRegistry> entry : contexts.entrySet()) {
			if (entry.getValue().kind == kind) {
				result = entry.getKey();
				break;
			}
		}

		return result;
	}

	public static void compactListeners()
	{
		for (LifecycleListener listener : listeners) {
		}
	}

	public static void removeListener(LifecycleListener listener)
	{
		// remove(Object) drops only the first equal entry, so a listener added twice stays
		// registered once.
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	public static boolean sendKeyUp(long id, int keyCode, KeyEvent event)
	{
		return Natives.key(id, keyCode, event.getMetaState(), false);
	}

	public static void notifyForeground()
	{
		Iterator<LifecycleListener> listenersIterator = new ArrayList<LifecycleListener>(listeners).iterator();

		while (listenersIterator.hasNext()) {
			LifecycleListener listener = listenersIterator.next();
			listener.onForeground();
		}
	}

	public static void unregister(long id)
	{
		if (contexts.containsKey(id))
			contexts.remove(id);
	}

	/**
	 * An activity is itself the context, while dialogs and views hand back the context they were
	 * built with.
	 */
	public static Context getContext(long id)
	{
		Context result = null;

		if (contexts.containsKey(id)) {
			Object host = contexts.get(id).host.get();

			if (host != null) {
				if (host instanceof Activity)
					result = (Activity) host;
				else if (host instanceof Dialog)
					result = ((Dialog) host).getContext();
				else if (host instanceof View)
					result = ((View) host).getContext();
			}
		}

		return result;
	}

	public static void notifyBackground()
	{
		Iterator<LifecycleListener> listenersIterator = new ArrayList<LifecycleListener>(listeners).iterator();

		while (listenersIterator.hasNext()) {
			LifecycleListener listener = listenersIterator.next();
			listener.onBackground();
		}
	}

	/**
	 * Null when the id is unknown, no callback was set, or the callback has been collected.
	 */
	public static TextInputCallback getInputCallback(long id)
	{
		TextInputCallback result = null;

		if (contexts.containsKey(id))
			if (contexts.get(id).inputCallback != null) {
				result = contexts.get(id).inputCallback.get();
			}

		return result;
	}
}
