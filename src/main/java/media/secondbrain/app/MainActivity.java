package media.secondbrain.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** La app: el webview con el plugin Pomodoro registrado. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which loads them.
        registerPlugin(PomodoroPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
