package ru.valvonex.framework.view;

import android.annotation.SuppressLint;

/**
 * GrandActivity whose screens all go, one at a time, into the single container named by
 * getFragmentContainerId(); the menus sit beside it in the same layout. Everything it needs is
 * in GrandActivity.
 */
@SuppressLint("Registered")
public abstract class GrandOneLayoutActivity extends GrandActivity {
}
