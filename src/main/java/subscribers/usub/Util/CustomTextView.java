/*
 * A text view that applies start, end, top and bottom compound drawables named by custom XML
 * attributes. Both constructors that receive attributes call loadDrawables after super(), while
 * the context-only one sets none. On Lollipop and later the drawables come straight from the
 * styled attributes. Below that, resource ids are read and resolved through AppCompatResources,
 * which can load vector drawables on older platforms. The four results are then set in relative
 * order, so start and end follow the layout direction.
 */
package subscribers.usub.Util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import subscribers.usub.R;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDrawables(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDrawables(context, attrs);
    }

    void loadDrawables(Context context, AttributeSet attrs) {
        if(attrs!=null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            Drawable left;
            Drawable right;
            Drawable bottom;
            Drawable top;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                left=typedArray.getDrawable(R.styleable.CustomTextView_drawableStartCompat);
                right=typedArray.getDrawable(R.styleable.CustomTextView_drawableEndCompat);
                bottom=typedArray.getDrawable(R.styleable.CustomTextView_drawableBottomCompat);
                top=typedArray.getDrawable(R.styleable.CustomTextView_drawableTopCompat);
            } else {
                // A missing attribute yields -1, which maps to a null drawable and leaves that
                // side empty.
                int startId = typedArray.getResourceId(R.styleable.CustomTextView_drawableStartCompat, -1);
                int endId = typedArray.getResourceId(R.styleable.CustomTextView_drawableEndCompat, -1);
                int bottomId = typedArray.getResourceId(R.styleable.CustomTextView_drawableBottomCompat, -1);
                int topId = typedArray.getResourceId(R.styleable.CustomTextView_drawableTopCompat, -1);
                left = startId != -1 ? AppCompatResources.getDrawable(context, startId) : null;
                right = endId != -1 ? AppCompatResources.getDrawable(context, endId) : null;
                bottom = bottomId != -1 ? AppCompatResources.getDrawable(context, bottomId) : null;
                top = topId != -1 ? AppCompatResources.getDrawable(context, topId) : null;
            }
            // Arguments go start, top, end, bottom, so left and right are passed first and third.
            setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
            // Recycled last, after every read, since the array must not be used once returned.
            typedArray.recycle();
        }
    }

}
