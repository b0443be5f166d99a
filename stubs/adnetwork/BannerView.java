// Stand-in for the ad network's banner view: no ad network is reached here, so it shows a plain
// banner reading "Ad" and the type that it was asked for.
package adnetwork;

import android.content.Context;
import android.widget.TextView;

public class BannerView extends TextView {
    public BannerView(Context context, String type) {
        super(context);
        setText("Ad " + type);
    }
}
