/*
 * Shows the animated custom_progress drawable as the view's background, starting it on creation
 * and starting or stopping it as the view becomes visible or gone.
 */
package com.velranor.android.SakuraKaika.utils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velranor.android.SakuraKaika.R;

public class SakuraProgress extends View {
    public SakuraProgress(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.custom_progress));
        startProgress();
    }

    public void startProgress() {
        // The cast relies on the background still being the AnimationDrawable set in init; any
        // other background makes start and stop throw ClassCastException.
        AnimationDrawable progressAnimation = (AnimationDrawable) getBackground();
        progressAnimation.start();
        invalidate();
    }

    public void stopProgress() {
        AnimationDrawable progressAnimation = (AnimationDrawable) getBackground();
        progressAnimation.stop();
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // INVISIBLE matches neither case, so the animation keeps whatever running state it had.
        switch (visibility) {
            case View.VISIBLE: {
                startProgress();
                break;
            }

            case View.GONE: {
                stopProgress();
                break;
            }
        }
    }
}
