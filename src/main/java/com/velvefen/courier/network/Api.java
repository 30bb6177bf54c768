package com.velvefen.courier.network;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velvefen.courier.model.Agreement;
import com.velvefen.courier.model.CourierTopic;
import com.velvefen.courier.model.EmptyData;
import com.velvefen.courier.model.InsuranceReportRecord;
import com.velvefen.courier.model.LevelRecordResult;
import com.velvefen.courier.model.LoginBean;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** The server's endpoints; every reply is the envelope that FastJsonConverterFactory unwraps. */
public interface Api {

    @FormUrlEncoded
    @POST("api/getAgreements")
    Observable<List<Agreement>> getAgreements(@Field("type") int type);

    @POST("api/getImageVerify")
    Observable<JSONObject> getImageVerify();

    @FormUrlEncoded
    @POST("api/checkMultiTeam")
    Observable<JSONArray> checkMultiTeam(@Field("tel") String tel);

    @FormUrlEncoded
    @POST("api/login")
    Observable<LoginBean> login(@Field("tel") String tel, @Field("password") String password,
                                @Field("login_name") String login_name, @Field("vid") String vid,
                                @Field("image_code") String image_code, @Field("type") String type);

    @FormUrlEncoded
    @POST("api/sendMessage")
    Observable<JSONObject> sendMessage(@Field("tel") String tel, @Field("vid") String vid,
                                       @Field("image_code") String image_code, @Field("app_type") String app_type,
                                       @Field("need_verify") String need_verify, @Field("msg_type") String msg_type);

    @FormUrlEncoded
    @POST("api/register")
    Observable<List<EmptyData>> register(@Field("tel") String tel, @Field("password") String password,
                                         @Field("tel_code") String tel_code, @Field("vid") String vid,
                                         @Field("image_code") String image_code, @Field("type") String type);

    @POST("api/getCourierTopic")
    Observable<CourierTopic> getCourierTopic();

    @FormUrlEncoded
    @POST("api/getPayCodeImg")
    Observable<JSONObject> getPayCodeImg(@Field("order_id") String order_id);

    @FormUrlEncoded
    @POST("api/getCycleStatData")
    Observable<LevelRecordResult> getCycleStatData(@Field("page") int page);

    @FormUrlEncoded
    @POST("api/getDeclareList")
    Observable<List<InsuranceReportRecord>> getDeclareList(@Field("page") int page);
}
