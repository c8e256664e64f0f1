/*
 * Bundles the views of one list row. The adapter fills these public fields from layout_app_item,
 * wires them up, and in download mode hands the holder to HolderList keyed by resId.
 */
package com.brabeno.entity;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AppListViewHolder {
	public RelativeLayout infoLayout;// 显示信息布局
	public LinearLayout operateLayout;// 操作布局
	public LinearLayout notUpdateLayout;// 不更新布局

	public Button detailBt;// 详情按钮
	public Button deleteBt;// 删除按钮
	public Button notUpdateBt;// 不更新按钮

	public ImageView app_icon_iv;
	public TextView app_name_tv;
	public TextView app_desc_tv;
	public TextView percent_tv;
	public TextView speed_tv;
	public ProgressBar progress_pb;
	public Button operate_bt;
}
