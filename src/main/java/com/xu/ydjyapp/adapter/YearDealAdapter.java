/*
 * Shows trade records, given as JSON objects, in a RecyclerView list. The date granularity passed
 * at construction ("year", "month" or "day") decides each row's caption and whether the declare
 * figures and proportion appear. setItems must be called before the list first asks for its count.
 * For each row, bindItem fills the texts, picks the buy or sell price from the user's type code,
 * and decides where a tap leads: type 15 or 12 rows in category "02" open BilateralTradeActivity,
 * type 9 rows open SellDealDetailActivity, and all other rows get no tap action. Rows alternate
 * between two background colours.
 */
package com.xu.ydjyapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.BilateralTradeActivity;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.SellDealDetailActivity;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.util.CommonUtils;

import java.util.List;

public class YearDealAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView dayTitle;
        public TextView dealQuantityText;
        public TextView declareQuantityText;
        public TextView dealPriceText;
        public TextView declarePriceText;
        public TextView dealProportionText;    // 成交比例
        public LinearLayout declareLayout;
        public ImageView arrowIcon;
        public ViewGroup contentLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            dayTitle = (TextView) itemView.findViewById(R.id.tv_daytit);
            dealQuantityText = (TextView) itemView.findViewById(R.id.tv_cjdl);
            dealPriceText = (TextView) itemView.findViewById(R.id.tv_cjdj);
            declareLayout = itemView.findViewById(R.id.ll_sb);
            declareQuantityText = (TextView) itemView.findViewById(R.id.tv_sbdl);
            declarePriceText = (TextView) itemView.findViewById(R.id.tv_sbdj);
            dealProportionText = (TextView) itemView.findViewById(R.id.tv_cjbl);
            arrowIcon = itemView.findViewById(R.id.iv_right);
            contentLayout = itemView.findViewById(R.id.ll_content);
        }
    }

    private List<JSONObject> items;
    private String dateType;
    private Context context;
    private String marketType;

    public YearDealAdapter(Context context, String dateType) {
        this.context = context;
        this.dateType = dateType;
        // The type code is read once here and then used for tap routing. The price choice in
        // bindItem reads CurrentUser again on each bind instead.
        marketType = CurrentUser.getInstance().getTypeCode();
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    public ViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.daydeal_list_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);

        // Taps that open screens are attached later, on each bind, to contentLayout and not to
        // this root view.
        v.setOnClickListener(this);

        return vh;
    }

    @Override
    public int getItemCount() {
        // Assumes setItems has already been given a non-null list.
        return items.size();
    }

    public void bindItem(ViewHolder holder, int position) {
        JSONObject item = items.get(position);
        String caption = "";

        String code = item.getString("subvarietyID");
        // The caption takes the year from ID characters 1 to 4 and the month from characters 5 to
        // 6. For example, an ID "D202403..." with name N gives "2024年03月N交易信息" in month mode. The
        // ID must be at least 5 characters long for year mode and 7 for month mode, or substring
        // throws. Any other dateType leaves the caption empty.
        if (dateType.equals("year"))
            caption = String.format("%s年%s交易信息", code.substring(1, 5), item.getString("subvarietyName"));
        else if (dateType.equals("month"))
            caption = String.format("%s年%s月%s交易信息", code.substring(1, 5), code.substring(5, 7), item.getString("subvarietyName"));
        else if (dateType.equals("day"))
            caption = item.getString("subvarietyName");
        holder.dayTitle.setText(caption);

        holder.dealQuantityText.setText("成交电量：" + item.getString("dealQuantity"));
        // Type code "15" shows buyPrice and any other code shows sellPrice. Both are printed with
        // four decimals, so 0.35 shows as "0.3500".
        if (CurrentUser.getInstance().getTypeCode().equals("15"))
            holder.dealPriceText.setText("成交电价：" + String.format("%.4f", CommonUtils.parseFloatSafe(item.getString("buyPrice"))));
        else
            holder.dealPriceText.setText("成交电价：" + String.format("%.4f", CommonUtils.parseFloatSafe(item.getString("sellPrice"))));
        if (dateType.equals("year")) {      // 年交易信息无需显示申报数据和成交比例
            holder.declareLayout.setVisibility(View.GONE);
            holder.dealProportionText.setVisibility(View.GONE);
        } else {
            // Declare price uses the same four-decimal format. The proportion text gets a literal
            // "%" added after CommonUtils.formatFloat.
            holder.declareQuantityText.setText("申报电量：" + item.getString("quantity"));
            holder.declarePriceText.setText("申报电价：" + String.format("%.4f", CommonUtils.parseFloatSafe(item.getString("price"))));
            holder.dealProportionText.setText("成交比例：" + CommonUtils.formatFloat(item.getString("proportion")) + "%");
        }


        // A 13-character ID carries its category in the last two characters
        String varId = item.getString("subvarietyID");
        // For a 13-character ID ending in "02", substring(11) returns "02". An ID of any other
        // length is compared whole, so it matches only if the entire ID is "02".
        if (varId.length() == 13)
            varId = varId.substring(11);
        // The order of checks matters here. A type 15 or 12 row outside category "02" falls
        // through to the last branch and gets no tap action, while type 9 rows open details
        // whatever their category.
        if ((marketType.equals("15") || marketType.equals("12")) && varId.equals("02")) {
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // jump to the bilateral deals chart
                    String code = item.getString("subvarietyID");
                    // This rebuilds the same caption shown in the row title and passes it to the
                    // next screen as its display name.
                    String categoryName = "";
                    if (dateType.equals("year"))
                        categoryName = String.format("%s年%s交易信息", code.substring(1, 5), item.getString("subvarietyName"));
                    else if (dateType.equals("month"))
                        categoryName = String.format("%s年%s月%s交易信息", code.substring(1, 5), code.substring(5, 7), item.getString("subvarietyName"));
                    else if (dateType.equals("day"))
                        categoryName = item.getString("subvarietyName");

                    // Passes the granularity, the raw ID and the caption, so the chart screen can
                    // query the same period and category.
                    BilateralTradeActivity.start(context, dateType, item.getString("subvarietyID"), categoryName);
                }
            });
        } else if (marketType.equals("9")) {
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // jump to the sell deal detail
                    String code = item.getString("subvarietyID");
                    String categoryName = "";
                    if (dateType.equals("year"))
                        categoryName = String.format("%s年%s交易信息", code.substring(1, 5), item.getString("subvarietyName"));
                    else if (dateType.equals("month"))
                        categoryName = String.format("%s年%s月%s交易信息", code.substring(1, 5), code.substring(5, 7), item.getString("subvarietyName"));
                    else if (dateType.equals("day"))
                        categoryName = item.getString("subvarietyName");

                    // Unlike the bilateral screen, the sell detail screen also receives the bare
                    // subvariety name.
                    SellDealDetailActivity.start(context, dateType, item.getString("subvarietyID"), categoryName, item.getString("subvarietyName"));
                }
            });

        } else {
            // Holders are recycled, so the arrow and listener must be cleared here. Otherwise a
            // row reused from a tappable record would keep the old record's tap action.
            holder.arrowIcon.setVisibility(View.GONE);
            holder.contentLayout.setOnClickListener(null);
        }

        // Odd positions get list_item_bg_color and even positions get white. Both branches set a
        // colour so a recycled row never keeps the wrong stripe.
        if (position % 2 == 1)
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.list_item_bg_color));
        else
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));

        // The row's adapter position is stored in its tag at bind time.
        holder.itemView.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder)holder, position);
    }

    @Override
    public void onClick(View v) {
    }
}
