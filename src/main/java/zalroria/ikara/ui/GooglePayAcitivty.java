/*
 * Coin-package screen: the toolbar and the back button close the activity, and any of the five
 * coin tiles opens PayCoinAcitivty.
 */
package zalroria.ikara.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import zalroria.ikara.R;

public class GooglePayAcitivty extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain all seven ids below, because each lookup is cast and used
        // without a null check.
        setContentView(R.layout.activity_google_pay_acitivty);

        ((RelativeLayout)findViewById(R.id.toolbar)).setOnClickListener(this);
        ((Button)findViewById(R.id.go_back)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.coin_290)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.coin_500)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.coin_1200)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.coin_3600)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.coin_12000)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Tapping the toolbar and the back button both fall through to finish.
            case R.id.toolbar:
            case R.id.go_back:
                finish();
                break;
            case R.id.coin_290:
            case R.id.coin_500:
            case R.id.coin_1200:
            case R.id.coin_3600:
            case R.id.coin_12000:
                // Every tile opens the same screen, and the intent carries no extras, so nothing
                // about which tile was chosen reaches PayCoinAcitivty.
                Intent intent = new Intent(this, PayCoinAcitivty.class);
                startActivity(intent);
                break;
        }
    }
}
