package com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.BaseActivity;
import com.garrino.snapschool.data.model.Product;
import com.garrino.snapschool.ui.common.BaseFragment;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.InAppFragment;

import java.util.List;

/**
 * One store tab: the products of one type, handed over by the parent InAppFragment, under a
 * header row, a spinner until they arrive, a retry panel when there is no connection, and a link
 * to the page that explains what the money is for.
 */
public abstract class BaseInAppFragment<A extends InAppContentAdapter> extends BaseFragment {

    private RecyclerView recyclerView;
    private View progressBar;
    private View noInternetLayout;

    /**
     * Kept so that a view created after the hand-over, or created again, still shows them.
     */
    private List<Product> products;

    abstract A buildAdapter();

    protected abstract String getUrlHowTo();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_app_products, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        noInternetLayout = view.findViewById(R.id.noInternetLayout);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(buildAdapter());
        if (products != null) {
            showProducts();
        }

        view.findViewById(R.id.refreshNoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noInternetLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                ((InAppFragment) getParentFragment()).requestInAppData();
            }
        });

        view.findViewById(R.id.inAppHowTo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).toggleFragment(InAppHowToWebViewFragment.class.getName(),
                        InAppHowToWebViewFragment.buildBundle(getUrlHowTo()));
            }
        });
        return view;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
        if (recyclerView != null) {
            showProducts();
        }
    }

    private void showProducts() {
        // A new adapter each time, because InAppContentAdapter.setProducts appends to its rows.
        A adapter = buildAdapter();
        adapter.setProducts(products);
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * The no-connection signal: the products could not be loaded, so the retry panel replaces
     * the list.
     */
    public void onNoInternetDetected() {
        if (noInternetLayout != null) {
            noInternetLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Tracked when the tab is shown, not when the pager creates it off screen.
        if (isVisibleToUser) {
            innerScreenTracking();
        }
    }

    @Override
    protected boolean needScreenTrackingId() {
        return true;
    }
}
