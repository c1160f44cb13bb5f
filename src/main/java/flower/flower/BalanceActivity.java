/*
 * Shows the balance screen, a static layout whose back arrow and hardware back key both close the
 * activity through FlowerApp.finishActivity.
 */
package flower.flower;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.FlowerApp;

public class BalanceActivity extends Activity{
    private ImageView back; //返回
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_balance);
        initView();
    }

    void initView(){

        back = (ImageView) findViewById(R.id.iv_back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    void back(){
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent evt)
    {
        // Reacts only to the back key's down event, and the superclass still receives the key
        // afterwards.
        if ( ( evt.getAction() == KeyEvent.ACTION_DOWN ) &&  ( keyCode == KeyEvent.KEYCODE_BACK ) )
        {
            back();
        }
        return super.onKeyDown( keyCode, evt );
    }
}
