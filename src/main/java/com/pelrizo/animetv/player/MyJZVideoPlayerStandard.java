package com.pelrizo.animetv.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

import cn.jzvd.JZVideoPlayerStandard;

import com.pelrizo.group.animetv.R;

/**
 * Behaviour is the library's apart from the layout returned below, an empty source map, which it
 * does not take, and its own controls, which report the codes 13-19 to the screen's JZUserAction
 * (next, previous, back 10 s, forward 10 s, screen lock, options, exit).
 */
public class MyJZVideoPlayerStandard extends JZVideoPlayerStandard {
    private static final int[][] CONTROLS = {{R.id.player_next, 13}, {R.id.player_previous, 14}, {R.id.player_rewind, 15},
            {R.id.player_forward, 16}, {R.id.player_lock, 17}, {R.id.player_more, 18}, {R.id.player_exit, 19}};

    public MyJZVideoPlayerStandard(Context context) {
        super(context);
    }

    public MyJZVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        for (int[] control : CONTROLS) {
            findViewById(control[0]).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        for (int[] control : CONTROLS) {
            if (v.getId() == control[0]) {
                onEvent(control[1]);
            }
        }
        if (v.getId() == R.id.fullscreen){
            int current = this.currentScreen;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouch(v, event);
    }

    /** A load without network gives an empty map: nothing to play, so the player keeps what it holds. */
    @Override
    public void setUp(Object[] dataSourceObjects, int defaultUrlMapIndex, int screen, Object... objects) {
        if (!((Map) dataSourceObjects[0]).isEmpty()) {
            super.setUp(dataSourceObjects, defaultUrlMapIndex, screen, objects);
        }
    }

    @Override
    public void startVideo() {
        if (dataSourceObjects != null) {
            super.startVideo();
        }
    }

    @Override
    public void onStateNormal() {
        super.onStateNormal();
    }

    @Override
    public void onStatePreparing() {
        super.onStatePreparing();
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
    }

    @Override
    public void onStatePause() {
        super.onStatePause();
    }

    @Override
    public void onStateError() {
        super.onStateError();
    }

    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
    }

    @Override
    public void onInfo(int newState, int oldState) {
        super.onInfo(newState, oldState);
    }

    @Override
    public void onError(int i, int i1) {
        super.onError(i, i1);
    }

    @Override
    public void startWindowFullscreen() {
        super.startWindowFullscreen();
    }

    @Override
    public void startWindowTiny() {
        super.startWindowTiny();
    }

    /**
     * Whatever layout is returned here must still hold the views the superclass looks up by id.
     */
    @Override
    public int getLayoutId() {
        return R.layout.jz_layout_standard;
    }
}
