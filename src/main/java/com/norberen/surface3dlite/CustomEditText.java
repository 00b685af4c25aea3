/*
 * An EditText that passes key events to an optional listener before the input method sees them, so
 * the owner can intercept keys while the soft keyboard is open.
 */
package com.norberen.surface3dlite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

  private KeyImeChange keyImeChangeListener;

  public void setKeyImeChangeListener(KeyImeChange listener){

    keyImeChangeListener = listener;
  }

  public CustomEditText(Context context, AttributeSet attrs){
    super(context, attrs);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // With no listener, returning false lets the event go on to the input method as usual.
    if(keyImeChangeListener == null){
      return false;
    }
    return keyImeChangeListener.onKeyIme(keyCode, event);
  }

  public interface KeyImeChange {

    /**
     * Receives key events before the IME handles them; the result is
     * returned from onKeyPreIme.
     */
    public boolean onKeyIme(int keyCode, KeyEvent event);
  }
}
