// Stand-in for the app's content ad network, which is not part of this build. It shows no ads:
// the ad area is left empty and takes no room on the screen.
package com.music.millindgabasongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class ContentAds {

    private ContentAds() {
    }

    public static void show(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The real network forgets its loaded ad here; the stand-in holds none.
     */
    public static void reset() {
    }
}
