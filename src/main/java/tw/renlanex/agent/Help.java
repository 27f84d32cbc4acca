package tw.renlanex.agent;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A page in Manage's form: its own layout, and a back label that closes it.
 */
public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.page_help);

        TextView backbtn = findViewById(R.id.back);
        backbtn.setOnClickListener(view -> finish());
    }
}
