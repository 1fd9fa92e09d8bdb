package flyp.android.views.dialogs;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import flyp.android.R;

/**
 * Body of the generic dialog. The text may hold simple HTML such as bold tags.
 */
public class GenericDialogView extends LinearLayout {
    private TextView tContent;

    public GenericDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tContent = findViewById(R.id.dialog_generic_text);
    }

    public void setContent(String text) {
        tContent.setText(text == null ? "" : Html.fromHtml(text));
    }
}
