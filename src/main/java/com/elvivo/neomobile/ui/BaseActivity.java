/*
 * Activity base that lets callers start an activity with a callback instead of overriding
 * onActivityResult, and records whether it is between onStart and onStop. Each callback start gets
 * a fresh request code. On a result, the interceptors are asked in the order they were added, and
 * only if none returns true is the matching callback run and forgotten.
 */
package com.elvivo.neomobile.ui;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Public field, also read through isStarted: true after onStart and false after onStop.
	 */
	public boolean started;

	public interface ActivityResultInterceptor {
		boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}

	public interface ActivityResult {
		void onActivityResult(int resultCode, Intent data);
	}

	/**
	 * Request codes come from this counter, starting at 1000 and rising by one per callback start.
	 */
	private final AtomicInteger id = new AtomicInteger(1000);
	private List<ActivityResultInterceptor> activityResultInterceptors = new ArrayList<>();
	private Map<Integer, ActivityResult> activityResults = new HashMap<>();

	/**
	 * Добавить интерсептор на результат вызова Activity. Первый вернувший true прекращает поиск
	 *
	 * @param interceptor
	 */
	public void addActivityResultInterceptor(ActivityResultInterceptor interceptor) {
		activityResultInterceptors.add(interceptor);
	}

	/**
	 * Удалить интерсептор
	 *
	 * @param interceptor
	 */
	public void removeActivityResultInterceptor(ActivityResultInterceptor interceptor) {
		activityResultInterceptors.remove(interceptor);
	}

	public void startActivityForResult(Intent intent, ActivityResult callback) {
		int requestCode = id.getAndIncrement();
		// The callback stays in the map until its request code comes back; if an interceptor
		// consumes that result, the entry is left in place.
		activityResults.put(requestCode, callback);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		for (ActivityResultInterceptor interceptor : activityResultInterceptors) {
			if (interceptor.onActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}

		// remove makes each callback run at most once. Results for request codes that
		// startActivityForResult(Intent, ActivityResult) did not issue find no entry and are
		// ignored.
		ActivityResult result = activityResults.remove(requestCode);
		if (result != null) {
			result.onActivityResult(resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
