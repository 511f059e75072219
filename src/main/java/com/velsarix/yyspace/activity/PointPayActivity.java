/*
 * Submits a proof image for an order that arrives as a Serializable "key" extra. The user takes a
 * photo or picks one from the gallery. The picture is cropped, scaled by 0.6, shown, and saved as
 * point_pic.jpg in the icon directory, which sets imgState. The save button then posts that file
 * together with a JSON "params" field holding the order id, sn and point, using an xUtils POST;
 * loadState blocks a second submit until a callback arrives. A reply with status "1" closes the
 * screen, and any other reply shows the server message.
 */
package com.velsarix.yyspace.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseActivity;
import com.velsarix.yyspace.domain.OrderInfo;
import com.velsarix.yyspace.utils.BitmapUtils;
import com.velsarix.yyspace.utils.FileUtils;
import com.velsarix.yyspace.utils.LogUtils;
import com.velsarix.yyspace.utils.UIUtils;
import com.velsarix.yyspace.view.DialogPayWindow;
import com.velsarix.yyspace.view.LoadingDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PointPayActivity extends BaseActivity {

    /**
     * Kept as a field so the camera and gallery click listeners can dismiss the chooser they
     * belong to.
     */
    private Dialog dialog;
    private boolean loadState;//true:上传中，false:未上传
    private LoadingDialog loading;
    /**
     * Set to false in initView and to true only after saveBitmap writes the file, so the upload
     * cannot start before an image exists.
     */
    private boolean imgState;//true:有图,false:无图
    @ViewInject(R.id.iv_task_pay_img)
    private ImageView mIvPic;
    @ViewInject(R.id.iv_task_pay_hint)
    private ImageView mIvHint;
    /**
     * The order's shopCount, shopName, point and sn fill the labels, and its id, sn and point go
     * into the upload.
     */
    private OrderInfo order;//接收bean；
    @ViewInject(R.id.fragment_back)
    private ImageView mIvBack;
    @Override
    public void initView() {
        setContentView(R.layout.fragment_task_pay);
        ViewUtils.inject(this);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry the order under "key"; the code reads it with no null
        // check.
        order = (OrderInfo) extras.getSerializable("key");
        imgState = false;
        loadState =false;//未上传
        mIvHint.setOnClickListener(this);
        findViewById(R.id.btn_task_pay_save).setOnClickListener(this);
        mIvPic.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
        // Tapping this hint opens DialogPayWindow, passing the same drawable id as an int extra.
        mIvHint.setImageDrawable(UIUtils.getResource().getDrawable(R.drawable.ic_pay_hint_yun));
        LogUtils.i("name: "+order.shopName+", count: "+order.shopCount);
        ((TextView)findViewById(R.id.tv_task_pay_accunt)).setText(order.shopCount);
        ((TextView)findViewById(R.id.tv_task_pay_name)).setText(order.shopName);
        ((TextView)findViewById(R.id.tv_task_pay_point)).setText(order.point);
        ((TextView)findViewById(R.id.tv_task_pay_sn)).setText(order.sn);//订单号
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_back:
                finish();
                break;
            case R.id.iv_task_pay_img:
                alertPictures();
                break;
            case R.id.iv_task_pay_hint:
                Intent intent = new Intent(this,DialogPayWindow.class);
                intent.putExtra("img", R.drawable.ic_pay_hint_yun);
                startActivity(intent);
                break;
            case R.id.btn_task_pay_save://上传服务器
                loadImageServer();
                break;
        }
    }

    /**
     * 上传服务器，正在上传时不重复提交
     */
    private void loadImageServer(){
        // Uploading requires an image saved earlier in this screen.
        if(!imgState){
            Toast.makeText(PointPayActivity.this, "您还没有上传图片", Toast.LENGTH_SHORT).show();
        }else {
            if(!loadState) {//未上传
                // The flag is set before the request goes out, so a quick second tap sends
                // nothing; both callbacks clear it again.
                loadState = true;
                loading = new LoadingDialog(this);
                loading.show();
                //上传服务器
                RequestParams params = new RequestParams();
                // This file name must match the one saveBitmap writes.
                params.addBodyParameter("order_img",new File(FileUtils.getIconDir(),"point_pic.jpg"));
                try {
                    // The JSON keys are order_id, order_sn and order_num, and order_num carries
                    // order.point; the whole object goes out as one form field named "params".
                    List<NameValuePair> pair = new ArrayList<>();
                    JSONObject json = new JSONObject();
                    json.put("order_id",order.id);
                    json.put("order_sn",order.sn);
                    json.put("order_num",order.point);
                    LogUtils.i("request:"+json.toString());
                    pair.add(new BasicNameValuePair("params",json.toString()));
                    params.addBodyParameter(pair);
                }catch (Exception e){

                }
                uploadMethod(params, "http://backend.example/index.php/App/Index/numSub");
            }
        }
    }

    /**
     * Sends params as a POST to uploadHost; the outcome arrives in onSuccess or onFailure, and
     * both dismiss the loading dialog and clear loadState.
     */
    private void uploadMethod(RequestParams params, String uploadHost){
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, uploadHost, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The dialog is dismissed and loadState cleared before parsing, so the user can
                // submit again even if the reply cannot be parsed.
                loading.dismiss();
                String result = responseInfo.result;
                LogUtils.i("result   "+result);
                loadState = false;
                try {
                    JSONObject jsonSrc = new JSONObject(result);
                    String status = jsonSrc.getString("status");
                    if("1".equals(status)){
                        Toast.makeText(PointPayActivity.this,"提交成功",Toast.LENGTH_SHORT).show();
                        finish();
                    }else{
                        // On a non-"1" status the message is read from numSub.msg; if that object
                        // is missing, the JSONException is only printed and no toast appears.
                        String msg = jsonSrc.getJSONObject("numSub").getString("msg");
                        Toast.makeText(PointPayActivity.this,msg,Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                loading.dismiss();
                loadState = false;
                // msg comes from the HTTP layer and is shown to the user as is.
                Toast.makeText(PointPayActivity.this,msg,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the chooser from a layout. The camera option uses request code 1 and the gallery
     * option uses 2, and onActivityResult matches on these codes.
     */
    private void alertPictures() {
        View view = View.inflate(UIUtils.getContext(), R.layout.dialog_pictures_item, null);
        TextView paizhao = (TextView) view.findViewById(R.id.dialog_pictures);
        TextView xiangce = (TextView) view.findViewById(R.id.dialog_album);
        xiangce.setText("从相册选择");
        paizhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到调用系统相机
                LogUtils.s("照相");
                // Without EXTRA_OUTPUT, the camera returns only a small thumbnail in the "data"
                // extra, which case 1 below reads.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, 1);
                dialog.dismiss();
            }
        });
        xiangce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LogUtils.s("相册");
                dialog.dismiss();
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 2);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 如果返回数据
        LogUtils.s("requestCode" + requestCode + "resultCode" + resultCode);
        Bitmap bitmap = null;
        // Cancelled results are ignored, and an unknown request code leaves bitmap null, so
        // nothing is shown or saved.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    //获取相机返回的数据，并转换为图片格式
                    bitmap = (Bitmap) data.getExtras().get("data");
                    break;
                case 2:
                    // The gallery returns a content Uri, which is resolved to a file path through
                    // the DATA column and then decoded; decodeFile returns null for an unreadable
                    // file, and the check below then skips the image.
                    Uri originalUri = data.getData(); // 获得图片的uri
                    ContentResolver resolver = UIUtils.getContext().getContentResolver();
                    String[] proj = { MediaStore.Images.Media.DATA }; // 查询信息
                    Cursor cursor = resolver.query(originalUri, proj, null, null, null);
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String path = cursor.getString(column_index);
                    cursor.close();
                    // 将图片转换为位图
                    bitmap = BitmapFactory.decodeFile(path);
                    break;
            }
            if (bitmap != null) {
                // The same cropped and scaled bitmap is both previewed and saved, so the preview
                // matches what will be uploaded.
                bitmap = BitmapUtils.imageCrop(bitmap);
                bitmap = BitmapUtils.resizeBmp(bitmap, 0.6f);
                mIvPic.setImageBitmap(bitmap);
                saveBitmap(bitmap);
            }
        }
    }
    /**
     * Replaces the previous point_pic.jpg with a JPEG at quality 80. imgState becomes true only if
     * the write and close finish without an exception.
     */
    public void saveBitmap(Bitmap bitmap) {
        LogUtils.e("保存头像");
        File f = new File(FileUtils.getIconDir(), "point_pic.jpg");
        // Any old picture is deleted first, so the new image is written to a fresh file.
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            LogUtils.e("已经保存");
            imgState = true;
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed here too, so a failed write does not leave the file handle
            // open.
            try {
                if (out != null) out.close();
            } catch (Exception ex) {
            }
        }
    }



}
