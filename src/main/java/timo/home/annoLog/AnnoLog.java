/*
 * Shows an annotation screen whose Log button broadcasts the typed text, with action and extra
 * both named "logAnnotation", and starts AnnoService in the foreground with the START_SERVICE
 * action. A non-exported receiver for the STOP_SERVICE action finishes the activity when the
 * service stops itself from its notification. That receiver is registered in onCreate and released
 * in onDestroy.
 */
package timo.home.annoLog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import timo.home.annoLog.anno.AnnoService;

public class AnnoLog extends Activity {

    private EditText annotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anno_log);
        annotation = findViewById(R.id.annotation);
        findViewById(R.id.log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("logAnnotation");
                // The text is read when the button is clicked, not when the screen is created, so
                // an empty field sends an empty string.
                intent.putExtra("logAnnotation", annotation.getText().toString());
                sendBroadcast(intent);
            }
        });

        // The service sends this broadcast when the notification's Exit stops it.
        ContextCompat.registerReceiver(this, stopReceiver,
                new IntentFilter("timo.home.annoLog.STOP_SERVICE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent serviceIntent = new Intent(this, AnnoService.class);
        serviceIntent.setAction("timo.home.annoLog.START_SERVICE");
        // Runs on every onCreate, so reopening the screen starts the service again with the same
        // action.
        startForegroundService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        this.unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
