/*
 * Shows and hides a loading overlay, inflated from a layout, on the root view of a given attached
 * view. The overlay is kept in that view's tag under the layoutProgressBar id, so later show and
 * hide calls with the same view find the same overlay. Hide removes the overlay from the root and
 * clears the tag.
 */
package com.aa.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cylerix.client.R;

public class LoadingWidget {
    private View iChildView;

    /**
     * @param aAnyChildView - any view which attached to parent view
     */
    public LoadingWidget(View aAnyChildView) {
        // Rejecting null here means every later getTag and getRootView call has a view to work on.
        if (aAnyChildView == null) {
            throw new IllegalArgumentException("LoadingWidget-> aAnyChildView can not be null !!!");
        }
        iChildView = aAnyChildView;
    }

    public void show(String aMessage) {
        setLoadingWidget(iChildView, aMessage, true);
    }

    public void hide() {
        setLoadingWidget(iChildView, "", false);
    }

    private void setLoadingWidget (View aAnyChildView, String aMessage, boolean aShow) {
        View layoutProgress = (View)aAnyChildView.getTag(R.id.layoutProgressBar);
        if (aShow) {
            ViewGroup parent = getRootView(aAnyChildView);
            // An overlay already tagged and attached to this root is left as it is, so a second
            // show with a new message does not change its text.
            if (layoutProgress == null || layoutProgress.getParent() != parent) {
                LayoutInflater inflater = (LayoutInflater)aAnyChildView.getContext().getSystemService ( Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    layoutProgress = inflater.inflate(R.layout.aa_loading_widget_overlay, null);
                    if (layoutProgress != null) {
                        ((TextView)layoutProgress.findViewById(R.id.lblProgressTitle)).setText(aMessage);
                        parent.addView(layoutProgress);
                        Animation lAnimation = AnimationUtils.loadAnimation(aAnyChildView.getContext(), R.anim.jumping_in);
                        layoutProgress.setAnimation(lAnimation);
                        aAnyChildView.setTag(R.id.layoutProgressBar, layoutProgress);
                    }
                }
            }
        } else {
            // Hide does nothing when no overlay is tagged; clearing the tag afterwards lets the
            // next show inflate a fresh one.
            if (layoutProgress != null) {
                layoutProgress = (View)aAnyChildView.getTag(R.id.layoutProgressBar);
                getRootView(aAnyChildView).removeView(layoutProgress);
                aAnyChildView.setTag(R.id.layoutProgressBar, null);
            }
        }
    }

    public ViewGroup getRootView(View aAnyChildView) {
        return (ViewGroup)aAnyChildView.getRootView();
    }


}
