// Stand-in for the Nend SDK's ad views: one solid colour with the network's name.
package net.nend.android;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

class NendPlaceholder {
    static void style(TextView view) {
        view.setBackgroundColor(0xFF2E7D32);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("Nend");
    }
}
