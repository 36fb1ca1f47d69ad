package com.zenbetro.android.Eraser;

interface IEraseServiceCallback {
	void eraseBegin(String content);
	void setTotalProgress(int value);
	void setProgress(int value, int totalProgress, String root, String desc);
	void setState(int state);
	boolean waitReport(int counter);
}
