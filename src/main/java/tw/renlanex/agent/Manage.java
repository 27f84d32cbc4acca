/*
 * Shows the management page; its back control only finishes the activity, returning to the
 * previous screen.
 */
package tw.renlanex.agent;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Manage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Removes the window's decor background so only the layout draws the page.
        this.getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.page_manage);


        TextView backbtn = findViewById(R.id.back);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });





    }


}
