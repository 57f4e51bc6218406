package com.garsalor.tc.mp3;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Robolectric's own AbsSpinner shadow calls the selection listener inside setSelection; Android
 * calls it once the spinner is laid out. This empty shadow leaves AbsSpinner as Android has it
 * (set in robolectric.properties), since the screens' spinner listeners are written for that.
 */
@Implements(AbsSpinner.class)
public class ShadowSpinnerSelection extends ShadowAdapterView<SpinnerAdapter> {
}
