/*
 * Shows the package detail screen with its title set and the right-hand icon hidden; loadData does
 * nothing, so the screen fetches no data on its own.
 */
package com.xu.ydjyapp;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.util.HttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The detail screen. Nothing calls loadDeal.
 */
public class BagShowActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bag_show;
    }

    @Override
    protected void onTitleText(String titleText) {
    }

    @Override
    protected void initViews() {
        setTitleText("包明细信息");
        rightImage.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void loadData() {
    }

    public void loadDeal() {
          Map<String,String> param = new HashMap<>();
          param.put("markets","");
          param.put("markete","");
          param.put("usercompanyid", "");
          param.put("companyid", "");
          param.put("packageid", "");
          // On a successful reply the body text goes into the inherited responseBody and is parsed
          // with fastjson; the body is closed whether or not the request succeeded.
          HttpHelper.getWithParams(context, "/commission/find/deal?", param, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    responseBody = response.body().string();
                    JSON.parseObject(responseBody);
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
            }
          });
    }

    private void handleDeal(JSONObject res){

    }
}
