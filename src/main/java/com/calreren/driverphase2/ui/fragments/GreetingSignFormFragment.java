/*
 * Form for editing a three-line greeting sign with a logo. The sign comes from the "sign" argument
 * or, when that is absent, from a default-sign network request answered on the event bus. Its
 * lines are written into three EditTexts that cannot be typed in directly. Tapping a line opens a
 * separate editor with a formatting accessory bar and a color keyboard shown in an input overlay.
 * Done or save copies the text, color and bold, italic and underline back to the line. Saving
 * writes the lines and any picked logo into the sign and hands it to GreetingSignActivity.
 */
package com.calreren.driverphase2.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.GreetingSignSetLogoAdapter;
import com.calreren.driverphase2.events.EventBus;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.GreetingSignLines;
import com.calreren.driverphase2.models.GreetingSignObject;
import com.calreren.driverphase2.network.GetDefaultGreetingSign;
import com.calreren.driverphase2.services.SettingsService;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;
import com.calreren.driverphase2.ui.activities.GreetingSignActivity;
import com.calreren.driverphase2.ui.views.greetingsign.ColorsKeyboardView;
import com.calreren.driverphase2.ui.views.greetingsign.ExclusiveEditView;
import com.calreren.driverphase2.ui.views.greetingsign.GreetingSignAccessoryView;
import com.calreren.driverphase2.ui.views.greetingsign.InputOverlay;
import com.calreren.driverphase2.utils.EditTextUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;

public class GreetingSignFormFragment extends BaseFragment {

    /**
     * Mutable sign model; saveSign edits its Lines list in place.
     */
    private GreetingSignObject sign;

    private EditText line1Edit, line2Edit, line3Edit;
    private View setLogoTextView, contentHolder, editHolder;
    private ImageView logoImage;
    private GreetingSignAccessoryView accessoryView;
    private ColorsKeyboardView colorsKeyboard;
    private ExclusiveEditView editView;

    /**
     * The line whose editor is open, set on each tap and read by closeEditor.
     */
    private EditText focusedEdit;
    /**
     * Keeps the last picked logo Uri across dialogs; saveSign reads it.
     */
    private LogoPicker logoPicker = new LogoPicker();
    /**
     * Kept in a field so onDestroyView removes the same instance that setupInputs added.
     */
    private FormLayoutListener layoutListener;

    /**
     * The overlay spans the full width and takes the keyboard's place: the area below the
     * visible frame less the bottom inset, e.g. 926 - 126 = 800 pixels.
     */
    private InputOverlay inputOverlay = new InputOverlay(getActivity(), true, new InputOverlay.SetupScreenPositionCallback() {
        @Override
        public void setupScreenPosition(InputOverlay.ScreenPosition screenPosition, int keyboardHeight, int bottomInset) {
            screenPosition.xOffset = 0;
            screenPosition.yOffset = 0;
            screenPosition.width = ViewGroup.LayoutParams.MATCH_PARENT;
            screenPosition.height = keyboardHeight - bottomInset;
        }
    });

