/*
 * Binds the three views that ArchWebActivity uses. For each one, bind finds the id in the source
 * and casts it into the matching target field, and the quoted field name goes into the finder's
 * error if the view is missing. unbind clears the same three fields, so the activity no longer
 * holds its view references.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.view.ObjectWebView;

public class ArchWebActivity$$ViewBinder<T extends ArchWebActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.arch_webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.arch_webview, "field 'webView'");
    view = finder.findRequiredView(source, R.id.article_backButton, "field 'back'");
    target.back = finder.castView(view, R.id.article_backButton, "field 'back'");
    view = finder.findRequiredView(source, R.id.article_share, "field 'share'");
    target.share = finder.castView(view, R.id.article_share, "field 'share'");
  }

  @Override public void unbind(T target) {
    target.webView = null;
    target.back = null;
    target.share = null;
  }
}
