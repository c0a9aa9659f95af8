// Stand-in for im.ene.lab.toro.ToroAdapter (obfuscated as f): binds each holder with its item, then tells it it is bound.
package im.ene.lab.toro;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class f<VH extends f.a_2> extends RecyclerView.Adapter<VH> {

    /** getItem */
    protected abstract Object d(int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.b(d(position));
        holder.B();
    }

    /** ToroAdapter.ViewHolder */
    public static abstract class a_2 extends RecyclerView.ViewHolder {

        public a_2(View itemView) {
            super(itemView);
        }

        /** bind */
        public abstract void b(Object item);

        /** onViewHolderBound */
        public void B() {
        }
    }
}
