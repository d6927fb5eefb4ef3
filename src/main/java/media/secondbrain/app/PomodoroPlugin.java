/*
 * Bridges webview calls to the foreground countdown service. The control methods turn call
 * arguments into intents carrying an action and start the service with them. The estado method
 * instead reads the shared preferences that the service writes. load registers one listener with
 * the service, so each change the service reports reaches the webview as a "cambio" event carrying
 * the same JSON that estado returns. The notification permission is requested from the system only
 * on API 33+ and only when it is not already granted.
 */
package media.secondbrain.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Puente al Pomodoro. La cuenta regresiva en device vive en
 * {@code PomodoroService} (servicio en primer plano).
 *
 * El webview se re-hidrata con {@link #estado} y se entera de cada cambio
 * (pausa, reanudación, salto de fase) por el evento {@code cambio}.
 */
@CapacitorPlugin(
    name = "Pomodoro",
    permissions = {
        @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "avisos")
    }
)
public class PomodoroPlugin extends Plugin {

    @Override
    public void load() {
        // The service holds a single static listener, so a later registration replaces this one.
        // Exceptions are swallowed so that a failed notify never escapes into the service's
        // callback.
        PomodoroService.escuchar(() -> {
            try { notifyListeners("cambio", estadoJson()); } catch (Throwable ignorado) { }
        });
    }

    // ===================== control =====================

    /** Muestra (o actualiza) el bloque en el servicio con su {finMs}. */
    @PluginMethod
    public void mostrar(PluginCall call) {
        // Numeric values missing from the call become 0 through largo. The service then raises
        // focusMs and breakMs to at least one minute, and treats a finMs of 0 as paused.
        Intent i = new Intent(getContext(), PomodoroService.class)
            .setAction(PomodoroService.ACCION_MOSTRAR)
            .putExtra("fase", call.getString("fase", PomodoroService.FASE_FOCO))
            .putExtra("finMs", largo(call, "finMs"))
            .putExtra("restanteMs", largo(call, "restanteMs"))
            .putExtra("focusMs", largo(call, "focusMs"))
            .putExtra("breakMs", largo(call, "breakMs"))
            .putExtra("pausado", Boolean.TRUE.equals(call.getBoolean("pausado", false)))
            .putExtra("avisar", Boolean.TRUE.equals(call.getBoolean("avisar", false)));
        arrancar(i);
        call.resolve();
    }

    /** Calla el aviso sin dejar de contar (el botón "Listo" de la notificación). */
    @PluginMethod
    public void callar(PluginCall call) {
        arrancar(new Intent(getContext(), PomodoroService.class).setAction(PomodoroService.ACCION_CALLAR));
        call.resolve();
    }

    /** Corta el ciclo y apaga el servicio. */
    @PluginMethod
    public void detener(PluginCall call) {
        arrancar(new Intent(getContext(), PomodoroService.class).setAction(PomodoroService.ACCION_TERMINAR));
        call.resolve();
    }

    @PluginMethod
    public void estado(PluginCall call) {
        call.resolve(estadoJson());
    }

    @PluginMethod
    public void pedirPermiso(PluginCall call) {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so it is reported as
        // granted without asking.
        if (Build.VERSION.SDK_INT < 33
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            call.resolve(new JSObject().put("otorgado", true));
            return;
        }
        // The call is kept open and answered in resultadoPermiso once the user responds.
        requestPermissionForAlias("avisos", call, "resultadoPermiso");
    }

    @PermissionCallback
    private void resultadoPermiso(PluginCall call) {
        call.resolve(new JSObject().put("otorgado", getPermissionState("avisos") == PermissionState.GRANTED));
    }

    // ===================== internas =====================

    private long largo(PluginCall call, String k) {
        // optLong gives 0 when the key is absent or cannot be read as a number.
        return call.getData().optLong(k, 0L);
    }

    private void arrancar(Intent intent) {
        try {
            // On API 26+ startForegroundService obliges the service to call startForeground. Every
            // action path in the service does this, including the shutdown through apagarse.
            if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(intent);
            else getContext().startService(intent);
        } catch (Throwable t) {
            // A failure to start is only logged. The calling method still resolves its call.
            Log.w("Pomodoro", "no se pudo arrancar el servicio", t);
        }
    }

    /** Lo que el webview necesita para pintar y re-hidratar la UI. */
    private JSObject estadoJson() {
        SharedPreferences sp = getContext().getSharedPreferences(PomodoroService.PREFS, Context.MODE_PRIVATE);
        JSObject out = new JSObject();
        // The other fields are sent only while the service has stored activo=true. Otherwise the
        // webview receives just activo false.
        boolean activo = sp.getBoolean("activo", false);
        out.put("activo", activo);
        if (activo) {
            out.put("sonando", sp.getBoolean("sonando", false));
            long fin = sp.getLong("finMs", 0L);
            out.put("fase", sp.getString("fase", PomodoroService.FASE_FOCO));
            out.put("finMs", fin);
            out.put("restanteMs", sp.getLong("restanteMs", 0L));
            out.put("focusMs", sp.getLong("focusMs", 0L));
            out.put("breakMs", sp.getLong("breakMs", 0L));
            // pausado is derived rather than stored: the service writes finMs 0 while paused. For
            // example, finMs 0 with restanteMs 90000 reads as paused with 1:30 left.
            out.put("pausado", fin <= 0L);
        }
        return out;
    }
}
