package com.elvivo.neomobile.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

/**
 * Builds choosers that list each app explicitly.
 */
public class IntentUtils {
	public static String EXTRA_CHOOSER_RESOLVE = "android.custom.chooserintent.RESOLVE";

	/**
	 * Создаёт chooser
	 *
	 * @param context
	 * @param title
	 * @param intents
	 * @return
	 */
	public static Intent createChooser(Context context, int title, Intent... intents) {
		LinkedList<Intent> list = new LinkedList<>();

		for (Intent intent : intents) {
			resolveIntent(context, intent, list);
		}

		return internCreateChooser(context, title, list);
	}

	/**
	 * Создаёт chooser
	 *
	 * @param context
	 * @param title
	 * @param intents
	 * @return
	 */
	public static Intent createChooser(Context context, int title, Iterable<Intent> intents) {
		LinkedList<Intent> list = new LinkedList<>();

		for (Intent intent : intents) {
			resolveIntent(context, intent, list);
		}

		return internCreateChooser(context, title, list);
	}

	/**
	 * Раскладывает intent по запускаемым приложениям, если это не отключено через EXTRA_CHOOSER_RESOLVE
	 *
	 * @param context
	 * @param intent
	 * @param list
	 */
	private static void resolveIntent(Context context, Intent intent, LinkedList<Intent> list) {
		// Extra set to false: the intent is kept as given, with no per-app expansion.
		boolean isResolve = intent.getBooleanExtra(EXTRA_CHOOSER_RESOLVE, true);
		if (!isResolve) {
			list.add(intent);
			return;
		}

		// One copy per matching activity, aimed at that activity.
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		List<ResolveInfo> activityResolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : activityResolveInfoList) {
			Intent newIntent = new Intent(intent);
			newIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
			newIntent.setPackage(resolveInfo.activityInfo.packageName);
			list.add(newIntent);
		}
	}

	/**
	 * Первый intent становится основным, остальные передаются через EXTRA_INITIAL_INTENTS
	 *
	 * @param context
	 * @param title
	 * @param list
	 * @return
	 */
	private static Intent internCreateChooser(Context context, int title, LinkedList<Intent> list) {
		// An empty list gives a chooser with no app in it. With three intents, the first is the
		// target and two go to EXTRA_INITIAL_INTENTS.
		Intent result = Intent.createChooser(list.isEmpty() ? new Intent() : list.removeFirst(), context.getString(title));
		result.putExtra(Intent.EXTRA_INITIAL_INTENTS, list.toArray(new Parcelable[0]));
		return result;
	}
}
