/*
 * Declares the server's calls for Retrofit. Every call is a POST that returns an RxJava
 * Observable, and the declared type is what the reply's data part becomes. A reply whose code is
 * not 200 reaches the subscriber's onError as a NetErrorException instead. Actions with no result
 * declare List<EmptyData>, and loosely shaped replies stay as fastjson JSONObject or JSONArray.
 * Only uploadPicture takes a multipart body that the caller builds, instead of form fields.
 */
package com.velvefen.courier.network;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velvefen.courier.model.Agreement;
import com.velvefen.courier.model.CourierTopic;
import com.velvefen.courier.model.EmptyData;
import com.velvefen.courier.model.GoodsInfo;
import com.velvefen.courier.model.InsuranceReportRecord;
import com.velvefen.courier.model.LevelRecordResult;
import com.velvefen.courier.model.LoginBean;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.model.OrderResult;

import java.util.List;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.Body;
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

    /**
     * Success carries no data: the Observable emits an empty list, and every failure arrives as a
     * NetErrorException from the converter.
     */
    @FormUrlEncoded
    @POST("api/register")
    Observable<List<EmptyData>> register(@Field("tel") String tel, @Field("password") String password,
                                         @Field("tel_code") String tel_code, @Field("vid") String vid,
                                         @Field("image_code") String image_code, @Field("type") String type);

    /**
     * No fields, so not form-encoded, for the same reason as getImageVerify.
     */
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

    /**
     * The int fields are always sent; only merchant_id, a String, can be dropped from the form by
     * passing null.
     */
    @FormUrlEncoded
    @POST("api/getOrders")
    Observable<OrderResult> getOrders(@Field("type") int type, @Field("page") int page, @Field("size") int size,
                                      @Field("business_type") int business_type, @Field("merchant_id") String merchant_id);

    @FormUrlEncoded
    @POST("api/grabOrder")
    Observable<List<EmptyData>> grabOrder(@Field("order_id") String order_id, @Field("tag") String tag);

    @FormUrlEncoded
    @POST("api/acceptOrder")
    Observable<List<EmptyData>> acceptOrder(@Field("order_id") String order_id, @Field("tag") String tag);

    @FormUrlEncoded
    @POST("api/denyOrder")
    Observable<List<EmptyData>> denyOrder(@Field("order_id") String order_id);

    @FormUrlEncoded
    @POST("api/arriveOrder")
    Observable<List<EmptyData>> arriveOrder(@Field("order_id") String order_id, @Field("tag") String tag);

    @FormUrlEncoded
    @POST("api/leaveSendOrder")
    Observable<List<EmptyData>> leaveSendOrder(@Field("order_id") String order_id, @Field("tag") String tag);

    /** Delivers; directconfirm 1 confirms a delivery far from the customer, receive_code is the customer's code. */
    @FormUrlEncoded
    @POST("api/overOrder")
    Observable<List<EmptyData>> overOrder(@Field("order_id") String order_id, @Field("tag") String tag,
                                          @Field("directconfirm") int directconfirm, @Field("receive_code") String receive_code);

    @FormUrlEncoded
    @POST("api/sendReceiveCodeVoice")
    Observable<List<EmptyData>> sendReceiveCodeVoice(@Field("order_id") String order_id);

    @FormUrlEncoded
    @POST("api/acceptTransferOrder")
    Observable<List<EmptyData>> acceptTransferOrder(@Field("order_id") String order_id, @Field("tag") String tag);

    @FormUrlEncoded
    @POST("api/finishTransferOrder")
    Observable<List<EmptyData>> finishTransferOrder(@Field("order_id") String order_id);

    /** A photo proof: order_id, from, business_type and the file. */
    @POST("api/uploadPicture")
    Observable<JSONObject> uploadPicture(@Body MultipartBody body);

    /**
     * Unlike the actions around it, the data part here is one Order object, and any field it lacks
     * keeps Order's default.
     */
    @FormUrlEncoded
    @POST("api/getOrderInfo")
    Observable<Order> getOrderInfo(@Field("order_id") String order_id);

    @FormUrlEncoded
    @POST("api/transferAll")
    Observable<List<EmptyData>> transferAll(@Field("order_id") String order_id);

    /** The couriers an order may be transferred to: courier_id, name and tel each. */
    @FormUrlEncoded
    @POST("api/getTransferCouriers")
    Observable<JSONArray> getTransferCouriers(@Field("order_id") String order_id);

    @FormUrlEncoded
    @POST("api/transferCourier")
    Observable<List<EmptyData>> transferCourier(@Field("order_id") String order_id, @Field("courier_id") String courier_id);

    @FormUrlEncoded
    @POST("api/makeAbnormal")
    Observable<List<EmptyData>> makeAbnormal(@Field("order_id") String order_id, @Field("reason") String reason, @Field("note") String note);

    /** The courier's finished and refunded orders. */
    @FormUrlEncoded
    @POST("api/getHistoryOrders")
    Observable<OrderResult> getHistoryOrders(@Field("page") int page, @Field("size") int size);

    /**
     * No fields, so not form-encoded, for the same reason as getImageVerify.
     */
    @POST("api/getGoodsList")
    Observable<GoodsInfo> getGoodsList();

    /**
     * calcImgOrder and overImgOrder both send order_price, item_id and weight as text, so the same
     * three values go out again when the photo order is delivered.
     */
    @FormUrlEncoded
    @POST("api/calcImgOrder")
    Observable<JSONObject> calcImgOrder(@Field("order_id") String order_id, @Field("tag") String tag, @Field("order_price") String order_price,
                                        @Field("item_id") String item_id, @Field("weight") String weight);

    @FormUrlEncoded
    @POST("api/updateAbnormalReson")
    Observable<List<EmptyData>> updateAbnormalReson(@Field("order_id") String order_id, @Field("reason") String reason);

    /**
     * All nine fields are Strings, so any that is null is left out of the form instead of being
     * sent empty.
     */
    @FormUrlEncoded
    @POST("api/overImgOrder")
    Observable<List<EmptyData>> overImgOrder(@Field("order_id") String order_id, @Field("address") String address, @Field("tag") String tag,
                                             @Field("name") String name, @Field("tel") String tel, @Field("order_price") String order_price,
                                             @Field("item_id") String item_id, @Field("weight") String weight, @Field("receive_code") String receive_code);
}
