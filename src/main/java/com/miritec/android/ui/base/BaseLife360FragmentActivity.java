package com.miritec.android.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.miritec.android.R;

/**
 * Hosts one fragment in R.id.fragment_container: the class named by the intent's
 * EXTRA_FRAGMENT_CLASS with EXTRA_BUNDLE as its arguments, else the default fragment.
 */
public abstract class BaseLife360FragmentActivity extends AppCompatActivity {

	public abstract Life360Fragment getDefaultFragment();

	public abstract int getLayout();

	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Replaces the shown fragment with the one the intent names.
	 */
	public void loadFragment(Intent intent) {
		String className = intent.getStringExtra("EXTRA_FRAGMENT_CLASS");
		Fragment fragment = className == null ? getDefaultFragment()
				: Fragment.instantiate(this, className, intent.getBundleExtra("EXTRA_BUNDLE"));
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setContentView(getLayout());
	}

	/**
	 * The shown fragment handles Back first; otherwise the activity does.
	 */
	@Override
	public void onBackPressed() {
		Fragment fragment = getCurrentFragment();
		if (!(fragment instanceof Life360Fragment) || !((Life360Fragment) fragment).onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
