/*
 * Records option 2 as the popup's selection, then dismisses its dialog, so the choice is set
 * before the dialog closes.
 */
package hr.zalritro.arthur.common;

import android.view.View;

final class PopupOption2Listener implements View.OnClickListener
{
	final NativePopup popup;

	PopupOption2Listener(NativePopup popup)
	{
		this.popup = popup;
	}

	public final void onClick(View v)
	{
		popup.mSelected = 2;
		popup.mDialog.dismiss();
	}
}
