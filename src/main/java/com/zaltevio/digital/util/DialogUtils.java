package com.zaltevio.digital.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.f;
import com.afollestad.materialdialogs.i;
import com.zaltevio.digital.R;

public class DialogUtils {

	public static f.j dismissClickListener = new f.j() {
		@Override
		public void a(f dialog, com.afollestad.materialdialogs.b_2 which) {
			dialog.dismiss();
		}
	};

	public static DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.cancel();
		}
	};

	public static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
		}
	};

	public static void setImmersiveMode(Activity activity) {

		// toggles hide-navigation, fullscreen and immersive-sticky flags
		int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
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

	public static void showDialogOnUiThread(final Activity activity,
	                 final String title,
	                 final String content,
	                 final String positive,
	                 final f.j dialogClick,
	                 final boolean cancelable) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.showLightDialog(activity, title, content, positive, dialogClick, null, null, cancelable);
			}
		});
	}

	public static void showInputDialog(
			Context context,
			String title,
			String content,
			String positiveText,
			f.d input,
			String negativeText,
			f.j onAnyCallback,
			final DialogInterface.OnDismissListener onDismissListener,
			final DialogInterface.OnCancelListener cancelListener,
			String hint, String prefill) {
		f.a_2 builder = new f.a_2(context);

		if (!TextUtils.isEmpty(title)) {
			builder.a(title);
		}

		if (!TextUtils.isEmpty(content)) {
			builder.b(content);
		}

		positiveText = TextUtils.isEmpty(positiveText) ? context.getResources().getString(R.string.ok) : positiveText;
		builder.c(positiveText);

		negativeText = TextUtils.isEmpty(negativeText) ? context.getResources().getString(R.string.cancel) : negativeText;
		builder.d(negativeText);

		builder.b(onAnyCallback == null ? dismissClickListener : onAnyCallback);

		builder.a(onDismissListener == null ? dismissListener : onDismissListener);

		builder.a(cancelListener == null ? DialogUtils.cancelListener : cancelListener);

		hint = TextUtils.isEmpty(hint) ? "" : hint;
		prefill = TextUtils.isEmpty(prefill) ? "" : prefill;
		f.d callback = input == null ? new f.d() {
			@Override
			public void a(f dialog, CharSequence input) {

			}
		} : input;
		builder.a(hint, prefill, false, callback);
		builder.c();
	}

	public static void showLightDialog(Context context,
		String title,
		String content,
		String positiveText,
		f.j onAnyCallback,
		final DialogInterface.OnDismissListener onDismissListener,
		final DialogInterface.OnCancelListener cancelListener,
		boolean cancelable) {
		f.a_2 builder = new f.a_2(context);
		builder.a(i.LIGHT);
		if (!TextUtils.isEmpty(title)) {
			builder.a(title);
		}

		if (!TextUtils.isEmpty(content)) {
			builder.b(content);
		}

		positiveText = TextUtils.isEmpty(positiveText) ? context.getResources().getString(R.string.ok) : positiveText;
		builder.c(positiveText);

		builder.a(onAnyCallback == null ? dismissClickListener : onAnyCallback);

		builder.a(onDismissListener == null ? dismissListener : onDismissListener);

		builder.a(cancelListener == null ? DialogUtils.cancelListener : cancelListener);

        builder.a(cancelable);
        builder.b(cancelable);

		builder.c();
	}

	public static void showTwoButtonDialog(Context context,
		String title,
		String content,
		String positiveText,
		f.j onPositiveCallback,
		String negativeText,
		f.j onNegativeCallback,
		final DialogInterface.OnDismissListener onDismissListener,
		final DialogInterface.OnCancelListener cancelListener) {
		f.a_2 builder = new f.a_2(context);
		builder.a(i.LIGHT);
		if (!TextUtils.isEmpty(title)) {
			builder.a(title);
		}

		builder.b(content);

		positiveText = TextUtils.isEmpty(positiveText) ? context.getResources().getString(R.string.ok) : positiveText;
		builder.c(positiveText);

		builder.a(onPositiveCallback == null ? dismissClickListener : onPositiveCallback);

		negativeText = TextUtils.isEmpty(negativeText) ? context.getResources().getString(R.string.cancel) : negativeText;
		builder.d(negativeText);

		builder.b(onNegativeCallback == null ? dismissClickListener : onNegativeCallback);

		builder.a(onDismissListener == null ? dismissListener : onDismissListener);

		builder.a(cancelListener == null ? DialogUtils.cancelListener : cancelListener);

		builder.c();
	}

	public static void showListDialog(final Context context,
	                      final String title,
	                      final String[] items,
									final f.e itemsCallback,
	                      final DialogInterface.OnDismissListener onDismissListener,
	                      final DialogInterface.OnCancelListener cancelListener) {
		DialogUtils.showListDialog(context, title, items, itemsCallback, onDismissListener, cancelListener, true);
	}

	public static void showListDialog(final Context context,
	                      final String title,
	                      final String[] items,
									  final f.e itemsCallback,
	                      final DialogInterface.OnDismissListener onDismissListener,
	                      final DialogInterface.OnCancelListener cancelListener,
	                      final boolean cancelable) {
		f.a_2 builder = new f.a_2(context);
		builder.a(i.LIGHT);
		if (!TextUtils.isEmpty(title)) {
			builder.a(title);
		}

		String[] dialogItems = items == null ? new String[1] : items;
		builder.a(dialogItems);
		if (itemsCallback != null) {
			builder.a(itemsCallback);
		}

		builder.a(onDismissListener == null ? dismissListener : onDismissListener);

		builder.a(cancelListener == null ? DialogUtils.cancelListener : cancelListener);

		builder.c(cancelable);

		builder.c();
	}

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
