/*
 * Looks up which teams a phone number belongs to and shows one text row per team. fetchData sends
 * the tel extra through the Api and, on success, builds each row in code from the reply's JSON
 * objects. Failures get ApiSubscriber's default toast.
 */
package com.velvefen.courier.ui.checkMultiTeam;

import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.CheckMultiTeamActivityBinding;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.observers.ApiSubscriber;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Lists, for the "tel" extra, each team the phone belongs to with its login name there. */
public class CheckMultiTeamActivity extends BaseActivity<CheckMultiTeamActivityBinding> {

    @Override
    protected CheckMultiTeamActivityBinding getViewBinding() {
        return CheckMultiTeamActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.tvTitle.setText("找回登录名");
        binding.rlHead.btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        composite.add(RetrofitWrap.getInstance().getApi()
                .checkMultiTeam(getIntent().getStringExtra("tel"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<JSONArray>() {
                    @Override
                    protected void onSuccess(JSONArray teams) {
                        // Rows are appended to llTeams without clearing it first, and an empty
                        // array leaves the list blank with no message.
                        for (int i = 0; i < teams.size(); i++) {
                            JSONObject team = teams.getJSONObject(i);
                            TextView row = new TextView(CheckMultiTeamActivity.this);
                            // Padding is in pixels, not dp, so the row height varies with screen
                            // density.
                            row.setPadding(0, 24, 0, 24);
                            // A key absent from a team object comes back as null from getString
                            // and shows as the text null.
                            row.setText(team.getString("team_name") + "：" + team.getString("login_name"));
                            binding.llTeams.addView(row);
                        }
                    }
                }));
    }
}
