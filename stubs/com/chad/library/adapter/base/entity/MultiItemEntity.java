// Replacement of BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base, not served):
// an item of a BaseMultiItemQuickAdapter, telling which registered layout shows it.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
