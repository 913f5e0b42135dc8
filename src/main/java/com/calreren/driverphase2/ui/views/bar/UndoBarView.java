/*
 * Keeps references to four child views, looked up by id once inflation finishes. Its setters
 * change each view's content or visibility and keep no other state, so the caller chooses which
 * combination shows. Every method therefore needs the view to be inflated from a layout that
 * contains these ids.
 */
package com.calreren.driverphase2.ui.views.bar;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calreren.driverphase2.R;

/**
 * The bar of R.layout.driver_anywhere_bar: a message, a status icon or progress spinner on its
 * left and an undo button on its right. ProgressUndoBar and ToastBar drive it.
 */
public class UndoBarView extends MaxWidthRelativeLayout {
    private TextView message;
    private Button button;
    private ProgressBar progress;
    private ImageView statusIcon;

    public UndoBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each id must exist in the inflated layout; a missing one leaves its field null.
        message = (TextView) findViewById(R.id.undobar_message);
        button = (Button) findViewById(R.id.undobar_button);
        progress = (ProgressBar) findViewById(R.id.undobar_progress);
        statusIcon = (ImageView) findViewById(R.id.undobar_icon);
    }

    public void setOnUndoClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setButtonLabel(@StringRes int label) {
        button.setText(label);
    }

    /**
     * The messages may carry HTML, e.g. a status name in a font color tag.
     */
    public void setMessage(CharSequence text) {
        // The text is parsed as HTML, so a literal < or & must be escaped by the caller. It must
        // not be null, since toString is called on it.
        message.setText(Html.fromHtml(text.toString()));
    }

    public void showProgress() {
        // The spinner and the status icon are toggled separately, so both can be visible at once.
        progress.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    public void showStatusIcon(@DrawableRes int icon) {
        statusIcon.setImageResource(icon);
        statusIcon.setVisibility(VISIBLE);
    }

    public void hideStatusIcon() {
        statusIcon.setVisibility(GONE);
    }

    public void showUndoButton() {
        button.setVisibility(VISIBLE);
    }

    public void hideUndoButton() {
        button.setVisibility(GONE);
    }
}
