/*
 * Drives a RecyclerView that shows one header row followed by the products of a single type.
 * Subclasses choose the type and the header text through getProductType and getHeaderInAppDesc.
 * setProducts keeps only the products of that type and then triggers a full refresh. Position 0
 * always maps to a HeaderTextViewHolder, and every later position p maps to an
 * InAppContentViewHolder bound to productList[p - 1]. View-type choice, holder creation and
 * binding all rely on this one-row offset.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Product;

import java.util.ArrayList;
import java.util.List;

public abstract class InAppContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_IN_APP_ITEM = 0;
    /**
     * Integer.MIN_VALUE keeps the header view type distinct from the item view type 0.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;

    /**
     * Public so that subclasses and InAppContentViewHolder compare a product's type against the
     * same values.
     */
    public static final int TYPE_GEM = 1;
    public static final int TYPE_TOKEN = 2;

    private ArrayList<Product> productList;
    private LayoutInflater inflater;

    public InAppContentAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        productList = new ArrayList<>();
    }

    public void setProducts(List<Product> products) {

        // Matching products are appended after any already held; products of the other type are
        // dropped.
        for(Product product : products) {
            if(product.type == getProductType()) {
                productList.add(product);
            }
        }

        notifyDataSetChanged();
    }

    protected abstract int getProductType();

    protected abstract int getHeaderInAppDesc();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (viewType == TYPE_HEADER) ? onCreateHeaderViewHolder(parent) : onCreateBasicItemViewHolder(parent);
    }

    private HeaderTextViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderTextViewHolder(inflater.inflate(R.layout.item_header_text, parent, false));
    }

    private InAppContentViewHolder onCreateBasicItemViewHolder(ViewGroup parent) {
        return new InAppContentViewHolder(inflater.inflate(R.layout.item_in_app, parent, false), getProductType());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The instanceof check guards the cast, so a holder of any other class at position 0 is
        // never cast to HeaderTextViewHolder.
        if(position == 0 && holder.getItemViewType() == TYPE_HEADER && holder instanceof HeaderTextViewHolder) {
            onBindHeaderView((HeaderTextViewHolder) holder);
        }

        else if(holder instanceof InAppContentViewHolder) {
            onBindBasicItemView((InAppContentViewHolder) holder, position);
        }
    }

    private void onBindHeaderView(HeaderTextViewHolder holder) {
        holder.setTextHeader(getHeaderInAppDesc());
    }

    private void onBindBasicItemView(InAppContentViewHolder holder, int position) {
        // Subtracts one for the header row: position 2 reads productList[1].
        Product product = productList.get(position - 1);
        holder.setProduct(product);
    }

    @Override
    public int getItemCount() {
        // One row more than the number of products, so an empty list still shows the header; 3
        // products give 4 rows.
        return productList == null ? 1 : productList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {

        int viewType;
        switch (position) {
            case 0:
                viewType = TYPE_HEADER;
                break;
            default:
                viewType = TYPE_IN_APP_ITEM;
                break;
        }

        return viewType;
    }

}
