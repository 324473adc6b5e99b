// Stand-in for NativeX's OnRichMediaEvent.
package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.RichMediaEvent;

public interface OnRichMediaEvent {
	void onEvent(RichMediaEvent event, String data);
}
