/*
 * A square grid tile built on the framework's ImageView.
 */
package app.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * Grid tile whose height always equals its measured width.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the normal measure, so getMeasuredWidth is already set. The width is reused
        // as the height, whatever the height spec asked for.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
