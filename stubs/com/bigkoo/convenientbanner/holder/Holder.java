/*
 * Stand-in for ConvenientBanner 2.0.x's page holder (com.bigkoo.convenientbanner.holder.Holder, no
 * longer served by a registry): makes a page's view and fills it with the page's data.
 */
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

public interface Holder<T> {

    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
