/*
 * Collects a text and optional pictures as the evaluation of one order. Each picked picture is
 * saved to a local path and shown as a thumbnail. On submit, the pictures are uploaded first and
 * their URLs are sent as a JSON array with the text. A successful reply sets result
 * RESULT_EVALUATE_CODE with the orderid and closes the screen.
 */
package flower.flower;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import http.FlowerRestClient;

import httpapi.OrderApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;
import util.ImageOss;

/**
 * Evaluates order orderid: a text and pictures (uploaded first, sent as a JSON array of URLs).
 * Success returns RESULT_EVALUATE_CODE (100) with the orderid.
 */
public class EvaluateActivity extends Activity {
    /**
     * Request code for the gallery pick, checked in onActivityResult.
     */
    static final int REQUEST_PICK = 1;

    int orderid;
    EditText content;
    LinearLayout pics;
    /**
     * Local paths of the picked pictures, in pick order; the upload sends them in this order.
     */
    ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_evaluate);
        // The intent must carry extras with "orderid", or getExtras() returns null and this line
        // throws.
        orderid = getIntent().getExtras().getInt("orderid");

        content = (EditText) findViewById(R.id.et_content);
        pics = (LinearLayout) findViewById(R.id.ll_pics);

        findViewById(R.id.iv_add_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
            }
        });
        findViewById(R.id.bt_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickFilter.filter()) return;
                submit();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other requests and results without a Uri are ignored.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            String path = ImageOss.save_picked(this, data.getData());
            paths.add(path);

            // Thumbnails are 72 dp square, converted to pixels.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
            SimpleDraweeView pic = new SimpleDraweeView(this);
            // Inserting at childCount-1 keeps the row's last child at the end, with new thumbnails
            // placed before it.
            pics.addView(pic, pics.getChildCount() - 1, new LinearLayout.LayoutParams(size, size));
            pic.setImageURI(Uri.fromFile(new File(path)));
        } catch (IOException e) {
            Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    void submit() {
        // Text that is only whitespace counts as empty and blocks submitting.
        if (content.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "请输入评价内容", Toast.LENGTH_SHORT).show();
            return;
        }
        if (paths.isEmpty()) {
            // With no pictures, the pic parameter is sent as null.
            evaluate(null);
            return;
        }
        ImageOss.putImage(paths, ImageOss.OSS_IM_IMAGE, new ImageOss.Put_CallBack() {
            @Override
            public void onSuccess(ArrayList<String> urls) {
                // The uploaded URLs become a JSON array string such as ["u1","u2"].
                evaluate(new Gson().toJson(urls));
            }

            @Override
            public void onFail() {
                // If the upload fails, no evaluation is sent and the user can submit again.
                Toast.makeText(EvaluateActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    void evaluate(String pic) {
        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .evaluate(FlowerApp.getInstance().getPeople().get_token(), orderid, content.getText().toString(), pic)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        Base base = response.body();
                        // A reply with no body is reported as a data error and the screen stays
                        // open.
                        if (base == null) {
                            Toast.makeText(EvaluateActivity.this, "数据错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (base.isOk()) {
                            Intent intent = new Intent();
                            intent.putExtra("orderid", orderid);
                            setResult(OrderDetailActivity.RESULT_EVALUATE_CODE, intent);
                            back();
                        } else {
                            // A non-OK reply shows the server's description and keeps the screen
                            // open.
                            Toast.makeText(EvaluateActivity.this, base.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Base> call, Throwable t) {
                        Toast.makeText(EvaluateActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();
        return super.onKeyDown(keyCode, event);
    }
}
