/*
 * Shows a Dialog with a title, a message and up to three buttons on the context registered for a
 * display id. The buttons nest: a second label counts only when a first is present, and a third
 * only with a second. done reports the choice as mSelected + 1, so 0 means none. hide resets the
 * choice and dismisses the dialog.
 */
package hr.zalritro.arthur.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

public class NativePopup
{
	private long mDisplayId = 0;	
	/**
	 * -1 means no option chosen; done maps it to 0, and option index 2 to 3.
	 */
	int mSelected = -1; 
	Dialog mDialog;
	
	public int done ()
	{
		return mSelected + 1;
	}

	public void hide ()
	{
		mSelected = -1;
		if (mDialog != null) {
			try
			{
				// Dismiss failures are ignored, so hide always clears its state.
				mDialog.dismiss();
			}
			catch(Exception ignored) {
			}
		}
		mDialog = null;
	}
	
	public void show (String th, String text, String lbl1, String lbl2, String lbl3)
	{
		Context parent = NativeContextRegistry.getContext(mDisplayId);

		mDialog = new Dialog(parent);
		mDialog.setTitle(th);
		
		LinearLayout ll = new LinearLayout(parent);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(5, 5, 5, 5);
		
		TextView tv = new TextView(parent);
		tv.setText(text);
		tv.setPadding(10,  0, 10, 20);
		ll.addView(tv);
		
		if (lbl1 != null && lbl1.length() > 0) {
			Button bt1 = new Button(parent);
			bt1.setText(lbl1);
			bt1.setOnClickListener(new PopupOption0Listener(this));
			ll.addView(bt1);
			
			if (lbl2 != null && lbl2.length() > 0) {
				Button bt2 = new Button(parent);
				bt2.setText(lbl2);
				bt2.setOnClickListener(new PopupOption1Listener(this));
				ll.addView(bt2);

				if (lbl3 != null && lbl3.length() > 0)	{
					Button bt3 = new Button(parent);
					bt3.setText(lbl3);
					bt3.setOnClickListener(new PopupOption2Listener(this));
					ll.addView(bt3);
				}
			}
		}

		mDialog.setContentView(ll);

		CarLinkManager.getInstance().prepareForPopup();

		mDialog.show();
	}
	
	public NativePopup(long displayId)
	{
		mDisplayId = displayId;
	}
}
