/*
 * Builds and shows Material Dialogs with shared fallbacks: when a caller passes a null button
 * callback, dismiss listener or cancel listener, the matching static default below is used
 * instead. Empty titles and contents are omitted, and empty button labels become the app's ok or
 * cancel strings. Most builders force the light theme; the input dialog keeps the library default.
 * Two view helpers toggle the system bars and enable or disable a whole view tree.
 */
package com.zaltevio.digital.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zaltevio.digital.R;

public class DialogUtils {

	/**
	 * Fallback button handler used wherever a caller gives no positive or negative callback, so
	 * the button still closes the dialog.
	 */
	public static MaterialDialog.SingleButtonCallback dismissClickListener = new MaterialDialog.SingleButtonCallback() {
		@Override
		public void onClick(MaterialDialog dialog, DialogAction which) {
			dialog.dismiss();
		}
	};

	/**
	 * Fallback cancel listener substituted when a builder method receives a null cancel listener.
	 */
	public static DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.cancel();
		}
	};

	/**
	 * Fallback dismiss listener substituted when a builder method receives a null dismiss
	 * listener.
	 */
	public static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
		}
	};

	public static void setImmersiveMode(Activity activity) {

		// toggles hide-navigation, fullscreen and immersive-sticky flags
		int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
		// Each flag is XORed against the current visibility, so a flag that was clear becomes set
		// and one that was set becomes clear. Starting from 0, one call sets all three and a
		// second call clears them again. Each flag is only touched on an API level that defines
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	}

	/**
	 * Lets non-UI threads show a light one-button dialog by posting showLightDialog to the
	 * activity's UI thread. Null dismiss and cancel listeners are passed, so the static defaults
	 * apply.
	 */
	public static void showDialogOnUiThread(final Activity activity,
	                 final String title,
	                 final String content,
	                 final String positive,
	                 final MaterialDialog.SingleButtonCallback dialogClick,
	                 final boolean cancelable) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.showLightDialog(activity, title, content, positive, dialogClick, null, null, cancelable);
			}
		});
	}

	/**
	 * Text-input dialog with positive and negative buttons. The positive label falls back to ok
	 * and the negative to cancel, and a null negative callback just dismisses.
	 */
	public static void showInputDialog(
			Context context,
			String title,
			String content,
			String positiveText,
			MaterialDialog.InputCallback input,
			String negativeText,
			MaterialDialog.SingleButtonCallback onNegativeCallback,
			final DialogInterface.OnDismissListener onDismissListener,
			final DialogInterface.OnCancelListener cancelListener,
			String hint, String prefill) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

		if (!TextUtils.isEmpty(title)) {
			builder.title(title);
		}

		if (!TextUtils.isEmpty(content)) {
			builder.content(content);
		}

		positiveText = TextUtils.isEmpty(positiveText) ? context.getResources().getString(R.string.ok) : positiveText;
		builder.positiveText(positiveText);

		negativeText = TextUtils.isEmpty(negativeText) ? context.getResources().getString(R.string.cancel) : negativeText;
		builder.negativeText(negativeText);

		builder.onNegative(onNegativeCallback == null ? dismissClickListener : onNegativeCallback);

		builder.dismissListener(onDismissListener == null ? dismissListener : onDismissListener);

		builder.cancelListener(cancelListener == null ? DialogUtils.cancelListener : cancelListener);

		// Null or empty hint and prefill become "", so the field starts blank with no hint.
		hint = TextUtils.isEmpty(hint) ? "" : hint;
		prefill = TextUtils.isEmpty(prefill) ? "" : prefill;
		// A no-op callback stands in when none is given, because the input builder needs one. The
		// false argument tells the library not to accept empty input.
		MaterialDialog.InputCallback callback = input == null ? new MaterialDialog.InputCallback() {
			@Override
			public void onInput(MaterialDialog dialog, CharSequence input) {

			}
		} : input;
		builder.input(hint, prefill, false, callback);
		builder.show();
	}

	/**
	 * One-button light dialog. The single cancelable flag controls both back-button cancel and
	 * cancel on touching outside.
	 */
	public static void showLightDialog(Context context,
		String title,
		String content,
		String positiveText,
		MaterialDialog.SingleButtonCallback onPositiveCallback,
		final DialogInterface.OnDismissListener onDismissListener,
		final DialogInterface.OnCancelListener cancelListener,
		boolean cancelable) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.theme(Theme.LIGHT);
		if (!TextUtils.isEmpty(title)) {
			builder.title(title);
		}

		if (!TextUtils.isEmpty(content)) {
			builder.content(content);
		}

		positiveText = TextUtils.isEmpty(positiveText) ? context.getResources().getString(R.string.ok) : positiveText;
		builder.positiveText(positiveText);

		builder.onPositive(onPositiveCallback == null ? dismissClickListener : onPositiveCallback);

		builder.dismissListener(onDismissListener == null ? dismissListener : onDismissListener);

		builder.cancelListener(cancelListener == null ? DialogUtils.cancelListener : cancelListener);

        builder.cancelable(cancelable);
        builder.canceledOnTouchOutside(cancelable);

		builder.show();
	}

	/**
	 * Two-button light dialog. Unlike the others, content is set even when empty. Cancelable is
	 * never set, so the library default applies.
	 */
	public static void showTwoButtonDialog(Context context,
		String title,
		String content,
		String positiveText,
		MaterialDialog.SingleButtonCallback onPositiveCallback,
		String negativeText,
		MaterialDialog.SingleButtonCallback onNegativeCallback,
		final DialogInterface.OnDismissListener onDismissListener,
		final DialogInterface.OnCancelListener cancelListener) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.theme(Theme.LIGHT);
		if (!TextUtils.isEmpty(title)) {
			builder.title(title);
		}

		builder.content(content);

		positiveText = TextUtils.isEmpty(positiveText) ? context.getResources().getString(R.string.ok) : positiveText;
		builder.positiveText(positiveText);

		builder.onPositive(onPositiveCallback == null ? dismissClickListener : onPositiveCallback);

		negativeText = TextUtils.isEmpty(negativeText) ? context.getResources().getString(R.string.cancel) : negativeText;
		builder.negativeText(negativeText);

		builder.onNegative(onNegativeCallback == null ? dismissClickListener : onNegativeCallback);

		builder.dismissListener(onDismissListener == null ? dismissListener : onDismissListener);

		builder.cancelListener(cancelListener == null ? DialogUtils.cancelListener : cancelListener);

		builder.show();
	}

	/**
	 * Convenience overload that closes the dialog as soon as an item is chosen, by passing
	 * autoDismiss true.
	 */
	public static void showListDialog(final Context context,
	                      final String title,
	                      final String[] items,
									final MaterialDialog.ListCallback itemsCallback,
	                      final DialogInterface.OnDismissListener onDismissListener,
	                      final DialogInterface.OnCancelListener cancelListener) {
		DialogUtils.showListDialog(context, title, items, itemsCallback, onDismissListener, cancelListener, true);
	}

	public static void showListDialog(final Context context,
	                      final String title,
	                      final String[] items,
									  final MaterialDialog.ListCallback itemsCallback,
	                      final DialogInterface.OnDismissListener onDismissListener,
	                      final DialogInterface.OnCancelListener cancelListener,
	                      final boolean autoDismiss) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.theme(Theme.LIGHT);
		if (!TextUtils.isEmpty(title)) {
			builder.title(title);
		}

		// A null array becomes a one-element array whose only entry is null, instead of being
		// passed on as null.
		String[] dialogItems = items == null ? new String[1] : items;
		builder.items(dialogItems);
		// With no itemsCallback, a tap does nothing beyond the auto-dismiss.
		if (itemsCallback != null) {
			builder.itemsCallback(itemsCallback);
		}

		builder.dismissListener(onDismissListener == null ? dismissListener : onDismissListener);

		builder.cancelListener(cancelListener == null ? DialogUtils.cancelListener : cancelListener);

		// With autoDismiss false, the dialog stays open after a selection until the caller
		// dismisses it.
		builder.autoDismiss(autoDismiss);

		builder.show();
	}

	/**
	 * Depth-first: the view itself is set first, then every descendant inside any nested ViewGroup
	 * gets the same state.
	 */
	public static void setViewEnabledRecursive(View view, boolean enable) {
		view.setEnabled(enable);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setViewEnabledRecursive(group.getChildAt(i), enable);
			}
		}
	}
}
