/*
 * Collects one photo as proof for an order and uploads it. A button starts the camera or a content
 * picker for a result. onActivityResult turns the reply into JPEG or raw bytes and hands them to
 * upload, which posts a multipart form built from the dialog's arguments. Only a successful upload
 * closes the dialog and calls onConfirm on the IPicCertificate set beforehand. A failed upload
 * shows ApiSubscriber's toast and leaves the dialog open, so the courier can try again.
 */
package com.velvefen.courier.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.velvefen.courier.base.BaseDialogFragment;
import com.velvefen.courier.databinding.PicCertificateDialogBinding;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.observers.ApiSubscriber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The photo proof: takes or picks a photo, uploads it for "order_id" with "from" (1 leaving with
 * the goods, 0 delivering) and "business_type", then calls the listener.
 */
public class PicCertificateDialog extends BaseDialogFragment<PicCertificateDialogBinding> {

    /**
     * Request codes that tell onActivityResult which source replied.
     */
    private static final int TAKE = 1, PICK = 2;
    private IPicCertificate listener;

    public static PicCertificateDialog newInstance(Bundle args) {
        PicCertificateDialog dialog = new PicCertificateDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setIPicCertificate(IPicCertificate listener) {
        this.listener = listener;
    }

    @Override
    protected PicCertificateDialogBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return PicCertificateDialogBinding.inflate(inflater, container, false);
    }

    @Override
    protected void initVariables() {
        // getInt returns 0 for a missing from, so an absent argument shows the delivery prompt and
        // uploads from as 0.
        binding.tvTitle.setText(requireArguments().getInt("from") == 1 ? "请拍摄取货凭证" : "请拍摄送达凭证");
        // No output location is given, so the camera returns only a small Bitmap in the data
        // extra, which onActivityResult compresses.
        binding.btnTake.setOnClickListener(v -> startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE));
        binding.btnPick.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK));
        binding.btnCancel.setOnClickListener(v -> dismiss());
    }

    @Override
    protected void fetchData() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick does nothing and leaves the dialog open.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The camera thumbnail is compressed to JPEG at quality 90 into the in-memory buffer.
        if (requestCode == TAKE) {
            ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        } else {
            // A picked file is copied byte for byte, whatever its format, and is then labelled
            // proof.jpg with type image/jpeg.
            try (InputStream in = mActivity.getContentResolver().openInputStream(data.getData())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    photo.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Any bytes read so far are dropped and nothing is sent.
                toast("读取照片失败");
                return;
            }
        }
        upload(photo.toByteArray());
    }

    private void upload(byte[] photo) {
        Bundle args = requireArguments();
        // There are four form parts. String.valueOf turns a missing business_type into the text
        // null, and from goes as decimal text, for example 1 or 0.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("order_id", args.getString("order_id"))
                .addFormDataPart("from", String.valueOf(args.getInt("from")))
                .addFormDataPart("business_type", String.valueOf(args.getString("business_type")))
                .addFormDataPart("file", "proof.jpg", RequestBody.create(MediaType.parse("image/jpeg"), photo))
                .build();
        composite.add(RetrofitWrap.getInstance().getApi().uploadPicture(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<JSONObject>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    protected void onSuccess(JSONObject result) {
                        // dismiss runs before onConfirm, and onFinish removes the progress dialog
                        // afterwards through onComplete.
                        dismiss();
                        listener.onConfirm();
                    }

                    @Override
                    protected void onFinish() {
                        dismissProgressDialog();
                    }
                }));
    }

    public interface IPicCertificate {
        void onConfirm();
    }
}
