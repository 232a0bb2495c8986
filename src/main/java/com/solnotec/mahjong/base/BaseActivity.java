/*
 * Subclasses put their setup in init, which runs once per activity instance, after the framework's
 * own onCreate work.
 */
package com.solnotec.mahjong.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Runs init once onCreate has run super.onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
}
