/*
 * Stand-in for ConvenientBanner 2.0.x's holder factory (com.bigkoo.convenientbanner.holder.
 * CBViewHolderCreator, no longer served by a registry): makes one Holder per page.
 */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<H> {

    H createHolder();
}
