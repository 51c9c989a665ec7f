/*
 * Shows a one-field search box. Either the search button or the keyboard's search action opens
 * Ac_PostList_Search with the entered term and then closes the dialog; the cancel button only
 * closes it.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Ac_PostList_Search;
import ir.zendatia.papillon.papillonsmsbank.R;

public class D_SearchOffline extends Dialog {

    public Activity ac;

    public D_SearchOffline(Activity ac) {
        super(ac);
        this.ac = ac;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.d_search);


        DisplayMetrics metrics = ac.getResources().getDisplayMetrics();
        // Same sizing as the other dialogs: 90% of the screen width, dropping to 55% when the 90%
        // width exceeds the 90% height.
        int width = (int) (metrics.widthPixels * 0.9);
        int height = (int) (metrics.heightPixels * 0.9);


        if (width > height) {
            width = (int) (metrics.widthPixels * 0.55);
        }

        if (getWindow() != null) {
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        initViews();
    }


    private void initViews() {


        //UI init
        final EditText searchInput = findViewById(R.id.et_searchterm);
        TextView searchBtn = findViewById(R.id.tv_search);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is blank after trimming is ignored. The extra carries the untrimmed
                // text, so "  cat " is passed with its spaces.
                if (searchInput.getText().toString().trim().length() > 0) {
                    final Intent intent = new Intent(ac, Ac_PostList_Search.class);
                    intent.putExtra("searchTerm", searchInput.getText().toString());
                    ac.startActivity(intent);
                    D_SearchOffline.this.cancel();
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a search; other actions and blank input fall
                // through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && searchInput.getText().toString().trim().length() > 0) {
                    Intent intent = new Intent(ac, Ac_PostList_Search.class);
                    intent.putExtra("searchTerm", searchInput.getText().toString());
                    ac.startActivity(intent);
                    D_SearchOffline.this.cancel();
                }
                // Returning false leaves the action unconsumed, so the editor still runs its
                // default handling.
                return false;
            }
        });

        //Buttons
        TextView cancel = findViewById(R.id.tv_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D_SearchOffline.this.cancel();
            }
        });

    }


}
