// Stand-in for the Mintegral SDK's ad views: one solid colour with the network's name.
package com.mbridge.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

class MintegralPlaceholder {
    static TextView create(Context context) {
        TextView view = new TextView(context);
        view.setBackgroundColor(0xFF1565C0);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("Mintegral");
        return view;
    }
}
