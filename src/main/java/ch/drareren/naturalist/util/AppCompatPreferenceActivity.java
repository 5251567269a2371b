/*
 * Lets a framework PreferenceActivity use AppCompat. An AppCompatDelegate, created on first use,
 * receives content views, menu inflation, title changes and each lifecycle callback forwarded
 * here. installToolbar puts the toolbar above the preference list, so it may be called only after
 * content holding android.R.id.list is set. Subclasses may override onCreate, onDestroy and
 * setContentView(View); the other overrides are final.
 */
package ch.drareren.naturalist.util;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import ch.drareren.naturalist.R;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
	public AppCompatDelegate delegate;

	public final AppCompatDelegate getDelegate() {
		if (this.delegate == null) {
			// Created with no callback; every method here goes through getDelegate, so whichever
			// is called first creates it.
			this.delegate = AppCompatDelegate.create(this, null);
		}
		return this.delegate;
	}

	@Override
	public final void addContentView(final View view, final ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	public final ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public final Toolbar installToolbar() {
		int toolbarLayoutId = R.layout.tool_bar;
		final LinearLayout contentLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				toolbarLayoutId, (ViewGroup)this.findViewById(android.R.id.list).getParent().getParent().getParent(), false);
		Toolbar toolbar = (Toolbar) contentLayout.findViewById(R.id.tool_bar);
		// A view can have only one parent, so the toolbar is detached from the inflated layout
		// before it is moved.
		if (toolbar.getParent() != null) {
			ViewGroup vg = (ViewGroup) toolbar.getParent();
			vg.removeView(toolbar);
		}
		((ViewGroup)this.findViewById(android.R.id.list).getParent().getParent().getParent()).addView(toolbar, 0);
		return toolbar;
	}
	
	@Override
	public final MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public final void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The view factory must be installed before the framework onCreate so that AppCompat can
		// take over view inflation.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The framework teardown runs first and the delegate is destroyed after it, the reverse of
		// the order used in onCreate.
		getDelegate().onDestroy();
	}

	@Override
	public final void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public final void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	public final void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	public final void onTitleChanged(final CharSequence title, final int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	public final void setContentView(final int layoutResId) {
		getDelegate().setContentView(layoutResId);
	}

	@Override
	public void setContentView(final View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public final void setContentView(final View view, final ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}
}
