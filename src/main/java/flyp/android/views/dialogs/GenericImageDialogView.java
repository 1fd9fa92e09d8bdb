/*
 * Fills a dialog body with text and an optional picture; setContent needs the views that
 * onFinishInflate looks up.
 */
package flyp.android.views.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flyp.android.R;

/**
 * A dialog's text over a picture (none when the bitmap is gone).
 */
public class GenericImageDialogView extends LinearLayout {
    private TextView text;
    private ImageView image;

    public GenericImageDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        text = findViewById(R.id.dgi_text);
        image = findViewById(R.id.dgi_image);
    }

    public void setContent(String content, Bitmap bitmap) {
        text.setText(content);
        image.setImageBitmap(bitmap);
        // A null bitmap clears the image and also removes it from the layout, so it takes no
        // space.
        image.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }
}
