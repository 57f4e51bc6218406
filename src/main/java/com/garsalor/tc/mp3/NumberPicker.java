/*
 * A numeric spinner view made of a minus button, an editable number field and a plus button, laid
 * out in a row, or in a column with plus on top when the layout is vertical. Taps change the
 * shared value by one. Long presses start a Handler loop that repeats the step every REPEAT_DELAY
 * milliseconds until the finger lifts. Typed text is parsed back into value. A TextWatcher on the
 * field checks the range after every text change: it resets out-of-range numbers to 0, or, when
 * setMaximumEnabled(true) is on, wraps between 0 and MAXIMUM_VALUE - 1.
 */
package com.garsalor.tc.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout {

    /**
     * Milliseconds between repeated steps while a button is held down.
     */
    private final long REPEAT_DELAY = 50;
    private int ELEMENT_HEIGHT = 151;
    private int ELEMENT_WIDTH = 151;
    private int textSize = 10;
    private int MINIMUM = 0;
    private int MAXIMUM = 255;
    /**
     * Exclusive upper bound for wrap-around mode, read only when maximum_enabled is true.
     */
    private int MAXIMUM_VALUE = -1;
    private boolean maximum_enabled = false;

    Button increment, decrement;
    public EditText valueText;
    public Integer value;

    private Handler repeatUpdateHandler = new Handler();

    private boolean autoIncrement = false;
    private boolean autoDecrement = false;

    public NumberPicker(Context context, AttributeSet atts ) {
        super( context, atts );

        setLayoutParams( new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Attribute indexes 0, 1 and 2 are read as child width, child height and text size,
        // defaulting to 50, 50 and 10. textSize must be set here, before the init methods, because
        // they apply it to each child; the one LayoutParams object p is then passed for all three
        // children.
        TypedArray arr = context.obtainStyledAttributes(atts, R.styleable.NumberPicker);
        LayoutParams p = new LayoutParams(arr.getInteger(0, 50),
                arr.getInteger(1, 50));
        textSize = arr.getInt(2, 10);
        arr.recycle();

        initDecrementButton( context );
        initValueEditText( context );
        initIncrementButton( context );

        // A vertical layout stacks plus above minus, while a horizontal one puts minus on the
        // left.
        if(getOrientation() == VERTICAL){
            addView(increment,p);
            addView( valueText,p );
            addView( decrement,p );

        }else {
            addView( decrement,p );
            addView( valueText,p );
            addView(increment,p);
        }

        valueText.setTextColor(0xff000000);

        // The watcher is attached only after initValueEditText has written the initial "0", so
        // that first setText skips these checks.
        valueText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that parses becomes the value, also when a soft keyboard sends no key
                // events.
                try {
                    value = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                }
                // Without a maximum, numbers below 0 or above 65536 are replaced by 0. Text that
                // does not parse, such as an empty field, throws and is only logged, which leaves
                // value unchanged.
                if(!maximum_enabled) {
                    try {
                        if (Integer.parseInt(s.toString()) < 0 || Integer.parseInt(s.toString()) > 65536) {
                            valueText.setText("0");
                            value = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    // Wrap-around mode: with MAXIMUM_VALUE 60, decrement from 0 writes "-1", so
                    // value becomes 59, and increment from 59 writes "60", which is above 59, so
                    // value becomes 0. Each setText here re-enters this watcher with the in-range
                    // number.
                    try{
                        if (value < 0 || Integer.parseInt(s.toString()) > MAXIMUM_VALUE - 1){
                            if(value < 0){
                                value = MAXIMUM_VALUE - 1;
                                valueText.setText(Integer.toString(value));
                            } else{
                                value = 0;
                                valueText.setText("0");
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Sets the height on increment's layout params, applies that object to both buttons, and also
     * sets each child's own height to h.
     */
    public void setHeight(int h){
        ELEMENT_HEIGHT = h;
        LayoutParams p = (LayoutParams) increment.getLayoutParams();
        p.height = h;
        increment.setLayoutParams(p);
        decrement.setLayoutParams(p);
        valueText.setHeight(ELEMENT_HEIGHT);
        increment.setHeight(ELEMENT_HEIGHT);
        decrement.setHeight(ELEMENT_HEIGHT);
    }

    public void setWidth(int w){
        ELEMENT_WIDTH = w;
        LayoutParams p = (LayoutParams) increment.getLayoutParams();
        p.width = w;
        increment.setLayoutParams(p);
        decrement.setLayoutParams(p);
        valueText.setWidth(ELEMENT_WIDTH);
        increment.setWidth(ELEMENT_WIDTH);
        decrement.setWidth(ELEMENT_WIDTH);
    }

    public void setMinimum(int min){
        MINIMUM = min;
    }

    public void setMaximum(int max){
        MAXIMUM = max;
    }

    public void setColor(int color){
        valueText.setTextColor(color);
    }

    public void setESize(float size){
        valueText.setTextSize(size);
    }

    public void setButtonTextSize(float size){
        decrement.setTextSize(size);
        increment.setTextSize(size);
    }

    /**
     * Switches the text watcher between the 0..65536 reset rule and wrap-around at MAXIMUM_VALUE.
     */
    public void setMaximumEnabled(boolean b){
        maximum_enabled = b;
    }

    public void setMaximumValue(int value){
        MAXIMUM_VALUE = value;
    }

    private void initIncrementButton(Context context){
        increment = new Button(context);
        increment.setTextSize(textSize);
        increment.setText("+");

        increment.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                increment();
            }
        });

        // A long press sets autoIncrement and starts the RepetetiveUpdater loop, and returning
        // false leaves the event unconsumed.
        increment.setOnLongClickListener(
                new OnLongClickListener(){
                    public boolean onLongClick(View arg0) {
                        autoIncrement = true;
                        repeatUpdateHandler.post( new RepetetiveUpdater() );
                        return false;
                    }
                }
        );

        increment.setOnTouchListener( new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Clearing the flag on release or cancel stops the updater at its next tick.
                // Returning false keeps the button's own click and long-click handling.
                if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement){
                    autoIncrement = false;
                }
                return false;
            }
        });
    }

    private void initValueEditText( Context context) {
        value = 0;
        valueText = new EditText(context);
        valueText.setTextSize(textSize);
        // Key events also re-parse the field. A failed parse restores the previous value, and
        // returning false lets the key still edit the text.
        valueText.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int oldvalue = value;

                try {
                    value = Integer.parseInt(((EditText)v).getText().toString());
                }catch (NumberFormatException exe){
                    value = oldvalue;

                }
                return false;
            }
        });

        // Selecting all text on focus means typing replaces the number instead of adding to it.
        valueText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    ((EditText)v).selectAll();
                }
            }
        });

        valueText.setGravity(Gravity.CENTER);
        valueText.setText(value.toString());
        valueText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void initDecrementButton(Context context){
        decrement = new Button(context);
        decrement.setTextSize(textSize);
        decrement.setText("-");
        decrement.setOnClickListener(new OnClickListener() {
            public void onClick(View v){
                decrement();

            }
        });

        decrement.setOnLongClickListener(
                new OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        autoDecrement = true;
                        repeatUpdateHandler.post( new RepetetiveUpdater() );
                        return false;
                    }
                }
        );

        decrement.setOnTouchListener( new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement ){
                    autoDecrement = false;
                }
                return false;
            }
        });
    }

    /**
     * Each run does one step and posts a fresh instance after REPEAT_DELAY, so holding plus steps
     * about 20 times a second. Once the touch listener clears the flag, run does nothing and the
     * chain ends.
     */
    class RepetetiveUpdater implements Runnable {
        public void run() {
            if( autoIncrement ){
                increment();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            } else if( autoDecrement ){
                decrement();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
        }
    }

    /**
     * Writing the text fires the watcher, which may reset or wrap the new value.
     */
    public void increment() {
        value = value + 1;
        valueText.setText(value.toString());

    }

    public void decrement(){
        value = value - 1;
        valueText.setText(value.toString());

    }

    public int getValue(){
        return value;
    }

    /**
     * Caps the input at MAXIMUM, which is 255 unless setMaximum changed it. Negative input is
     * ignored and leaves both value and text as they were.
     */
    public void setValue(int i){
        if(i > MAXIMUM){
            i = MAXIMUM;
        }
        if(i >= 0){
            this.value = i;
            this.valueText.setText(this.value.toString());
        }
    }
}
