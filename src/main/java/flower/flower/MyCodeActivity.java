/*
 * Shows a QR code for the logged-in user's referral link and opens ReferralRegUserActivity when
 * ll_reg_users is tapped. onCreate draws the code once with make_code, which turns a ZXing bit
 * matrix into a bitmap.
 */
package flower.flower;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.FlowerApp;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/*
* 我的推荐码: 二维码 + 我推荐的用户
* */
public class MyCodeActivity extends Activity {
    // RegisterActivity's scan reads the referral code (the uid) back from param.
    static final String CODE_URL = "http://www.flowershop.example/register?param=";
    /**
     * Width and height of the QR bitmap in pixels; the pixel array holds SIZE*SIZE = 230400 ints.
     */
    static final int SIZE = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_code);
        ImageView back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        findViewById(R.id.ll_reg_users).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowerApp.startActivity(MyCodeActivity.this, ReferralRegUserActivity.class, null);
            }
        });
        // The code is the logged-in user's uid; without a login there is none to show.
        if (FlowerApp.getInstance().auto_login()) {
            // When auto_login() returns true, the page finishes here and iv_code is never set.
            back();
            return;
        }
        ImageView code = (ImageView) findViewById(R.id.iv_code);
        code.setImageBitmap(make_code(CODE_URL + FlowerApp.getInstance().getPeople().get_uid()));
    }

    /**
     * Each matrix cell becomes one black or white pixel in row-major order, at index y*SIZE+x; for
     * example, x=3, y=2 lands at 963. An encoding failure returns null, which setImageBitmap
     * treats as no image.
     */
    static Bitmap make_code(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++)
                for (int x = 0; x < SIZE; x++)
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
}
