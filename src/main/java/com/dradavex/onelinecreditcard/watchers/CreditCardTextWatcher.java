/*
 * Groups typed card digits in fours with the given separator by rewriting the whole EditText.
 * onTextChanged only classifies an edit, saving a snapshot and setting one flag, and
 * afterTextChanged then applies it with setText. That setText runs the watcher again with
 * ignoreChange set. The nested pass finds no flag, so it clears ignoreChange and moves the cursor
 * to the end. Once lastText is set, the listener hears from both passes.
 */
package com.dradavex.onelinecreditcard.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CreditCardTextWatcher implements TextWatcher {
    private String previousText;
    private boolean needsSeparator;
    private boolean needsRestore;
    private boolean needsDelete;
    private TextWatcherListener listener;
    private final EditText editText;
    private boolean ignoreChange;
    private String lastText;
    private String separator = "-";
    public CreditCardTextWatcher(EditText editText, TextWatcherListener listener, String separator) {
        this.editText=editText;
        this.ignoreChange=false;
        this.needsSeparator=false;
        this.needsRestore=false;
        this.needsDelete=false;
        this.separator=separator;
        this.listener=listener;
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A deletion at index 4, 9 or 14, where separators sit, also removes the digit before it:
        // deleting the '-' from "1234-" leaves "1234", which becomes "123".
        if(before>=count || ignoreChange) {
            if(start==4 || start==9 || start==14) {
                lastText=s.toString();
                this.needsDelete=true;
            }
        } else {
            // Typing the fourth digit of a group (index 3, 8 or 13) appends a separator, so "1234"
            // becomes "1234-". Inserting at index 19 or later, past 16 digits and three
            // separators, restores the text saved in beforeTextChanged.
            if(start==3 || start==8 || start==13) {
                lastText=s.toString();
                needsSeparator=true;
            } else if(start>=19) {
                lastText=s.toString();
                needsRestore=true;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if(start>=19) previousText=s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(this.needsSeparator) {
            ignoreChange=true;
            this.needsSeparator=false;
            editText.setText(lastText+separator);
        } else if(needsRestore) {
            needsRestore=false;
            ignoreChange=true;
            editText.setText(previousText);
        } else if(this.needsDelete) {
            this.needsDelete=false;
            this.ignoreChange=true;
            this.lastText=this.lastText.substring(0,this.lastText.length()-1);
            editText.setText(lastText);
        } else {
            ignoreChange=false;
            editText.setSelection(editText.getText().length());
        }
        if(this.listener!=null && this.lastText!=null) listener.onTextChanged(editText);
    }
    public interface TextWatcherListener {
        void onTextChanged(EditText editText);
    } ;
}
