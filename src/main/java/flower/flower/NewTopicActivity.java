/*
 * Collects a new topic and publishes it in one or two network steps. Each picked gallery image is
 * copied locally through ImageOss.save_picked, its path is kept in paths and a thumbnail is added.
 * On publish, if any images were picked, all paths are uploaded first and the returned URL list
 * goes to post; otherwise post runs at once with null. The publish button is disabled when publish
 * starts and re-enabled when the upload fails or the topic request returns, so a second tap cannot
 * send a duplicate while one is pending. A successful post closes the screen through
 * FlowerApp.finishActivity.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import http.FlowerRestClient;

import httpapi.TopicApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;
import util.ImageOss;

/**
 * Posts a topic to group gid: title, content, pictures (uploaded first, sent as a JSON array of
 * URLs) and the anonymous flag. City groups also send the user's city.
 */
public class NewTopicActivity extends Activity {
    /**
     * Request code for the gallery pick; onActivityResult ignores results with any other code.
     */
    static final int REQUEST_PICK = 1;

    /**
     * Read from the launching intent's "gid" extra, so the starter must supply extras; if the key
     * is absent, getInt yields 0.
     */
    int gid;
    EditText title;
    EditText content;
    CheckBox anon;
    LinearLayout pics;
    View publish;
    /**
     * Local file paths of the picked images, in pick order, all uploaded together on publish; no
     * code here removes an entry once it is added.
     */
    ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_topic);
        gid = getIntent().getExtras().getInt("gid");

        title = (EditText) findViewById(R.id.et_title);
        content = (EditText) findViewById(R.id.et_content);
        anon = (CheckBox) findViewById(R.id.cb_anon);
        pics = (LinearLayout) findViewById(R.id.ll_pics);
        publish = findViewById(R.id.bt_publish);

        findViewById(R.id.iv_add_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
            }
        });
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ClickFilter.filter() returns true, the tap is dropped before publish runs.
                if(ClickFilter.filter()) return;
                publish();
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
        // Returns early on a cancelled pick, another request code or a result without a content
        // URI, so save_picked only receives a real URI.
        if(requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            // If save_picked throws, paths and the thumbnail row are left unchanged and only the
            // toast below appears.
            String path = ImageOss.save_picked(this, data.getData());
            paths.add(path);

            // Converts 72 dp to pixels for the screen density; at a density of 3.0 this gives 216
            // px for both width and height.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
            SimpleDraweeView pic = new SimpleDraweeView(this);
            // Inserting at childCount - 1 keeps the layout's last child at the end; with three
            // children, the new thumbnail goes to index 2.
            pics.addView(pic, pics.getChildCount() - 1, new LinearLayout.LayoutParams(size, size));
            pic.setImageURI(Uri.fromFile(new File(path)));
        } catch (IOException e) {
            Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    void publish() {
        // The text is trimmed before the check, so a title of only spaces counts as empty; the
        // button is not disabled on this path.
        if(title.getText().toString().trim().isEmpty() || content.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "请填写标题和内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Every outcome below re-enables the button: upload failure, an empty reply, a server
        // refusal, a network error and success.
        publish.setEnabled(false);
        if(paths.isEmpty()) {
            post(null);
            return;
        }
        // Uploads all picked paths in one call; on success Gson serializes the URL list as a JSON
        // array, such as ["u1","u2"], which becomes post's pic argument.
        ImageOss.putImage(paths, ImageOss.OSS_IM_IMAGE, new ImageOss.Put_CallBack() {
            @Override
            public void onSuccess(ArrayList<String> urls) {
                post(new Gson().toJson(urls));
            }

            @Override
            public void onFail() {
                publish.setEnabled(true);
                Toast.makeText(NewTopicActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    void post(String pic) {
        // 同城花材调度 and 同城花友 topics belong to the poster's city.
        String city = null;
        if(gid == CityDispatchActivity.NEED_GID || gid == CityGroupActivity.GID || gid == CityDispatchActivity.SUPPLY_GID)
            city = FlowerApp.getInstance().getPeople().get_city();

        // A TopicApi proxy is created for each post from the Retrofit instance shared through
        // FlowerRestClient.
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        // The anonymous flag is sent as 1 when ticked and 0 otherwise; title and content are sent
        // untrimmed, although the emptiness check used trimmed text.
        api.new_topic(FlowerApp.getInstance().getPeople().get_token(), gid, anon.isChecked() ? 1 : 0,
                title.getText().toString(), content.getText().toString(), pic, city).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                // Re-enabling comes first, so even a null body leaves the button usable.
                publish.setEnabled(true);
                Base info = response.body();
                // Retrofit gives a null body for a non-2xx reply, so such replies end here with
                // the generic error toast.
                if(info == null) {
                    Toast.makeText(NewTopicActivity.this, "数据错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(info.isOk()) {
                    Toast.makeText(NewTopicActivity.this, "发表成功", Toast.LENGTH_SHORT).show();
                    back();
                } else {
                    // A refusal shows the server's own description and keeps the form filled for
                    // another try.
                    Toast.makeText(NewTopicActivity.this, info.getDesc(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {
                publish.setEnabled(true);
                Toast.makeText(NewTopicActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Success, the back icon and the back key all close the screen through this one call.
     */
    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through back() as well, and the default handling still runs
        // afterwards.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();
        return super.onKeyDown(keyCode, event);
    }
}
