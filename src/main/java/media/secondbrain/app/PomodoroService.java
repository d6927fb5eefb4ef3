/*
 * Runs the Pomodoro countdown as a foreground service, driven by intent actions from the plugin
 * and from notification buttons. Each action updates the in-memory phase, the end time (or the
 * remaining time while paused) and the durations. It then persists them with guardar, reposts the
 * countdown notification and reschedules the phase cut on a main-looper Handler. When a cut fires,
 * the service flips the phase, starts a new end time, rings and vibrates, and tells the static
 * listener. The alarm stops on CALLAR, PAUSAR, REANUDAR, TERMINAR, a MOSTRAR without avisar, or
 * after five minutes. The preferences let a fresh process recover its state, and they are what the
 * plugin reads for the webview.
 */
package media.secondbrain.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.Locale;

/**
 * Pomodoro en primer plano: la cuenta regresiva vive en device, no en JS.
 *
 * Al final de cada bloque el servicio salta a la otra fase (nuevo {finMs}),
 * hace sonar/vibrar el aviso y programa el siguiente corte.
 *
 * Estado persistido (para que el webview se re-hidrate vía
 * {@link PomodoroPlugin#estado}):
 *   sonando, activo, fase, finMs o restanteMs (pausa), focusMs/breakMs.
 */
public class PomodoroService extends Service {

    /**
     * The plugin reads this same preferences file and the same keys.
     */
    public static final String PREFS = "sb_pomodoro";

    private static final String CANAL_CUENTA = "sb_pomodoro";        // silencioso — la cuenta regresiva
    private static final String CANAL_AVISO = "sb_pomodoro_aviso";   // ALTO — fin de bloque
    /**
     * The countdown ID is also the foreground ID. The alert uses its own ID, so cancelling it in
     * pararAlarma leaves the countdown in place.
     */
    private static final int ID_CUENTA = 42;
    private static final int ID_AVISO = 43;

    public static final String FASE_FOCO = "foco";
    public static final String FASE_DESCANSO = "descanso";

    /** Empezar / mostrar un bloque ({fase, finMs, restanteMs, focusMs, breakMs, pausado, avisar}). */
    public static final String ACCION_MOSTRAR = "media.secondbrain.app.POMODORO_MOSTRAR";
    public static final String ACCION_PAUSAR = "media.secondbrain.app.POMODORO_PAUSAR";
    public static final String ACCION_REANUDAR = "media.secondbrain.app.POMODORO_REANUDAR";
    /** Calla el aviso sin dejar de contar. */
    public static final String ACCION_CALLAR = "media.secondbrain.app.POMODORO_CALLAR";
    /** Corta el ciclo. */
    public static final String ACCION_TERMINAR = "media.secondbrain.app.POMODORO_TERMINAR";

    // Patrón de vibración del aviso (en bucle).
    private static final long[] PATRON = new long[] { 0, 500, 300, 500, 1000 };
    // El aviso no puede vibrar y sonar para siempre.
    private static final long TOPE_ALARMA_MS = 5L * 60 * 1000;

    /** Avisa al webview de cada cambio de estado. */
    public interface Oyente { void alCambiar(); }

    /**
     * The listener is static, so it outlives any one service instance until replaced. It is
     * volatile so that a listener set from another thread is seen here.
     */
    private static volatile Oyente oyente = null;

    public static void escuchar(Oyente o) { oyente = o; }

    /**
     * The phase cut and the alarm cap both run on the main looper, which is the same thread as
     * onStartCommand. The fields are therefore touched from one thread.
     */
    private final Handler reloj = new Handler(Looper.getMainLooper());
    private Runnable pendiente = null;   // corte de fase (postDelayed)
    private Runnable topeAlarma = null;  // corte del aviso
    private MediaPlayer sonido = null;
    private boolean sonando = false;

    private String fase = FASE_FOCO;
    /**
     * While running, finMs is an absolute wall-clock end and the service ignores restanteMs. While
     * paused, finMs is 0 and restanteMs holds the time left.
     */
    private long finMs = 0;     // 0 = en pausa
    private long restanteMs = 0;
    /**
     * These 25- and 5-minute defaults apply until MOSTRAR or recuperar supplies values.
     */
    private long focusMs = 25 * 60 * 1000;
    private long breakMs = 5 * 60 * 1000;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every command. Re-creating an existing channel does not reset the user's
        // settings for it.
        crearCanales();
        String accion = intent != null ? intent.getAction() : null;

