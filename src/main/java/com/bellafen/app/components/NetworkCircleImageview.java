package com.bellafen.app.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bellafen.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A round avatar that loads its picture from a URL through the app's ImageLoader. It shows the
 * default avatar while loading, when the load fails and when the URL is empty.
 */
public class NetworkCircleImageview extends CircleImageView {
    private ImageLoader.ImageContainer request;

    public NetworkCircleImageview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImage(final String url, ImageLoader imageLoader) {
        // A recycled row may still wait for an older picture.
        if (request != null) {
            request.cancelRequest();
            request = null;
        }
        setImageResource(R.mipmap.default_avatar);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        request = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null && url.equals(response.getRequestUrl())) {
                    setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                setImageResource(R.mipmap.default_avatar);
            }
        });
    }
}
