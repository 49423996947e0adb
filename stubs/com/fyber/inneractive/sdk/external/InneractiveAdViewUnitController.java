// Stand-in for the Fyber (DT Exchange) SDK: shows a banner in a given layout, as a placeholder
// view; a tap reports a click.
package com.fyber.inneractive.sdk.external;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class InneractiveAdViewUnitController implements InneractiveUnitController {
    private InneractiveAdViewEventsListener eventsListener;
    InneractiveAdSpot spot;

    public void setEventsListener(InneractiveAdViewEventsListener listener) {
        eventsListener = listener;
    }

    /**
     * Adds a placeholder that fills the layout and reports only clicks, never an impression.
     */
    public void bindView(ViewGroup layout) {
        TextView view = new TextView(layout.getContext());
        view.setBackgroundColor(0xFF4E342E);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("Fyber");
        view.setOnClickListener(v -> {
            if (eventsListener != null) {
                eventsListener.onAdClicked(spot);
            }
        });
        layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
