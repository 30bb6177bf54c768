/*
 * Keeps a row's view binding so adapters reach the row's views through binding, with its root as
 * the item view.
 */
package com.velvefen.courier.base;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public class BaseViewHolder<VB extends ViewBinding> extends RecyclerView.ViewHolder {

    public final VB binding;

    public BaseViewHolder(VB binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
