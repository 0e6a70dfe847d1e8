/*
 * Displays an array of icon names as images in a RecyclerView, resolving each name to a mipmap
 * resource in the app package. One click listener is shared by every item view. It maps the tapped
 * view back to its position through the RecyclerView stored on attach, then reports the position
 * and icon name to an optional listener.
 */
package com.melsavio.grow.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melsavio.grow.R;

public class CustomHabitIconAdapter extends RecyclerView.Adapter<CustomHabitIconAdapter.ViewHolder> implements View.OnClickListener  {
    private String[] mIconArray;
    private Context mContext;
    private LayoutInflater mInflater;
    private RecyclerView iconRv;

    public CustomHabitIconAdapter(Context context, String[] iconArray) {
       mInflater=LayoutInflater.from(context);
        mIconArray=iconArray;
        mContext=context;
    }
   @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so onClick can turn a clicked item view into its adapter position. It is set when
        // the adapter is attached, before any item view can be clicked.
        this.iconRv=recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=mInflater.inflate(R.layout.custom_hbit_icon_item,parent,false);
        ViewHolder viewHolder=new ViewHolder(view);
        viewHolder.icon_img=view.findViewById(R.id.habit_icon);
        // The adapter handles every click itself, so the position is worked out at click time
        // rather than bound per row. This keeps it correct after views are recycled.
        view.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getIdentifier looks up the array entry as a mipmap name. A name with no such resource
        // yields 0.
        holder.icon_img.setImageResource(mContext.getResources().getIdentifier(mIconArray[position],"mipmap",mContext.getPackageName()));
    }

    @Override
    public int getItemCount() {
        return mIconArray.length;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until a listener is set.
        if (onItemClickListener != null) {
            int pos = iconRv.getChildAdapterPosition(v);
            onItemClickListener.onItemClick(pos,mIconArray[pos]);
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        /**
         * Filled in onCreateViewHolder after construction, not in this constructor.
         */
        ImageView icon_img;
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Null until setOnItemClickListener is called, and it can be replaced at any time.
     */
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    // 定义点击接口
    public interface OnItemClickListener {
        void onItemClick(int position ,String iconName);
    }
}
