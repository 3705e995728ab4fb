/*
 * Shows one dream's text full screen with no title bar, taking it from the intent's "DREAM" string
 * extra. The same text goes to the ad view as keywords, and a "large" full_text_size preference
 * enlarges the font first.
 */
package ru.calnevia.dreamdiary.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.admob.android.ads.AdView;

public class DreamFullScreenView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.view_fs);

        Intent intent = getIntent();
        String dreamContents = intent.getStringExtra("DREAM");

        boolean isLarge = "large".equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("full_text_size", "normal"));

        //first add the dream text as keywords to the ad
        AdView adView = (AdView)findViewById(R.id.ad);
        adView.setKeywords(dreamContents);

        TextView textView = (TextView)findViewById(R.id.full_screen);
        if (isLarge){
            // Scales the current pixel size, so 20px becomes 26px. Any other value, including the
            // default "normal", keeps the layout's size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * 1.3f);    
        }
        textView.setText(dreamContents);
        
        // Since we're done, set the result code
        setResult(Activity.RESULT_OK);
    }
}
