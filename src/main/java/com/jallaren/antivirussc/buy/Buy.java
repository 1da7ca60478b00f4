/*
 * Shows the user's UID through text_userid and a one-entry list that an ArrayAdapter builds from
 * the game card string. Tapping the entry opens BuyGameCard to pay.
 */
package com.jallaren.antivirussc.buy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc15.R;

/**
 * The purchase screen: the user's id and the ways to pay. The game card is the one this
 * version can complete.
 */
public class Buy extends Activity implements AdapterView.OnItemClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buy);
        ((TextView) findViewById(R.id.buy_user)).setText(getString(R.string.text_userid, CommonMethod.getUID(this)));
        ListView list = (ListView) findViewById(R.id.buy_listview);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.buy_item, R.id.buy_item_name,
                new String[] {getString(R.string.text_buy_gamecard)}));
        list.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is ignored, so any row opens BuyGameCard; the list has just one row.
        startActivity(new Intent(this, BuyGameCard.class));
    }
}
