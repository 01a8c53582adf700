// Stand-in for Tencent QQ SDK's IUiListener (no registry serves it).
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError uiError);

	void onCancel();
}
