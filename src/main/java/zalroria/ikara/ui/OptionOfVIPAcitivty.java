/*
 * Screen with two payment buttons that both open GooglePayAcitivty and two back controls that
 * close it; a single click handler dispatches on the view id.
 */
package zalroria.ikara.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import zalroria.ikara.R;

public class OptionOfVIPAcitivty extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_of_vip);

        Button btnPayCredit= (Button)findViewById(R.id.btn_pay_credit);
        Button btnPayGoogle= (Button)findViewById(R.id.btn_pay_google);
        btnPayCredit.setOnClickListener(this);
        btnPayGoogle.setOnClickListener(this);


        RelativeLayout rlBtnBack = (RelativeLayout) findViewById(R.id.back_btn_rl);
        rlBtnBack.setOnClickListener(this);

        Button btnBack = (Button) findViewById(R.id.back_btn);
        btnBack.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Both payment ids fall through to one intent, so which button was pressed is not
            // passed on.
            case R.id.btn_pay_google:
            case R.id.btn_pay_credit:
                Intent i=new Intent(this,GooglePayAcitivty.class);
                startActivity(i);
                 break;

            // The back row and back button both finish; ids not listed here do nothing.
            case R.id.back_btn_rl:
            case  R.id.back_btn:
                finish();
                break;
        }
    }
}
