// Stand-in for the Google Mobile Ads SDK's banner, which no registry here serves. Ad services are
// not rebuilt: this is an empty view that keeps what it is given and shows no ad. With no
// children it takes no room from the dial.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private String adUnitId;
	private AdSize adSize;
	private boolean loading;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	// no ad service answers, so the request stays open
	public void loadAd(AdRequest request) {
		// This ignores the request and fetches nothing, unlike the SDK.
		loading = true;
	}

	public boolean isLoading() {
		return loading;
	}
}
