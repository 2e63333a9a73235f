/*
 * Walks the tree depth first. Each view drops its background, with the drawable's callback cleared
 * so it no longer points back at the view, and each ImageView drops its image. A group is emptied
 * only after its children have been cleaned.
 */
package com.zaldania.mobile.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Releases what a view tree holds so cached rows no longer keep their drawables alive.
 */
public class ResourceUtil {

	private ResourceUtil() {
	}

	/**
	 * Clears the background and image drawables of the view and all its descendants, then
	 * detaches the children of every plain ViewGroup. Bitmaps are only let go, never recycled,
	 * because the image caches may still hand them out.
	 */
	public static void recursiveRecycle(View root) {
		if (root == null) {
			return;
		}
		if (root.getBackground() != null) {
			root.getBackground().setCallback(null);
			root.setBackground(null);
		}
		if (root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children are visited before removeAllViews, since getChildCount is 0 after it.
				recursiveRecycle(group.getChildAt(i));
			}
			// An AdapterView does not support removeAllViews.
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}
}
