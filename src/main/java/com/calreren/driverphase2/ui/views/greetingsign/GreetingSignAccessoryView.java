/*
 * Turns clicks on the bold, italic, underline, colour and back buttons into Listener callbacks and
 * leaves the actual formatting to the listener. One layout holds two panels: the main toolbar of
 * buttons and a back toolbar with a caption. Each show method makes one panel visible and sets the
 * other to GONE, so only one panel shows after either call. Clicks made before setListener are
 * dropped, because every handler checks for a null listener.
 */
package com.calreren.driverphase2.ui.views.greetingsign;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calreren.driverphase2.R;

public class GreetingSignAccessoryView extends FrameLayout {
    /**
     * May be null; each click handler tests it before calling.
     */
    private Listener listener;
    private View boldButton;
    private View italicButton;
    private View underlineButton;
    private View colorButton;
    private View backButton;
    private TextView backToolbarText;
    private View backToolbar;
    private View toolbar;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public GreetingSignAccessoryView(Context context) {
        super(context);

        initViews(context);
    }

    public GreetingSignAccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public GreetingSignAccessoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated with attachToRoot false and then added, so the layout root becomes this
        // FrameLayout's child and the findViewById lookups below can reach its views.
        addView(LayoutInflater.from(context).inflate(R.layout.view_greeting_sign_input_accessory, this, false));

        boldButton = findViewById(R.id.bold);
        italicButton = findViewById(R.id.italic);
        underlineButton = findViewById(R.id.underline);
        colorButton = findViewById(R.id.color);
        backToolbarText = (TextView) findViewById(R.id.back_toolbar_text);
        toolbar = findViewById(R.id.toolbar);
        backToolbar = findViewById(R.id.back_toolbar);
        backButton = findViewById(R.id.back);

        boldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBold();
                }
            }
        });

        italicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItalic();
                }
            }
        });

        underlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUnderline();
                }
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChooseColor();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBack();
                }
            }
        });
    }

    /**
     * Resolves the string resource through the view's context and delegates to the String
     * overload.
     */
    public void showBackToolbarView(@StringRes int textResId) {
        showBackToolbarView(getContext().getResources().getString(textResId));
    }

    /**
     * Shows the back toolbar with the given caption and hides the main toolbar; showToolbarView
     * reverses this.
     */
    public void showBackToolbarView(String text) {
        backToolbarText.setText(text);
        backToolbar.setVisibility(VISIBLE);
        toolbar.setVisibility(GONE);
    }

    public void showToolbarView() {
        toolbar.setVisibility(VISIBLE);
        backToolbar.setVisibility(GONE);
    }

    /**
     * One no-argument callback per button, so the listener must itself track which text it is
     * formatting.
     */
    public interface Listener {
        void onBold();

        void onItalic();

        void onUnderline();

        void onChooseColor();

        void onBack();
    }
}