        if (ACCION_CALLAR.equals(accion)) {
            pararAlarma();
            // CALLAR can arrive in a fresh process with no state in memory. The state is restored
            // from prefs and the next phase switch scheduled again; if nothing is active the
            // service shuts down instead of showing an empty countdown.
            if (finMs <= 0 && restanteMs <= 0 && !recuperar()) { apagarse(); return START_NOT_STICKY; }
            guardar(true);
            // The countdown is reposted now that sonando is false, so it loses its Listo action.
            startForeground(ID_CUENTA, construirCuenta());
            programarCorte();
            return START_NOT_STICKY;
        }
        if (ACCION_TERMINAR.equals(accion)) {
            pararAlarma();
            // Writes activo and sonando as false but leaves the other keys. As a result, estado
            // returns only activo false and recuperar refuses to restore.
            guardar(false);
            avisarAlWebview();
            cancelarPendiente();
            apagarse();
            return START_NOT_STICKY;
        }

        if (ACCION_MOSTRAR.equals(accion)) {
            // avisar true means the webview is reporting a real block end, so a ringing alarm is
            // kept. Any other MOSTRAR is a repaint and silences it.
            boolean alarmaDeVerdad = intent.getBooleanExtra("avisar", false);
            if (!alarmaDeVerdad) pararAlarma();  // repintado → callar lo viejo
            fase = FASE_DESCANSO.equals(intent.getStringExtra("fase")) ? FASE_DESCANSO : FASE_FOCO;
            finMs = intent.getLongExtra("finMs", 0);
            restanteMs = intent.getLongExtra("restanteMs", 0);
            // A missing extra keeps the current value, but the plugin always sends these
            // durations. So an unset 0 becomes 60000 here.
            focusMs = Math.max(60_000L, intent.getLongExtra("focusMs", focusMs));
            breakMs = Math.max(60_000L, intent.getLongExtra("breakMs", breakMs));
            // pausado overrides any finMs sent, leaving the block paused with restanteMs left.
            if (intent.getBooleanExtra("pausado", false)) finMs = 0;
        } else if (ACCION_PAUSAR.equals(accion)) {
            pararAlarma();
            if (finMs > 0) {
                // For example, finMs 30000 ms ahead of now gives restanteMs 30000. An end already
                // in the past clamps to 0.
                restanteMs = Math.max(0, finMs - System.currentTimeMillis());
                finMs = 0;
            }
        } else if (ACCION_REANUDAR.equals(accion)) {
            pararAlarma();
            // Resumes only when paused; otherwise REANUDAR just silences the alarm. For example,
            // restanteMs 90000 gives finMs = now + 90000.
            if (finMs == 0) {
                finMs = System.currentTimeMillis() + restanteMs;
                restanteMs = 0;
            }
        } else if (accion == null && !recuperar()) {
            // Re-entrega nula; sin nada persistido, no queda nada que sostener.
            apagarse();
            return START_NOT_STICKY;
        }

