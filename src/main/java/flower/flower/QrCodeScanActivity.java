/*
 * Scans a QR code from the live camera preview and returns its text to the caller. Camera
 * permission is requested in onCreate; the camera is opened in onResume and released in onPause.
 * Preview can start only once the camera is open and the surface exists, and these can happen in
 * either order. For that reason both open_camera and surfaceCreated try start_preview, with
 * surface_ready tracking the surface side. Each preview frame is decoded until one yields a QR
 * code, whose text is returned in the "qrcode" extra with result code RESULT_QRCODE before the
 * screen closes.
 */
package flower.flower;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.FlowerApp;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import permission.PermissionsChecker;

/*
* 扫描推荐码: 从相机预览帧读出二维码, 以 188889 + qrcode 返回
* */
public class QrCodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The caller must check for this result code; the scan result is never sent with RESULT_OK.
     */
    static final int RESULT_QRCODE = 188889;
    static final int PERMISSION_REQUEST_CAMERA_CODE = 101;

    Camera camera;
    SurfaceHolder holder;
    boolean surface_ready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qrcode_scan);
        ImageView back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        holder = ((SurfaceView) findViewById(R.id.sv_preview)).getHolder();
        holder.addCallback(this);
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        // judgePermissions returning true here means the permission is still missing, which is why
        // the request is made only in that case.
        if (PermissionsChecker.judgePermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CAMERA_CODE);
        }
    }

    /** Once granted, onResume opens the camera. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty results array or a denial closes the scanner, because nothing here works
        // without the camera.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            back();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Follows the same reading as onCreate: the camera opens only once judgePermissions
        // returns false, meaning permission is granted.
        if (!PermissionsChecker.judgePermissions(this, Manifest.permission.CAMERA)) {
            open_camera();
        }
    }

    @Override
    protected void onPause() {
        // Clearing the preview callback before release keeps onPreviewFrame from running against a
        // released camera; setting camera to null lets the next onResume open it again.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    void open_camera() {
        // Prevents a second Camera.open while this activity already holds the camera.
        if (camera != null) return;
        camera = Camera.open();
        // Rotates only the on-screen preview for portrait; the byte frames given to onPreviewFrame
        // keep the sensor's orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        // If the surface is not ready yet, surfaceCreated starts the preview later.
        if (surface_ready) start_preview();
    }

    void start_preview() {
        if (camera == null) return;
        try {
            // If the display cannot be attached, the method returns without starting a preview and
            // shows no message.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            return;
        }
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surface_ready = true;
        start_preview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // After this, open_camera no longer starts a preview until a new surface is created.
        surface_ready = false;
    }

    /** Each frame is NV21; its Y plane alone is enough for ZXing to look for a QR code. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The source covers the whole frame with no crop and no mirroring; a 1280x720 preview
        // gives a 1280x720 luminance source starting at 0,0.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            // A ReaderException covers a frame with no code as well as checksum and format errors;
            // the method then returns and waits for the next frame.
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        }
        // Callbacks stop at once so further frames are not decoded, and a second result is not
        // set, before the activity finishes.
        camera.setPreviewCallback(null);
        Intent intent = new Intent();
        intent.putExtra("qrcode", result.getText());
        setResult(RESULT_QRCODE, intent);
        back();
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
