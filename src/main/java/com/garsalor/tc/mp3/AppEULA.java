/*
 * Shows the license text and sends the user's choice back to the calling activity. The text is
 * read from a string resource as HTML and shown in a field that cannot be edited but whose links
 * can be tapped. The back key is swallowed, so the screen closes only through acceptedEULA or
 * donotacceptedEULA, and each of these sets the result and then finishes.
 */
package com.garsalor.tc.mp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class AppEULA extends AppCompatActivity {

    EditText tEULA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_eul);

        tEULA = (EditText) findViewById(R.id.tEULAText);
        // A null key listener stops typing into the field, but the field still shows and scrolls
        // the text; the movement method set next makes its links tappable.
        tEULA.setKeyListener(null);
        tEULA.setText(Html.fromHtml(getString(R.string.eula_text)));
        tEULA.setMovementMethod(LinkMovementMethod.getInstance());
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intercept the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //Do Nothing
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Takes a View so that it can serve as a click handler. The caller reads the boolean extra
     * acceptedEULA: true here with RESULT_OK, false with RESULT_CANCELED below.
     */
    public void acceptedEULA (View v) {
        Intent data = new Intent();
        data.putExtra("acceptedEULA", true);
        setResult(RESULT_OK, data);
        finish();
    }

    public void donotacceptedEULA (View v) {
        Intent data = new Intent();
        data.putExtra("acceptedEULA", false);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
