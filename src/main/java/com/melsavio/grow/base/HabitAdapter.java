/*
 * Shows a list of TargetBean items in a RecyclerView as fixed-size cards, each with a cover image
 * loaded by Picasso, a title and a formatted description. Every card is sized from the real screen
 * width: half of 95% of it, with height set by a fixed ratio. The adapter itself is the click
 * listener for every item view. On a click it asks the attached RecyclerView for the item's
 * position and passes that position and its bean to the registered OnItemClickListener. The data
 * is swapped whole through updateTargetBeans, which redraws the entire list.
 */
package com.melsavio.grow.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.TargetBean;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;
import java.util.List;

public class HabitAdapter extends RecyclerView.Adapter<HabitAdapter.HabitViewHolder> implements View.OnClickListener {

    private static final String TAG = "HabitAdapter";

    /**
     * May be null; getItemCount then reports zero items.
     */
    private List<TargetBean> mTargetBeans;
    private Context mContext;
    /**
     * Set in onAttachedToRecyclerView; onClick relies on it to turn a clicked view into an adapter
     * position.
     */
    private RecyclerView habitDataRecycler;
    /**
     * Height-to-width factor applied to each card in onBindViewHolder.
     */
    private static final float RECT_HW_RATIO = 0.6858974f;

    public HabitAdapter(Context context, List<TargetBean> targetBeans) {
        mContext = context;
        this.mTargetBeans = targetBeans;
    }

    /**
     * Keeps the caller's list reference and redraws every row, with no item-level change
     * animations.
     */
    public void updateTargetBeans(List<TargetBean> targetBeans) {
        this.mTargetBeans = targetBeans;
        notifyDataSetChanged();
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public static class HabitViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView des;
        ImageView icon;

        public HabitViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            des = itemView.findViewById(R.id.des);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, TargetBean targetBean);
    }

    @NonNull
    @Override
    public HabitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_habit_select, parent, false);
        // One listener, this adapter, is shared by all item views; onClick tells them apart by
        // position.
        view.setOnClickListener(this);
        return new HabitViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HabitViewHolder holder, int position) {
        String url = mTargetBeans.get(position).cover_small;
        // A null or empty cover URL skips the image load.
        if (!TextUtils.isEmpty(url)) {
            Picasso.get().load(mTargetBeans.get(position).cover_small).into(holder.icon);
        }
        holder.title.setText(mTargetBeans.get(position).title);
        // The bean's info is passed as the format argument of the habit_hold string resource.
        holder.des.setText(mContext.getString(R.string.habit_hold, mTargetBeans.get(position).info));
        // Example: a real width of 1080 px gives 1026 from getWH, so w = 513 and h = (int)(513 ×
        // 0.6858974) = 351.
        int w = (int) (getWH(mContext)[0] / 2f);
        int h = (int) (w * RECT_HW_RATIO);
        // Changes the layout params that the inflater built from the parent, so every card gets
        // the computed size.
        holder.itemView.getLayoutParams().width = w;
        holder.itemView.getLayoutParams().height = h;
    }

    @Override
    public int getItemCount() {
        return mTargetBeans == null ? 0 : mTargetBeans.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        habitDataRecycler = recyclerView;
    }

    @Override
    public void onClick(View v) {
        int childAdapterPosition = habitDataRecycler.getChildAdapterPosition(v);
        // NO_POSITION while the list waits for its next layout after a data change.
        if (onItemClickListener != null && childAdapterPosition != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClick(childAdapterPosition, mTargetBeans.get(childAdapterPosition));
        }
    }


    /**
     * Returns {95% of the real display width, real display height} in pixels; both stay 0 if the
     * reflective call fails.
     */
    public static int[] getWH(Context context) {
        int[] result = new int[2];
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            // getRealMetrics is called through reflection; it reports the full display size,
            // including system bars.
            Class<?> temp = Class.forName("android.view.Display");
            Method method = temp.getMethod("getRealMetrics",
                    DisplayMetrics.class);
            method.invoke(display, dm);
            // Example: 1080 px wide gives (int)(1080 − 54) = 1026.
            result[0] = (int) (dm.widthPixels - dm.widthPixels * 0.05f);
            result[1] = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
