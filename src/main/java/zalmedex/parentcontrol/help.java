/*
 * Shows the usage instructions. The title and body text views get typefaces loaded from the app's
 * assets, and the body is filled from an HTML string that Html.fromHtml turns into styled text.
 */
package zalmedex.parentcontrol;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

public class help extends AppCompatActivity {
    String apartmentname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/sketch.ttf");
        TextView myhead = findViewById(R.id.titletv3);
        myhead.setTypeface(custom_font);
        Typeface custom_font2 = Typeface.createFromAsset(getAssets(), "fonts/feature.ttf");
        TextView mydetails = findViewById(R.id.detailtv3);
        mydetails.setTypeface(custom_font2);
        String html = "<br><b><u>Step 1:</b></u> Set the time limit in HH:MM:SS<br><br><b><u>Step 2:</b></u> Press the START TIMER Button.<br><br><b><u>Step 3:</b></u> Relax.... You are Done!!! The phone will automatically lock itself after the set time is over.<br><br><b><u>Note:</b></u> The App should be running in the background for it to calculate the time. If the app is force closed it will lose the timer information.<br><br><b><u>To uninstall the App remove the Admin privileges in the Menu and then uninstall from Playstore</b></u>";
        // The tags become text styling rather than literal characters, so each step label appears
        // bold and underlined, with blank lines between the steps.
        mydetails.setText(Html.fromHtml(html));
    }

}
