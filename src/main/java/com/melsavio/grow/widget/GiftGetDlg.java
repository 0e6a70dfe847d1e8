/*
 * Collects a phone number, an address and a chosen gift type, then submits them as the delivery
 * details for a gift. The caller sets the gift id, target id and GiftDeliveryBean through chained
 * setters before show. show sizes the window and requests the gift types, and that reply builds a
 * selectable grid that updates selectedGiftType. The confirm button validates the input and sends
 * everything through RequestUtil.setGiftOwnerInfo. On success it clears the locally stored gift
 * data, closes the dialog and opens the my-gifts screen.
 */
package com.melsavio.grow.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.ManagerInfoActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.base.CommonAdapterRV;
import com.melsavio.grow.base.ViewHolderRV;
import com.melsavio.grow.data.bean.GiftDeliveryBean;
import com.melsavio.grow.util.CZSDKConfig;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.LocalData;
import com.melsavio.grow.util.NetUtil;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.utils.ui.ToastUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class GiftGetDlg extends Dialog {

    /*1.依赖外部设置的内容控件*/
    TextView gift_detail;
    TextView content;
    TextView right;
    ImageView iv;

    /*2.依赖外部传入数据的通用控件*/
    private Context                      mContext;
    /**
     * Must be set with setGiftDelivery before confirm is tapped, since its title and dates are
     * read when the request is built.
     */
    private GiftDeliveryBean             targetGift;
    private List<GiftTypeBean>           giftTypeList;
    private CommonAdapterRV              listAdapter;

    /*3.控制流程的无关外观控件*/
    ImageView iv_close;
    private EditText et_phone;
    private EditText        et_info;
    private RecyclerView gift_list;
    TextView tv_info;
    /*4.程序运行需要的临时变量*/
    boolean isDismiss = true;
    boolean isFinish  = false;
    /**
     * Holds the gift_type of the chosen grid item; it stays 0 until a row is tapped, so no row is
     * highlighted at first unless some type uses 0.
     */
    private int     selectedGiftType = 0;
    private int     gift_id;
    private int     target_id;
    Runnable callable; //回调函数

    /*5.bean*/
    public class GiftOwnerBean{
        public int    gift_id;
        public int    target_id;
    }
    /**
     * One selectable entry from the gift-type request: gift_type is sent back on submit,
     * gift_type_name labels the grid item, and prompt fills tv_info while that type is selected.
     */
    public class GiftTypeBean{
        public int    gift_type;
        public String gift_type_name;
        public String prompt;
    }

    /*=========================================================================*/
    public GiftGetDlg(@NonNull Context context) {
        super(context);
        mContext = context;
        setContentView(R.layout.dlg_gift_get);

        tv_info = findViewById(R.id.tv_info);
        gift_detail = findViewById(R.id.gift_detail);
        content = findViewById(R.id.tv_content);
        right = findViewById(R.id.tv_right);
        iv = findViewById(R.id.iv_icon);
        iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GiftGetDlg.this.dismiss();
            }
        });
        et_phone = findViewById(R.id.et_phone);
        et_info  = findViewById(R.id.et_addr);
        gift_list= findViewById(R.id.gift_list);

        setCanceledOnTouchOutside(false);//是否点击外部消失
        setCancelable(false);//设置返回键无效

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty before the phone format is checked.
                if(TextUtils.isEmpty(et_phone.getText()) || TextUtils.isEmpty(et_info.getText())){
                    ToastUtils.showToast(v.getContext(),R.string.gift_get_dlg_empty);
                    return;
                }
                if(!isChinaPhoneLegal(et_phone.getText().toString())){
                    ToastUtils.showToast(v.getContext(),R.string.gift_get_dlg_phone_error);
                    et_phone.requestFocus();
                    et_phone.setFocusable(true);
                    return;
                }
                // Stays disabled until the request answers, so repeated taps cannot submit twice;
                // onFail turns it back on.
                right.setEnabled(false);
                HttpService.getInstance().startRequest(
                        RequestUtil.setGiftOwnerInfo(gift_id,
                                target_id,
                                targetGift.target_title,
                                targetGift.begin_date,
                                targetGift.end_date,
                                et_phone.getText().toString(),
                                et_info.getText().toString(),
                                selectedGiftType),

                        new HttpService.CZCallBack<GiftOwnerBean>() {
                            @Override
                            public void onSuccess(GiftOwnerBean giftOwnerBean) {
                                LocalData.realDeleteGiftInfo();
                                LocalData.deleteGiftDeliveryInfo(targetGift);
                                dismiss();
                                // The cast needs mContext to be an Activity whenever
                                // setIsFinsh(true) was used.
                                if(isFinish)((Activity)mContext).finish();
                                //提交成功后，直接跳转到我的礼物
                                ManagerInfoActivity.startManagerInfo(mContext,R.string.gift_my);
                            }
                            @Override
                            public void onFail(String msg) {
                                right.setEnabled(true);
                                ToastUtils.showToast(v.getContext(), v.getContext().getString(R.string.gift_get_dlg_error,msg));
                            }
                        });
                // Runs right after the request is started, not after its reply, so the listener
                // fires even when the submission later fails.
                if(callable != null){
                    callable.run();
                }
            }
        });

        //设置链接(需要下划线)
        String URL = SPUtils.getInstance().getString("key_gift_url");
        // The underlined detail link is only set up when a gift URL is stored; otherwise
        // gift_detail keeps its layout text and does nothing on tap.
        if(!TextUtils.isEmpty(URL)){
            gift_detail.setText(Html.fromHtml("<u>" + mContext.getString(R.string.gift_detail) + "</u>"));
            gift_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = CZSDKConfig.GIFT_DETAIL_URL + URL;
                    NetUtil.startBrowser(mContext,url);
                }
            });
        }
    }
    @Override
    public void show() {
        super.show();
        Window window = getWindow(); //得到对话框
        WindowManager.LayoutParams params = window.getAttributes(); //获取对话框当前的参数值
        window.setGravity(Gravity.CENTER);//此处可以设置dialog显示的位置

        //设置view宽度
        Display d = window.getWindowManager().getDefaultDisplay(); //获取屏幕
        Point p = new Point();
        d.getSize(p);
        // For example, a 1080 px wide screen gives a 972 px wide dialog.
        params.width  = (int) (p.x * 0.9);  // 宽度设置为屏幕宽度的90%
        window.setAttributes(params);       //设置生效
        getWindow().setBackgroundDrawable(null); //取消背景

        //初始化礼物类型
        HttpService.getInstance().startRequest(
                RequestUtil.getGiftType(), new HttpService.CZCallBack<List<GiftTypeBean>>() {
                    @Override
                    public void onSuccess(List<GiftTypeBean> infos) {
                        giftTypeList = infos;
                        initGiftList();
                    }

                    @Override
                    public void onFail(String msg) {

                    }
                });
    }
    public static GiftGetDlg creat(Context context){
        return new GiftGetDlg(context);
    }
    public GiftGetDlg setCanDismiss(boolean canDismiss){
        isDismiss = canDismiss;
        return this;
    }
    public GiftGetDlg setIsFinsh(boolean isFinsh){
        isFinish = isFinsh;
        return this;
    }

    public GiftGetDlg setListener(Runnable callable){
        this.callable = callable;
        return this;
    }
    public GiftGetDlg setGiftId(int giftId){
        this.gift_id = giftId;
        return this;
    }
    public GiftGetDlg setGiftDelivery(GiftDeliveryBean bean){
        this.targetGift = bean;
        return this;
    }

    public GiftGetDlg setTargetId(int targetId){
        this.target_id = targetId;
        return this;
    }

    /**
     * 中国大陆11位手机号码验证
     */
    public static boolean isChinaPhoneLegal(String str) throws PatternSyntaxException {
        boolean isOK = false;
        // Null and any length other than 11 fail before the pattern is compiled.
        if(str == null ||str.length() != 11)return isOK;
        // Accepts a three-digit prefix from the listed groups, for example 13x, 166 or 147,
        // followed by exactly eight digits.
        String regExp =  "^((13[0-9])|(15[^4])|(166)|(18[0,2,3,5-9])|(17[0-8])|(147))\\d{8}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(str);
        isOK = m.matches();
        return isOK;
    }
    private void  initGiftList(){
        // An empty reply leaves the grid without an adapter.
        if(giftTypeList.size() == 0)return;
        // At most three columns: 2 types give one row of 2, while 5 types give 3 columns over two
        // rows.
        int column = (giftTypeList.size() > 3) ? 3 : giftTypeList.size();
        gift_list.setLayoutManager(new GridLayoutManager(mContext, column,GridLayoutManager.VERTICAL,false));
        listAdapter= new  CommonAdapterRV<GiftTypeBean>(mContext,giftTypeList,R.layout.radio_item) {
            @Override
            public void convert(ViewHolderRV holder, GiftTypeBean bean) {
                TextView name = holder.getView(R.id.name);
                name.setText(bean.gift_type_name);
                // The TextView's view id carries the gift_type, so the highlight checks and the
                // click handler read the type back from name.getId().
                name.setId(bean.gift_type);
                View     bg   =  holder.getView(R.id.bg);
                ImageView icon =  holder.getView(R.id.icon);

                bg.setBackgroundResource((selectedGiftType == name.getId())? R.drawable.shape_radiobtn_green_bg : R.drawable.shape_radiobtn_gray_bg);
                icon.setBackground((selectedGiftType == name.getId())? mContext.getDrawable(R.drawable.radio_checked) :null);
                // The selected type's own row shows its prompt.
                if (selectedGiftType == bean.gift_type) {
                    // Because every row is rebound on a change, tv_info ends up showing the prompt
                    // of whichever row matches the current selection.
                    tv_info.setText(bean.prompt);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedGiftType = name.getId();
                        bg.setBackgroundResource((selectedGiftType == name.getId())? R.drawable.shape_radiobtn_green_bg : R.drawable.shape_radiobtn_gray_bg);
                        icon.setBackground((selectedGiftType == name.getId())? mContext.getDrawable(R.drawable.radio_checked) :null);
                        // Rebinds every row, which turns the previous selection gray and refreshes
                        // tv_info for the new one.
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        gift_list.setAdapter(listAdapter);
    }
}
