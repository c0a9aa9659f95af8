// Stand-in for a header-adding RecyclerView adapter wrapper (obfuscated as com.f.a.a_2): shows header views above the rows of the wrapped adapter and follows its changes.
package com.f.a;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class a_2<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Header view types count up from here, away from the wrapped adapter's types. */
    private static final int HEADER_TYPE = Integer.MIN_VALUE;

    private final T inner;
    private final ArrayList<View> headers = new ArrayList<View>();

    public a_2(T inner) {
        this.inner = inner;
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                a_2.this.notifyDataSetChanged();
            }
        });
    }

    /** addHeaderView */
    public void a(View header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return headers.size() + inner.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            return HEADER_TYPE + position;
        }
        return inner.getItemViewType(position - headers.size());
    }

    @Override
    public long getItemId(int position) {
        if (position < headers.size()) {
            return RecyclerView.NO_POSITION;
        }
        return inner.getItemId(position - headers.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= HEADER_TYPE && viewType < HEADER_TYPE + headers.size()) {
            return new HeaderHolder(headers.get(viewType - HEADER_TYPE));
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position >= headers.size()) {
            inner.onBindViewHolder(holder, position - headers.size());
        }
    }

    private static final class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }
}
