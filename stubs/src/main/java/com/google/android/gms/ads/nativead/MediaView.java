/* Stand-in for the Google Mobile Ads SDK's MediaView, for building and testing only. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.google.android.gms.ads.MediaContent;

/** Shows the media content as a plain image. */
public class MediaView extends FrameLayout {
    private final ImageView image;

    public MediaView(Context context) {
        super(context);
        image = new ImageView(context);
        addView(image, new LayoutParams(-1, -1));
    }

    public void setMediaContent(MediaContent content) { image.setBackgroundColor(Color.LTGRAY); }

    public void setImageScaleType(ImageView.ScaleType scaleType) { image.setScaleType(scaleType); }
}
