/*
 * Shows a list of drawable resource ids as icon rows, hides the v_item view on the last row, and
 * lets callers swap one row's icon in place.
 */
package com.wellenor.office.docs.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.wellenor.office.docs.R;

import java.util.List;

public class IconItemAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public IconItemAdapter(List<Integer> data) {
        super(R.layout.login_item_mine, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, Integer item) {
        holder.setImageResource(R.id.iv_item, item);
        // The row index comes from searching the data for this icon value, and is then compared
        // with the last index to decide whether v_item is hidden.
        int index = getItemPosition(item);
        if (index == getItemCount() - 1) {
            // 最后节
            holder.setGone(R.id.v_item, true);
        } else {
            holder.setGone(R.id.v_item, false);
        }
    }

    /**
     * Replaces the icon at position and redraws that row.
     */
    public void setItemIcon(int position, int icon) {
        setData(position, icon);
    }
}
