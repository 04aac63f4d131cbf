/*
 * Hosts the web content. It inflates a layout with a pull-to-refresh wrapper, a content container
 * and an overlay container, and passes them, along with the launching intent, to the shared
 * NeoMobile instance. Start, stop, destroy, back presses and refreshes are forwarded to that
 * instance. Startup and start are skipped when Google Play services are unavailable, in which case
 * the error dialog finishes the activity when it is cancelled.
 */
package com.elvivo.neomobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elvivo.neomobile.App;
import com.elvivo.neomobile.R;
import com.elvivo.neomobile.lib.NeoConfiguration;
import com.elvivo.neomobile.lib.NeoMobile;
import com.elvivo.neomobile.lib.NeoWebView;
import com.elvivo.neomobile.utils.ObjectUtils;

public class WebViewActivity extends BaseActivity {
	private ViewGroup container;
	private NeoMobile neoMobile;
	private ViewGroup overlayContainer;
	private SwipeRefreshLayout refreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		refreshLayout = findViewById(R.id.refresh);
		container = findViewById(R.id.content);
		overlayContainer = findViewById(R.id.overlay);

		refreshLayout.setOnRefreshListener(this::onRefreshListener);

		neoMobile = App.getNeoMobile(this);
		if (checkGooglePlayServices()) {
			neoMobile.startWithActivity(this, container, overlayContainer, getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (checkGooglePlayServices()) {
			// A new intent re-runs startWithActivity with the same containers, so an already
			// created activity is handed the new launch data.
			neoMobile.startWithActivity(this, container, overlayContainer, intent);
		}
	}

	public void onPrepareWebview(NeoConfiguration configuration, NeoWebView.Options options) {
		// Options win over the configuration, and refresh stays enabled when neither sets a value.
		// For example, options null and configuration false give false.
		boolean swipeRefreshAllowed = ObjectUtils.coalesce(options.isSwipeRefreshAllowed(), configuration.isSwipeRefreshAllowed(), true);
		refreshLayout.setEnabled(swipeRefreshAllowed);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (checkGooglePlayServices()) {
			neoMobile.onActivityStart(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		neoMobile.onActivityStop(this);
	}

	private void onRefreshListener() {
		neoMobile.reload();
		// The spinner is hidden 300 ms after reload is requested, not when loading finishes.
		refreshLayout.postDelayed(() -> refreshLayout.setRefreshing(false), 300);
	}

	@Override
	public void onBackPressed() {
		// When NeoMobile does not handle back, the task is sent to the background instead of the
		// activity finishing.
		if (!neoMobile.onBackPressed()) {
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		neoMobile.stop(this);
	}

	/**
	 * Проверка гугл-сервисов. Если они недоступны - показывает диалог с ошибкой,
	 * по закрытии которого activity завершается
	 */
	public boolean checkGooglePlayServices() {
		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			// Request code 1 is passed to the dialog; cancelling the dialog finishes the activity.
			GoogleApiAvailability.getInstance().getErrorDialog(this, result, 1, dialog -> finish()).show();
			return false;
		}
		return true;
	}
}
