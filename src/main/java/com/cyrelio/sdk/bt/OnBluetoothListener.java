package com.cyrelio.sdk.bt;

import com.cyrelio.sdk.OnClientCallback;

public interface OnBluetoothListener extends OnClientCallback {

	void preExcute(long totalLength);

	void updateProgress(int progress);

	void connectionLost();

	void connectResult(boolean isConnected);
}
