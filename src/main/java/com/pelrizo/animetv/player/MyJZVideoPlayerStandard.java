package com.pelrizo.animetv.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.jzvd.JZVideoPlayerStandard;

import com.pelrizo.group.animetv.R;

/**
 * Every override here only calls the superclass, so behaviour is the library's apart from the
 * layout returned below.
 */
public class MyJZVideoPlayerStandard extends JZVideoPlayerStandard {
    public MyJZVideoPlayerStandard(Context context) {
        super(context);
    }

    public MyJZVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void c(Context context) {
        super.c(context);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.fullscreen){
            int current = this.m;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouch(v, event);
    }

    @Override
    public void f() {
        super.f();
    }

    @Override
    public void h() {
        super.h();
    }

    @Override
    public void i() {
        super.i();
    }

    @Override
    public void k() {
        super.k();
    }

    @Override
    public void l() {
        super.l();
    }

    @Override
    public void m() {
        super.m();
    }

    @Override
    public void n() {
        super.n();
    }

    @Override
    public void a(int newState, int oldState) {
        super.a(newState, oldState);
    }

    @Override
    public void b(int i, int i1) {
        super.b(i, i1);
    }

    @Override
    public void z() {
        super.z();
    }

    @Override
    public void A() {
        super.A();
    }

    /**
     * Whatever layout is returned here must still hold the views the superclass looks up by id.
     */
    @Override
    public int getLayoutId() {
        return R.layout.jz_layout_standard;
    }
}
