/*
 * Handler callback that plays tone bytes: message 1 carries a byte array, which the owner's
 * mToneData plays once if it is non-empty; other codes are not handled.
 */
package hr.zalritro.arthur.common;

import android.os.Handler;
import android.os.Message;

final class ToneMessageHandler implements Handler.Callback {
    final Callback owner;

    ToneMessageHandler(Callback callback) {
        this.owner = callback;
    }

    @Override
    public final boolean handleMessage(Message message) {
        if (message.what != 1) {
            return false;
        }
        byte[] bArr = (byte[]) message.obj;
        if (bArr != null && bArr.length > 0) {
            this.owner.mToneData.playOnce(bArr);
        }
        return true;
    }
}