    public static GreetingSignFormFragment newInstance(Bundle args) {
        GreetingSignFormFragment fragment = new GreetingSignFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the save action and for handling home in onOptionsItemSelected.
        setHasOptionsMenu(true);

        // When this is null, onResume requests the default sign and onActivityCreated does not
        // populate the lines.
        sign = (GreetingSignObject) getArguments().getSerializable("sign");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_greeting_sign_form, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        line1Edit = (EditText) view.findViewById(R.id.line1);
        line2Edit = (EditText) view.findViewById(R.id.line2);
        line3Edit = (EditText) view.findViewById(R.id.line3);

        setLogoTextView = view.findViewById(R.id.set_logo_text_view);
        logoImage = (ImageView) view.findViewById(R.id.logo_image);

        setLogoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoDialog();
            }
        });

        setupInputs(view);

        // The listener sits on the activity's decor view. Whenever the system UI leaves
        // fullscreen, for example when the bars are revealed, the activity is put straight back
        // into fullscreen.
        if (getActivity() instanceof BaseActionBarActivity){
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // The callback can arrive after the fragment is detached, when getActivity
                        // returns null.
                        if (getActivity() != null) {
                            ((BaseActionBarActivity) getActivity()).enterFullScreen();
                        }
                    }
                }
            });
        }
    }

    private void setupInputs(View view) {
        // Lines can't take focus from touch, so they never raise the soft keyboard; a tap only
        // fires the click listener below.
        line1Edit.setFocusableInTouchMode(false);
        line2Edit.setFocusableInTouchMode(false);
        line3Edit.setFocusableInTouchMode(false);

        View.OnClickListener lineClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is one of the three lines, so the cast holds.
                focusedEdit = (EditText) view;
                openEditor(focusedEdit);
            }
        };

        line1Edit.setOnClickListener(lineClickListener);
        line2Edit.setOnClickListener(lineClickListener);
        line3Edit.setOnClickListener(lineClickListener);

        accessoryView = (GreetingSignAccessoryView) view.findViewById(R.id.input_accessory);
        colorsKeyboard = new ColorsKeyboardView(getActivity());

        editView = (ExclusiveEditView) view.findViewById(R.id.exclusive_edit);
        contentHolder = view.findViewById(R.id.content_holder);
        editHolder = view.findViewById(R.id.edit_holder);

        // One listener object serves the accessory bar, the color keyboard and the editor's done
        // and cancel callbacks.
        FormActionListener listener = new FormActionListener();
        accessoryView.setListener(listener);
        colorsKeyboard.setSelectedColorListener(listener);
        editView.setOnDoneListener(listener);

        // Reused when the view is recreated, so the instance added here is the one removed in
        // onDestroyView.
        if (layoutListener == null) {
            layoutListener = new FormLayoutListener(this);
        }
        editView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // The accessory bar is visible only while the editor field has focus.
        editView.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    accessoryView.setVisibility(View.GONE);
                } else {
                    accessoryView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with unregister in onPause, so a default-sign response that arrives while paused
        // is not handled; until a sign is there it is asked for on each resume, after registering.
        EventBus.register(this);
        if (sign == null) {
            requestDefaultSign();
        }

        // The overlay gets the current activity and the color keyboard on every resume; this pairs
        // with onPause and onDestroy.
        inputOverlay.onResume(getActivity(), colorsKeyboard);

        // Fullscreen is re-entered on every resume.
        if (getActivity() instanceof BaseActionBarActivity){
            ((BaseActionBarActivity) getActivity()).enterFullScreen();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
        inputOverlay.onPause();
    }

    @Override
    public void onDestroyView() {
        // editView is null if no view was ever created. The layout listener was added to
        // editView's observer, so it is removed from there before the view goes.
        if (editView != null) {
            ViewTreeObserver obs = editView.getViewTreeObserver();
            if (obs != null) {
                // removeOnGlobalLayoutListener exists from API 16; older versions only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(layoutListener);
                } else {
                    obs.removeGlobalOnLayoutListener(layoutListener);
                }
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        inputOverlay.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        attachFullScreenKeyListener(line1Edit);
        attachFullScreenKeyListener(line2Edit);
        attachFullScreenKeyListener(line3Edit);

        // Without a sign, the form stays on the progress holder until the default-sign event
        // reveals it.
        if (sign != null) {
            populateLines();
            showContent(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_greeting_sign_form, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Save first commits an open editor, as if done were pressed, so the unsaved edit is
        // included.
        if (id == R.id.action_save) {
            if (editHolder.getVisibility() == View.VISIBLE) {
                closeEditor(false);
            }
            saveSign();
        }
        // Home with the editor open discards the edit and hides the keyboard; the item is still
        // passed on to super.
        if (id == android.R.id.home) {
            if (editHolder.getVisibility() == View.VISIBLE){
                closeEditor(true);
                editView.closeKeyboard();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void attachFullScreenKeyListener(EditText editText) {
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (getActivity() instanceof BaseActionBarActivity) {
                    ((BaseActionBarActivity)getActivity()).enterFullScreen();
                }
                // Returning false lets the key continue to the view's normal handling.
                return false;
            }
        });
    }

    private void requestDefaultSign() {
        // Nothing is returned here; the reply arrives as GetDefaultGreetingSignSuccess on the bus.
        new GetDefaultGreetingSign().execute();
    }

    @Subscribe
    public void on(NetworkEvents.GetDefaultGreetingSignSuccess event) {
        // A null content leaves sign unchanged, but the form is still revealed.
        if (event.content != null) {
            sign = event.content;
            populateLines();
            fillDefaults();
        }
        showContent(true);
    }

    private void fillDefaults() {
        line1Edit.setText(R.string.welcome);
        line2Edit.setHint(R.string.greeting_sign_line2_hint);
        String lastCompanyName = SettingsService.getLastCompanyName();
        if (!TextUtils.isEmpty(lastCompanyName)) {
            line3Edit.setText(lastCompanyName);
        }
    }

    private void populateLines() {
        // The logo is loaded only when the sign has at least one line.
        if (sign.Lines != null && sign.Lines.size() > 0) {
            for (GreetingSignLines line : sign.Lines) {
                // Indexes outside 1 to 3 are ignored. A later line with the same index overwrites
                // an earlier one.
                if (line.LineIndex == 1) {
                    applyLine(line1Edit, line);
                }
                if (line.LineIndex == 2) {
                    applyLine(line2Edit, line);
                }
                if (line.LineIndex == 3) {
                    applyLine(line3Edit, line);
                }
            }
            if (!TextUtils.isEmpty(sign.imageUri)) {
                Picasso.get().load(Uri.parse(sign.imageUri)).into(logoImage);
            }
        }
    }

    private void applyLine(TextView lineEdit, GreetingSignLines line) {
        // The stored text is parsed as HTML, so any tags or entities in it become styled text.
        lineEdit.setText(Html.fromHtml(line.Text));

        // The style helpers toggle, so each runs only when the style is wanted and not yet
        // present. A style that the line lacks but the view already has is left on.
        if (line.IsBold && !EditTextUtils.isBold(lineEdit)) {
            EditTextUtils.toggleBold(lineEdit);
        }

        if (line.IsItalic && !EditTextUtils.isItalic(lineEdit)) {
            EditTextUtils.toggleItalic(lineEdit);
        }

        if (line.IsUnderlined && !EditTextUtils.isUnderline(lineEdit)) {
            EditTextUtils.toggleUnderline(lineEdit);
        }

        // The alpha byte is forced to 0xFF, so a stored value with no alpha, such as 0x336699,
        // becomes opaque 0xFF336699.
        lineEdit.setTextColor(line.FontColor | 0xFF000000);
    }

    private void saveSign() {
        // Saving is refused only when all three lines are empty. A single empty line is stored
        // empty, so a cleared line no longer keeps its old text in the sign.
        boolean isEmpty = TextUtils.isEmpty(line1Edit.getText().toString()) &&
                TextUtils.isEmpty(line2Edit.getText().toString()) &&
                TextUtils.isEmpty(line3Edit.getText().toString());

        if (isEmpty) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.greeting_sign_empty_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Lines are written in place into sign.Lines, so sign has to be set by this point.
        storeLine(line1Edit, 1);
        storeLine(line2Edit, 2);
        storeLine(line3Edit, 3);

        // A logo picked during this visit replaces the sign's image; otherwise the loaded one is
        // kept.
        if (logoPicker.imageUri != null) {
            sign.imageUri = logoPicker.imageUri.toString();
        }

        // Only a GreetingSignActivity host receives the sign.
        if (getActivity() instanceof GreetingSignActivity) {
            ((GreetingSignActivity) getActivity()).setGreetingSign(sign);
        }
    }

    private void storeLine(TextView lineEdit, int lineIndex) {
        GreetingSignLines line = null;

        // Takes the first line with this index; if there is none, a new one is appended, so after
        // saving all three indexes exist.
        for (GreetingSignLines checkedLine : sign.Lines) {
            if (checkedLine.LineIndex == lineIndex) {
                line = checkedLine;
                break;
            }
        }

        if (line == null) {
            line = new GreetingSignLines();
            line.LineIndex = lineIndex;
            sign.Lines.add(line);
        }

        // The text is stored as plain text, while applyLine parses stored text as HTML.
        line.Text = lineEdit.getText().toString();

        line.IsBold = EditTextUtils.isBold(lineEdit);
        line.IsItalic = EditTextUtils.isItalic(lineEdit);
        line.IsUnderlined = EditTextUtils.isUnderline(lineEdit);
        // getCurrentTextColor includes the alpha byte.
        line.FontColor = lineEdit.getCurrentTextColor();
    }

    private void showLogoDialog() {
        final GreetingSignSetLogoAdapter adapter = new GreetingSignSetLogoAdapter();
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.greeting_sign_select_logo)
                .adapter(adapter, new LinearLayoutManager(getActivity()))
                .show();
        // The listener is attached after show. Each choice starts the picker and closes the
        // dialog.
        adapter.setListener(new GreetingSignSetLogoAdapter.Listener() {
            @Override
            public void onTakePicture() {
                logoPicker.takePicture();
                dialog.dismiss();
            }

            @Override
            public void onChooseFromGallery() {
                logoPicker.chooseFromGallery();
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the picker, which filters on RESULT_OK and the request code.
        logoPicker.onImageResult(requestCode, resultCode, data);
    }

    private void openEditor(TextView editText) {
        // The editor is loaded from the tapped line, then takes the place of the content until
        // closeEditor swaps back.
        editView.open(editText);

        editHolder.setVisibility(View.VISIBLE);
        contentHolder.setVisibility(View.GONE);

        editView.getEditText().requestFocus();
    }

    private void closeEditor(boolean cancel) {
        // Cancel skips the copy, so the line keeps what it had before the editor opened.
        if (!cancel) {
            EditText editText = editView.getEditText();

            focusedEdit.setText(editText.getText());
            focusedEdit.setTextColor(editText.getCurrentTextColor());

            Typeface face = editText.getTypeface();
            // The face is reset to plain before styles are reapplied. The helpers toggle, so a
            // face that is already bold would lose its bold; the underline is toggled only where
            // the line's differs from the editor's.
            face = Typeface.create(face, Typeface.NORMAL);
            focusedEdit.setTypeface(face);

            if (EditTextUtils.isBold(editText)) {
                EditTextUtils.toggleBold(focusedEdit);
            }
            if (EditTextUtils.isItalic(editText)) {
                EditTextUtils.toggleItalic(focusedEdit);
            }
            if (EditTextUtils.isUnderline(editText) != EditTextUtils.isUnderline(focusedEdit)) {
                EditTextUtils.toggleUnderline(focusedEdit);
            }
        }

        // Whether or not the edit was cancelled, the color overlay and back bar are reset, so the
        // next open starts on the formatting toolbar.
        inputOverlay.hideAccessory();

        accessoryView.showToolbarView();
        editHolder.setVisibility(View.GONE);
        contentHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Global layout fires on every layout pass, including when the keyboard shows or hides. The
     * edit holder is sized to the visible window frame less the root's top padding. The weak
     * reference lets the fragment be collected while the listener is still registered.
     */
    static class FormLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private WeakReference<GreetingSignFormFragment> fragmentRef;

        public FormLayoutListener(GreetingSignFormFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onGlobalLayout() {
            if (fragmentRef.get() == null) {
                Log.d("GreetingSignForm", "leak test");
                return;
            }
            GreetingSignFormFragment fragment = fragmentRef.get();
            View rootView = fragment.getView();
            if (rootView == null) {
                return;
            }

            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.height();
            int visibleWidth = r.width();

            if (fragment.editHolder != null) {
                ViewGroup.LayoutParams editParams = fragment.editHolder.getLayoutParams();
                // For example, a visible frame 1200 pixels high with 48 pixels of top padding
                // gives a 1152-pixel holder.
                int newHeight = visibleHeight - rootView.getPaddingTop();
                // Params are reapplied only on a change. Setting them requests another layout,
                // which would trigger this listener again.
                if (editParams.height != newHeight || editParams.width != visibleWidth) {
                    editParams.height = newHeight;
                    editParams.width = visibleWidth;
                    fragment.editHolder.setLayoutParams(editParams);
                }
            }
        }
    }

    /**
     * Starts the camera or the gallery from this fragment and records the chosen image Uri.
     * Request code 1 is the camera and 2 is the gallery.
     */
    class LogoPicker {
        private Uri imageUri;
        // The fixed file the camera writes to, known again when the fragment is recreated.
        private final File photoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");

        public void takePicture() {

            // create Intent to take a picture and return control to the calling application
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // With EXTRA_OUTPUT the camera writes the full image to photoFile.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)); // set the image file name

            // Start the image capture intent to take photo
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(intent, 1);
            }
        }

        public void chooseFromGallery() {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            if (photoPickerIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(photoPickerIntent, 2);
            }
        }

        public void onImageResult(int requestCode, int resultCode, Intent data) {
            // Cancelled results keep the previous imageUri. Camera results read the fixed file,
            // since with EXTRA_OUTPUT the returned Intent need not carry data. Gallery results
            // take the Uri from the Intent.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 1:
                        imageUri = Uri.fromFile(photoFile);
                        break;
                    case 2:
                        imageUri = data.getData();
                        break;
                }

                // Other request codes leave imageUri as it was, so an earlier logo is loaded
                // again.
                if (imageUri != null) {
                    Picasso.get().load(imageUri).into(logoImage);
                }
            }
        }
    }

    /**
     * Routes the toolbar, color keyboard and done/cancel callbacks; the formatting actions act on
     * the editor's own field.
     */
    class FormActionListener implements ColorsKeyboardView.SelectedColorListener, ExclusiveEditView.DoneListener, GreetingSignAccessoryView.Listener {
        @Override
        public void onBold() {
            EditTextUtils.toggleBold(editView.getEditText());
        }

        @Override
        public void onItalic() {
            EditTextUtils.toggleItalic(editView.getEditText());
        }

        @Override
        public void onUnderline() {
            EditTextUtils.toggleUnderline(editView.getEditText());
        }

        @Override
        public void onChooseColor() {
            // The color keyboard shows in the overlay while the toolbar switches to a back bar
            // titled for font color; onBack reverses both.
            inputOverlay.showAccessory();
            accessoryView.showBackToolbarView(R.string.greeting_sign_choose_font_color);
        }

        @Override
        public void onBack() {
            inputOverlay.hideAccessory();
            accessoryView.showToolbarView();

        }

        @Override
        public void onSelectedColor(int row, int column, @ColorInt int color) {
            // The color goes to whichever TextView has focus in the activity, not to editView
            // directly. Callbacks after detach are ignored.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus instanceof TextView) {
                ((TextView) currentFocus).setTextColor(color);
            }

        }

        @Override
        public void onDone() {
            // Done commits the editor's text and styles into the line; cancel drops them.
            closeEditor(false);
        }

        @Override
        public void onCancel() {
            closeEditor(true);
        }
    }

}
