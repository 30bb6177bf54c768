/*
 * Shows the payment QR code for one order in a dialog and passes confirm-button taps to a listener
 * the caller registers. Callers create it with newInstance and a Bundle holding "order_id".
 * initVariables styles the window and reads that id, and fetchData then asks the API for the image
 * URL. Because order_id is lateinit, it must be read before getPayCodeImg runs. The request runs
 * on the io scheduler, its results arrive on the main thread, and the subscription is added to
 * composite.
 */
package com.velvefen.courier.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import com.alibaba.fastjson.JSONObject
import com.velvefen.courier.R
import com.velvefen.courier.base.BaseDialogFragment
import com.velvefen.courier.databinding.PayOfflineDialogBinding
import com.velvefen.courier.image.ImageLoader
import com.velvefen.courier.network.RetrofitWrap
import com.velvefen.courier.network.observers.ApiSubscriber
import com.velvefen.courier.utils.getPx
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PayOfflineDialog : BaseDialogFragment<PayOfflineDialogBinding>() {

    private lateinit var order_id: String
    private var listener: IPayOffline? = null

    companion object {
        /**
         * The Bundle must hold a non-null "order_id" string, or the !! read in initVariables
         * throws.
         */
        fun newInstance(args: Bundle) = PayOfflineDialog().apply {
            arguments = args
        }
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): PayOfflineDialogBinding =
        PayOfflineDialogBinding.inflate(inflater, container, false)

    override fun initVariables() {
        dialog?.window?.let { window ->
            window.setBackgroundDrawableResource(R.color.transparent)
            // With the width set to MATCH_PARENT below, this side padding keeps the content away
            // from the screen edges.
            window.decorView?.setPadding(30.getPx(), 0, 30.getPx(), 0)
            window.attributes = window.attributes?.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }
        order_id = arguments?.getString("order_id")!!
        binding.btnConfirm.setOnClickListener {
            // Nothing happens on a tap if setIPayOffline was never called.
            listener?.onConfirm()
        }
    }

    override fun fetchData() {
        getPayCodeImg()
    }

    private fun getPayCodeImg() {
        RetrofitWrap.getInstance().api
            .getPayCodeImg(order_id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ApiSubscriber<JSONObject>() {
                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                    // The loading drawable stays in the QR view until the URL arrives and the
                    // image loads.
                    binding.ivQrcode.setImageResource(R.drawable.ic_loading)
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                }

                override fun onSuccess(t: JSONObject) {
                    // Reads the response's "url" field, and ic_loading also serves as the
                    // placeholder while the image loads.
                    ImageLoader.loadImageFromHttp(mActivity, t.getString("url"), R.drawable.ic_loading, binding.ivQrcode)
                }
            })
            .apply { composite.add(this) }
    }

    fun setIPayOffline(listener: IPayOffline) {
        // The listener is stored in a field only, not in arguments.
        this.listener = listener
    }

    interface IPayOffline {
        fun onConfirm()
    }
}
