/*
 * Supplies the article list for its parent panel class by querying Article2 with the int and
 * string under AR_KEY and AR_KEY2, or returns an empty list when no arguments were set.
 */
package com.velbevik.view.fragment.article;

import android.os.Bundle;

import com.velbevik.model.Article2;
import com.velbevik.view.fragment.setting.MorePanelHelpFragment;

import java.util.ArrayList;

public class AutoReplyPanelFragment extends MorePanelHelpFragment {

	@Override
	protected final ArrayList<Article2> loadArticles() {
		Bundle args = getArguments();
		if (args == null)
			return new ArrayList<Article2>();
		return	Article2.loadArticlesByCategory(
				args.getInt("AR_KEY"),
				args.getString("AR_KEY2"), getDatabase());
	}
}
