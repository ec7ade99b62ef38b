// Stand-in for the AdMob ad service (see README): a grey banner that keeps the last request it
// was asked to load and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest mRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBDBDBD);
    }

    public void loadAd(AdRequest request) {
        mRequest = request;
    }

    public AdRequest getLoadedRequest() {
        return mRequest;
    }
}
