/*
 * Builds a loading dialog from the loading_dialogs layout, with an animated image and a message,
 * in shown and not-shown variants. Every public method funnels into the three-argument
 * createLoadingDialogAndNotShow, and the createLoadingDialog pair only call show on its result.
 * Back cancels the dialog and fires the optional listener, but touches outside it do not.
 */
package com.example.minyu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 自定义的对话框
 * 
 *
 */
public class MyDialog {

	public static Dialog createLoadingDialogAndNotShow(Context context,
			String msg) {
		// With a null listener, Back closes the dialog and nothing else happens.
		return createLoadingDialogAndNotShow(context, msg, null);
	}

	/**
	 * 创建一个等待对话框但不显示
	 * 
	 * @param context
	 * @param msg
	 * @return
	 */
	public static Dialog createLoadingDialogAndNotShow(Context context,
			String msg, DialogInterface.OnCancelListener cancelListener) {
		// 获取布局
		View view = LayoutInflater.from(context).inflate(
				R.layout.loading_dialogs, null);
		// 获取布局中的图片视图
		ImageView loadingImage = view.findViewById(R.id.img);
		// 获取显示文本
		TextView tipTextView = view
				.findViewById(R.id.tipTextView);

		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 为图片设置特效
		loadingImage.startAnimation(loadingAnimation);

		// 设置显示信息
		tipTextView.setText(msg);

		// 创建自定义对话框
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);

		// 是否可按返回按钮取消
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(cancelListener);
		// 设置点击其他区域不可取消
		loadingDialog.setCanceledOnTouchOutside(false);
		// 设置自定义布局
		loadingDialog.setContentView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		// The caller owns the returned dialog and has to dismiss it, as FileListSelectorActivity
		// does in its upload callbacks.
		return loadingDialog;
	}

	
	/**创建并显示一个等待对话框
	 * @param context
	 * @param msg
	 * @return
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		
		// Returns a dialog that is already showing, so the caller only keeps the reference in
		// order to dismiss it.
		Dialog loadingDialog =createLoadingDialogAndNotShow(context, msg);
		loadingDialog.show();
		return loadingDialog;

	}

	/**创建并显示一个可取消的对话框
	 * @param context
	 * @param msg 提示信息
	 * @param cancelListener 对话框取消监听器
	 * @return
	 */
	public static Dialog createLoadingDialog(Context context, String msg,
			DialogInterface.OnCancelListener cancelListener) {
		
		Dialog loadingDialog =createLoadingDialogAndNotShow(context, msg,cancelListener);
		loadingDialog.show();
		return loadingDialog;

	}

}