        // The alarm starts only if nothing is ringing, so a repeated MOSTRAR with avisar restarts
        // neither the sound nor the five-minute cap.
        if (ACCION_MOSTRAR.equals(accion) && intent.getBooleanExtra("avisar", false) && !sonando) {
            arrancarAlarma();
        }
        // Saved before the webview is told, as the next comment requires.
        guardar(true);
        // Pause and resume tell the webview after saving, so its estado call reads the new state.
        if (ACCION_PAUSAR.equals(accion) || ACCION_REANUDAR.equals(accion)) avisarAlWebview();
        // This also satisfies the obligation left by startForegroundService. On later commands it
        // just replaces the notification.
        startForeground(ID_CUENTA, construirCuenta());
        programarCorte();
        // The state outlives the process in the preferences. recuperar reads it back on CALLAR and
        // on a command with no action.
        return START_NOT_STICKY;
    }

    /**
     * Sale del primer plano y se mata. Antes llama a startForeground, que un
     * servicio arrancado con startForegroundService debe llamar igual.
     */
    private void apagarse() {
        // A failure here is swallowed so that stopping still proceeds.
        try { startForeground(ID_CUENTA, construirCuenta()); } catch (Throwable ignorado) { }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The pending cut and the alarm cap hold this instance on the shared Handler. Removing
        // them keeps them from firing after destruction, and pararAlarma removes the cap.
        cancelarPendiente();
        pararAlarma();
        super.onDestroy();
    }

    // ===================== corte de fase =====================

    private long largoDe(String f) { return FASE_FOCO.equals(f) ? focusMs : breakMs; }

    private void cancelarPendiente() {
        if (pendiente != null) { reloj.removeCallbacks(pendiente); pendiente = null; }
    }

    /** Programa el próximo corte de fase para cuando llegue {finMs}; nada si está en pausa. */
    private void programarCorte() {
        // Cancelling first keeps at most one pending cut, so repeated commands never schedule
        // duplicate phase switches.
        cancelarPendiente();
        if (finMs <= 0) return;
        // An end already past gives a delay of 0, so a block that ran out while nothing was
        // scheduled switches at once.
        long delay = Math.max(0, finMs - System.currentTimeMillis());
        pendiente = new Runnable() {
            @Override public void run() {
                // Vació el bloque → saltar a la otra fase y seguir contando.
                fase = FASE_FOCO.equals(fase) ? FASE_DESCANSO : FASE_FOCO;
                // The new end counts from now, not from the old finMs, so a late cut does not
                // shorten the next block. For example, a finished break gives finMs = now +
                // focusMs.
                finMs = System.currentTimeMillis() + largoDe(fase);
                // arrancarAlarma runs before avisarDeFase so that sonando is already set. The
                // alert then carries Listo and stays ongoing. In silent ringer mode sonando stays
                // false and the alert auto-cancels.
                arrancarAlarma();
                avisarDeFase();
                guardar(true);
                NotificationManager nm = getSystemService(NotificationManager.class);
                // The service is already in the foreground, so notify with the same ID is enough
                // to replace the countdown.
                if (nm != null) nm.notify(ID_CUENTA, construirCuenta());
                avisarAlWebview();
                programarCorte(); // el corte de la fase nueva
            }
        };
        reloj.postDelayed(pendiente, delay);
    }

    // ===================== notificaciones =====================

    private PendingIntent abrirApp() {
        Intent open = new Intent(this, MainActivity.class);
        // These flags bring an existing activity to the front instead of stacking a new one.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent alServicio(String accion, int requestCode) {
        Intent i = new Intent(this, PomodoroService.class).setAction(accion);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31+. Each button passes
        // its own request code.
        return PendingIntent.getService(this, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private String comoTiempo(long ms) {
        // For example, 90500 ms is 90 s, which gives "1:30". Minutes never roll into hours, so
        // 3700000 gives "61:40".
        long s = Math.max(0, ms / 1000);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Notificación de la cuenta regresiva: SILENCIOSA, con cronómetro NATIVO en
     * cuenta regresiva cuando corre.
     */
    private Notification construirCuenta() {
        boolean esFoco = FASE_FOCO.equals(fase);
        boolean corriendo = finMs > 0;

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL_CUENTA)
            .setContentTitle(esFoco ? "Foco" : "Descanso")
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(getResources().getColor(R.color.notification_default_color, getTheme()))
            .setContentIntent(abrirApp())
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW);

        if (corriendo) {
            // The native chronometer counts down to finMs by itself, so the notification is not
            // reposted every second.
            b.setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setWhen(finMs)
                .setShowWhen(true)
                .setContentText(esFoco ? "Bloque de foco en curso" : "Tomate el descanso")
                .addAction(0, "Pausar", alServicio(ACCION_PAUSAR, 1));
        } else {
            b.setUsesChronometer(false)
                .setShowWhen(false)
                .setContentText("En pausa · " + comoTiempo(restanteMs))
                .addAction(0, "Reanudar", alServicio(ACCION_REANUDAR, 2));
        }
        if (sonando) {
            b.addAction(0, "Listo", alServicio(ACCION_CALLAR, 4));
        }
        b.addAction(0, "Terminar", alServicio(ACCION_TERMINAR, 3));
        return b.build();
    }

    private void avisarDeFase() {
        boolean esFoco = FASE_FOCO.equals(fase);
        // Rounded to whole minutes; for example, 1530000 ms is 25.5, which gives 26.
        long min = Math.round(largoDe(fase) / 60000.0);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL_AVISO)
            .setContentTitle(esFoco ? "Pomodoro — ¡A concentrarse!" : "Pomodoro — Descanso")
            .setContentText(esFoco
                ? "Empieza un bloque de foco de " + min + " min."
                : "Tomate " + min + " min de descanso.")
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(getResources().getColor(R.color.notification_default_color, getTheme()))
            .setContentIntent(abrirApp())
            .setAutoCancel(!sonando)   // sonando → no se barre a mitad del aviso
            .setOngoing(sonando)
            .setSilent(true)           // la alarma suena a mano (tono + vibración)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (sonando) {
            b.addAction(0, "Listo", alServicio(ACCION_CALLAR, 4));
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        // pararAlarma cancels this ID when the alarm stops.
        if (nm != null) nm.notify(ID_AVISO, b.build());
    }

    // ===================== alarma (sonido + vibración) =====================

    private void arrancarAlarma() {
        // Stopping first guarantees there is only one player and one cap at a time.
        pararAlarma();
        AudioManager am = getSystemService(AudioManager.class);
        int modo = am != null ? am.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
        // In silent mode nothing happens and sonando stays false. In vibrate mode the phone
        // vibrates without sound.
        if (modo == AudioManager.RINGER_MODE_SILENT) return; // silencioso manda

        sonando = true;
        // Persisted at once, so estado sees sonando even before the next guardar.
        anotarSonando(true);
        vibrarEnBucle();
        if (modo == AudioManager.RINGER_MODE_NORMAL) {
            sonarEnBucle();
        }
        // Tope del aviso: igual hay que sacarlo.
        topeAlarma = new Runnable() {
            @Override public void run() {
                topeAlarma = null;
                pararAlarma();
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.notify(ID_CUENTA, construirCuenta());
                avisarAlWebview();
            }
        };
        // When the cap fires after five minutes, the alarm stops and the countdown is reposted
        // without Listo. The block itself keeps counting.
        reloj.postDelayed(topeAlarma, TOPE_ALARMA_MS);
    }

    private Vibrator vibrador() {
        // From API 31 the default vibrator is obtained through VibratorManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = getSystemService(VibratorManager.class);
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        return getSystemService(Vibrator.class);
    }

    private void vibrarEnBucle() {
        try {
            Vibrator v = vibrador();
            if (v == null || !v.hasVibrator()) return;
            // A repeat index of 0 loops the whole pattern until cancel.
            v.vibrate(
                VibrationEffect.createWaveform(PATRON, 0),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        } catch (Throwable ignorado) { }
    }

    private void sonarEnBucle() {
        MediaPlayer mp = null;
        try {
            // Tono de alarma; si no hay, el de notificación.
            Uri tono = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (tono == null) tono = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (tono == null) return;
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            mp.setDataSource(this, tono);
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            // sonido is assigned only after start succeeds. On failure the player is released and
            // sonido stays null.
            sonido = mp;
        } catch (Throwable ignorado) {
            // Si falla el tono, el servicio no cae; queda vibrando.
            if (mp != null) mp.release();
        }
    }

    private void pararAlarma() {
        // The cap is removed even when nothing is ringing.
        if (topeAlarma != null) { reloj.removeCallbacks(topeAlarma); topeAlarma = null; }
        // With neither the flag nor a player there is nothing more to stop, so the alert
        // notification is left as it is.
        if (!sonando && sonido == null) return;
        sonando = false;
        anotarSonando(false);
        try {
            Vibrator v = vibrador();
            if (v != null) v.cancel();
        } catch (Throwable ignorado) { }
        if (sonido != null) {
            try { sonido.stop(); } catch (Throwable ignorado) { }
            try { sonido.release(); } catch (Throwable ignorado) { }
            sonido = null;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(ID_AVISO);
    }

    // ===================== canales + estado + puente =====================

    private void crearCanales() {
        // Notification channels exist only on API 26+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel cuenta = new NotificationChannel(CANAL_CUENTA, "Pomodoro",
            NotificationManager.IMPORTANCE_LOW);
        cuenta.setDescription("La cuenta regresiva mientras el Pomodoro corre");
        cuenta.setShowBadge(false);
        // The countdown channel is soundless. The alert channel keeps its sound, but its
        // notifications are set silent, so the tone comes from the MediaPlayer.
        cuenta.setSound(null, null);
        nm.createNotificationChannel(cuenta);

        NotificationChannel aviso = new NotificationChannel(CANAL_AVISO, "Fin de bloque",
            NotificationManager.IMPORTANCE_HIGH);
        aviso.setDescription("Cuando termina el foco o el descanso");
        aviso.enableVibration(true);
        nm.createNotificationChannel(aviso);
    }

    private void anotarSonando(boolean v) {
        // apply writes in the background, but readers in the same process see the new value at
        // once.
        try { getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("sonando", v).apply(); }
        catch (Throwable ignorado) { }
    }

    private void guardar(boolean activo) {
        SharedPreferences.Editor ed = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        ed.putBoolean("activo", activo);
        // sonando is always written as false once the service is inactive.
        ed.putBoolean("sonando", activo && sonando);
        if (activo) {
            ed.putString("fase", fase);
            ed.putLong("finMs", finMs);
            ed.putLong("restanteMs", restanteMs);
            ed.putLong("focusMs", focusMs);
            ed.putLong("breakMs", breakMs);
        }
        ed.apply();
    }

    private boolean recuperar() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Returns false when nothing has been started or after TERMINAR.
        if (!sp.getBoolean("activo", false)) return false;
        fase = FASE_DESCANSO.equals(sp.getString("fase", FASE_FOCO)) ? FASE_DESCANSO : FASE_FOCO;
        finMs = sp.getLong("finMs", 0);
        restanteMs = sp.getLong("restanteMs", 0);
        focusMs = sp.getLong("focusMs", focusMs);
        breakMs = sp.getLong("breakMs", breakMs);
        return true;
    }

    private void avisarAlWebview() {
        // The listener is copied locally so that a concurrent escuchar cannot swap it between the
        // check and the call.
        Oyente o = oyente;
        if (o != null) { try { o.alCambiar(); } catch (Throwable ignorado) { } }
    }
}
