/*
 * Adapter for a grid of selectable icons, given as an array of drawable resource ids. Each item is
 * sized to one fifth of the real screen width. The adapter itself is the click listener for every
 * item: it finds the tapped position through the attached RecyclerView and passes the position,
 * the icon id and the item's CheckBox to the registered OnItemClickListener.
 */
package com.melsavio.grow.fragment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.melsavio.grow.R;

import java.lang.reflect.Method;

class HabitCustomAdapter extends RecyclerView.Adapter<HabitCustomAdapter.CustomIconHolder>
        implements View.OnClickListener{

    private final static String TAG = "HabitCustomAdapter";
    private Context mContext;
    /**
     * Drawable resource ids, one per item; a null array gives zero items.
     */
    private int[] mHabitCustomIcon;
    /**
     * Set in onAttachedToRecyclerView; onClick needs it to turn a tapped view into an adapter
     * position.
     */
    private RecyclerView mCustomIconRV;
	private OnItemClickListener mOnItemClickListener;
	public static final int SPAN_COUNT = 5;

    public HabitCustomAdapter(Context context, int[] hc) {
        mContext = context;
        mHabitCustomIcon = hc;
    }


    @NonNull
    @Override
    public CustomIconHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_habit_custom, parent, false);
        // One listener object serves every item, and the position is looked up at click time, so a
        // recycled view reports the position it holds now.
        view.setOnClickListener(this);
        return new CustomIconHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomIconHolder holder, int position) {
        holder.icon.setImageResource(mHabitCustomIcon[position]);
        // Width is the real screen width divided by SPAN_COUNT, e.g. 1080 px / 5 = 216 px per
        // item.
        holder.itemView.getLayoutParams().width = getWH(mContext)[0] / SPAN_COUNT;
    }

    @Override
    public int getItemCount() {
        return mHabitCustomIcon == null ? 0 : mHabitCustomIcon.length;
    }

    public class CustomIconHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        CheckBox checkbox;

        public CustomIconHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.habit_icon);
            checkbox = itemView.findViewById(R.id.habit_check);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mCustomIconRV = recyclerView;
    }

    @Override
    public void onClick(View v) {
        int position = mCustomIconRV.getChildAdapterPosition(v);
        CheckBox cb = v.findViewById(R.id.habit_check);
        if (mOnItemClickListener != null) {
            // The CheckBox is passed so the listener can change its state; the adapter never sets
            // it itself.
            mOnItemClickListener.onItemClick(position,mHabitCustomIcon[position],cb);
        }
    }


	/**
	 * Returns {width, height} from Display.getRealMetrics called through reflection; if that call
	 * throws, the stack trace is printed and both entries stay 0, which makes item widths 0.
	 */
	public int[] getWH(Context context) {
        int[] wh = new int[2];
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Class<?> c;
        try {
            // Real screen size, including system decorations
            c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            wh[0] = width;
            wh[1] = height;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wh;
    }

	/**
	 * Receives the adapter position, the drawable id at that position and the tapped item's
	 * CheckBox.
	 */
	public interface OnItemClickListener {
        void onItemClick(int pos,int icon,CheckBox cb);
    }

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

}
