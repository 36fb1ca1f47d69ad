package com.zenbetro.android.Eraser;

import com.zenbetro.android.Eraser.IEraseServiceCallback;

interface IEraseService {
	void registerCallback(IEraseServiceCallback cb);
	void unregisterCallback(IEraseServiceCallback cb);
	int doStart(String params);
	void focus(boolean focus);
}
