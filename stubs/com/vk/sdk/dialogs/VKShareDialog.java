/*
 * Stand-in for the old 1.x VK SDK's wall-post dialog (see com.vk.sdk.VKSdk): it shows the text,
 * the link and the first image, and its Send and Cancel buttons tell the listener. It posts
 * nowhere; Send hands on the next post id of this session.
 */
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {

	public interface VKShareDialogListener {
		void onVkShareComplete(int postId);

		void onVkShareCancel();
	}

	private static int sLastPostId = 0;
	private VKUploadImage[] images;
	private CharSequence text = "";
	private String linkTitle = "", linkUrl = "";
	private VKShareDialogListener listener;

	public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
		this.images = images;
		return this;
	}

	public VKShareDialog setText(CharSequence text) {
		this.text = text;
		return this;
	}

	public VKShareDialog setAttachmentLink(String title, String url) {
		linkTitle = title;
		linkUrl = url;
		return this;
	}

	public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView textView = new TextView(context);
		textView.setText(text);
		layout.addView(textView);
		TextView linkView = new TextView(context);
		linkView.setText(linkTitle + "\n" + linkUrl);
		layout.addView(linkView);
		// Only the first image is shown, while the SDK's dialog lays out every attachment image in
		// a row.
		if (images != null && images.length > 0) {
			ImageView imageView = new ImageView(context);
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(images[0].imageData);
			layout.addView(imageView);
		}
		return new AlertDialog.Builder(context).setView(layout)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onVkShareComplete(++sLastPostId);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onVkShareCancel();
					}
				})
				.create();
	}
}
