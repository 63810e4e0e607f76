package com.evmero.cc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the DVB subtitle and ATSC closed-caption renderer, which is not part of this
 * project: a plain view that keeps the parameters it is given, shows itself on show() and hides on
 * stop(). It decodes and draws nothing.
 */
public class TVSubtitleView extends View {
    public static class DVBSubParams {
        public final int mode, pid, compositionPageId, ancillaryPageId;

        public DVBSubParams(int mode, int pid, int compositionPageId, int ancillaryPageId) {
            this.mode = mode;
            this.pid = pid;
            this.compositionPageId = compositionPageId;
            this.ancillaryPageId = ancillaryPageId;
        }
    }

    public static class DTVCCParams {
        public final int[] values;

        public DTVCCParams(int caption, int fgColor, int fgOpacity, int bgColor, int bgOpacity,
                           int fontStyle, int fontSize, int mode) {
            values = new int[]{caption, fgColor, fgOpacity, bgColor, bgOpacity, fontStyle, fontSize, mode};
        }
    }

    public Object subParams;
    public boolean active, started;

    public TVSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView() {
        started = false;
    }

    public void setMargin(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSubParams(DVBSubParams params) {
        subParams = params;
    }

    public void setSubParams(DTVCCParams params) {
        subParams = params;
    }

    public void startSub() {
        started = true;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void stop() {
        started = false;
        setVisibility(GONE);
    }
}
