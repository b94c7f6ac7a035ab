/*
 * Binds one product row. The title, price and buy-button text come straight from the Product. The
 * picture is picked from the product's unit count and the item type given at construction. A click
 * on the buy button posts a BuyEvent carrying that product on RxBus.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Product;
import com.garrino.snapschool.modules.RxBus;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.BuyEvent;

public class InAppContentViewHolder extends RecyclerView.ViewHolder{

    private final TextView title;
    private final ImageView image;
    private final TextView price;
    private final Button buyButton;

    /**
     * Set by the adapter to its product type; TYPE_GEM selects gem pictures, and any other value
     * selects token pictures.
     */
    private int itemType;

    public InAppContentViewHolder(View itemView, int itemType) {
        super(itemView);

        this.itemType = itemType;

        title = (TextView)itemView.findViewById(R.id.title);
        image = (ImageView)itemView.findViewById(R.id.image);
        price = (TextView)itemView.findViewById(R.id.price);
        buyButton = (Button)itemView.findViewById(R.id.buyButton);

    }

    public void setProduct(Product product) {
        title.setText(product.title);
        image.setImageResource(getInAppItem(product.unitCount));
        price.setText(product.price);
        buyButton.setText(product.buyButtonText);
        // A new listener is attached on every bind, so a recycled holder always sends the product
        // it currently shows.
        buyButton.setOnClickListener(buildClickListener(product));
    }

    private View.OnClickListener buildClickListener(final Product product) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RxBus.send(new BuyEvent(product));
            }
        };
    }

    private int getInAppItem(int unitCount) {
        return itemType == InAppContentAdapter.TYPE_GEM ? getGemItemResId(unitCount) : getTokenItemResId(unitCount);
    }

    private int getGemItemResId(int unitCount) {
        // Exact match on the unit count: 5, 10 and 50 give the first three gem images, and any
        // other count gives gemme_4.
        return unitCount == 5 ? R.drawable.gemme_1 :
                unitCount == 10 ? R.drawable.gemme_2 :
                        unitCount == 50 ? R.drawable.gemme_3 : R.drawable.gemme_4;
    }

    private int getTokenItemResId(int unitCount) {
        // Same scheme for tokens with 20, 50 and 80; a count of 100, for example, falls through to
        // jetons_4.
        return unitCount == 20 ? R.drawable.jetons_1 :
                unitCount == 50 ? R.drawable.jetons_2 :
                        unitCount == 80 ? R.drawable.jetons_3 : R.drawable.jetons_4;
    }
}
