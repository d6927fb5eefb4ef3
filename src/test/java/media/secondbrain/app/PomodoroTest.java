/*
 * Runs MainActivity under Robolectric and drives the Pomodoro plugin the way the webview and the
 * notifications do. Plugin calls go through the bridge's callPlugin, and every "cambio" event
 * lands in cambios. Notification buttons are pressed by sending their PendingIntents. After each
 * call or press, entregar hands every service start the app queued to one PomodoroService
 * controller, which is kept across a test; setting servicio to null makes the next intent build a
 * new service, which models a fresh process. Scheduled phase switches run when idleFor advances
 * the main looper, while end times are checked against the wall clock within MARGEN.
 */
package media.secondbrain.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.VibratorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each job of the app from its start: the webview's calls through MainActivity's bridge, the notification's buttons. */
@RunWith(RobolectricTestRunner.class)
public class PomodoroTest {

    /**
     * Allowed gap, in milliseconds either way, between an expected end or remaining time and the
     * value the app reported, since both are computed from the wall clock at slightly different
     * moments.
     */
    private static final long MARGEN = 5_000;   // System.currentTimeMillis is the real clock here

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Every payload sent with the "cambio" event, in order; tests read the last one or compare
     * counts before and after.
     */
    private final List<JSONObject> cambios = new ArrayList<>();
    /**
     * One shadow per MediaPlayer the app creates, added by the create listener; an empty list
     * means no tone was ever started.
     */
    private final List<ShadowMediaPlayer> tonos = new ArrayList<>();
    private MainActivity actividad;
    /**
     * Null until the first service intent is delivered; tests that model a new process set it back
     * to null.
     */
    private ServiceController<PomodoroService> servicio;
    /**
     * Incremented for each delivered start, so every startCommand gets a new id as on a device.
     */
    private int startId = 0;

    @Before
    public void abrirApp() throws Exception {
        // Gives the shadow player a one-hour length and no preparation delay for the default alarm
        // sound, so playing that source can reach STARTED.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tonos.add(shadow));
        // setup() runs the activity's create, start and resume, so the plugin is registered and
        // loaded before any test runs.
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        actividad.addListener("Pomodoro", "cambio", cambios::add);
    }

    // ===================== helpers =====================

    private PluginCall llamar(String metodo, JSObject datos) {
        // The bridge runs the method before returning; entregar then runs any service start the
        // method queued, so the service's state is current when the caller asserts.
        PluginCall call = actividad.callPlugin("Pomodoro", metodo, datos);
        entregar();
        return call;
    }

    private PluginCall mostrar(String fase, long finMs, long focusMs, long breakMs) {
        return llamar("mostrar", new JSObject().put("fase", fase).put("finMs", finMs)
            .put("focusMs", focusMs).put("breakMs", breakMs));
    }

    /** Hands each intent started for the service to it, as Android delivers them. */
    private void entregar() {
        Intent i;
        // Drains the queue of started-service intents, so several starts queued by one action are
        // all handled in order.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // The first intent creates the service; later intents reuse the same instance, so its
            // in-memory state carries across calls.
            if (servicio == null) servicio = Robolectric.buildService(PomodoroService.class, i).create();
            servicio.withIntent(i).startCommand(0, ++startId);
        }
    }

    /** Taps a notification button: sends its PendingIntent. */
    private void pulsar(Notification n, String boton) throws Exception {
        for (Notification.Action a : n.actions) {
            // Buttons are matched by their visible title; sending the intent only queues the
            // start, so entregar must run right after.
            if (boton.contentEquals(a.title)) { a.actionIntent.send(); entregar(); return; }
        }
        // Fails the test when the notification has no button with that title.
        throw new AssertionError("sin botón " + boton);
    }

    /**
     * The countdown notification is looked up by id 42 and the alert by id 43; each helper returns
     * null when nothing with that id is posted.
     */
    private Notification cuenta() { return shadowOf(nm).getNotification(42); }

    private Notification aviso() { return shadowOf(nm).getNotification(43); }

    private static String titulo(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

    private static String texto(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    private static List<String> botones(Notification n) {
        List<String> out = new ArrayList<>();
        // A notification without buttons has null actions; it gives an empty list here, which the
        // silent-ringer test relies on.
        if (n.actions != null) for (Notification.Action a : n.actions) out.add(a.title.toString());
        return out;
    }

    private JSObject estado() { return llamar("estado", new JSObject()).getResult(); }

    /**
     * Moves only the main looper's clock and runs the tasks that come due, which is how the
     * scheduled phase switches fire.
     */
    private void avanzar(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private boolean vibrando() {
        return shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating();
    }

    private JSONObject ultimoCambio() { return cambios.get(cambios.size() - 1); }

    private static void cerca(long esperado, long real) {
        assertTrue("esperado ~" + esperado + ", fue " + real, Math.abs(esperado - real) <= MARGEN);
    }

    // ===================== jobs =====================

    @Test
    public void abrirLaAppCargaElPluginYSuOyente() throws Exception {
        // Still running after setup, so creating the activity and loading the plugin did not fail.
        assertFalse(actividad.isFinishing());
        // The plugin's load() hooked cambio to the service: a service change reaches the webview.
        mostrar("foco", System.currentTimeMillis() + 600_000, 1_500_000, 300_000);
        // Calling mostrar alone is expected to emit nothing, so the single change counted comes
        // from the Pausar press reaching the webview.
        pulsar(cuenta(), "Pausar");
        assertEquals(1, cambios.size());
    }

    @Test
    public void mostrarUnBloqueCorriendoYEnPausa() throws Exception {
        long fin = System.currentTimeMillis() + 600_000;
        PluginCall call = mostrar("foco", fin, 1_500_000, 300_000);
        assertNotNull(call.getResult());
        PomodoroService s = servicio.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Foco", titulo(n));
        // The countdown chronometer is expected to target the exact end that was sent.
        assertEquals(fin, n.when);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(List.of("Pausar", "Terminar"), botones(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The end is expected to be saved in the "sb_pomodoro" preferences, which a restarted
        // service can read back (see reinicioSinIntentRecuperaElEstado).
        assertEquals(fin, app.getSharedPreferences("sb_pomodoro", 0).getLong("finMs", -1));

        // pausado overrides the finMs sent; durations under a minute, or missing, become 60 000.
        llamar("mostrar", new JSObject().put("fase", "descanso").put("finMs", fin)
            .put("restanteMs", 125_000L).put("focusMs", 1_000L).put("pausado", true));
        n = cuenta();
        assertEquals("Descanso", titulo(n));
        // 125 000 ms is 125 s, shown as 2:05.
        assertEquals("En pausa · 2:05", texto(n));
        assertEquals(List.of("Reanudar", "Terminar"), botones(n));
        JSObject e = estado();
        assertEquals(0, e.getLong("finMs"));
        assertTrue(e.getBoolean("pausado"));
        // The 1 000 ms focus is raised to 60 000; breakMs was not sent, so it also becomes 60 000.
        assertEquals(60_000, e.getLong("focusMs"));
        assertEquals(60_000, e.getLong("breakMs"));
    }

    @Test
    public void pausarYReanudarDesdeLaNotificacion() throws Exception {
        mostrar("foco", System.currentTimeMillis() + 600_000, 1_500_000, 300_000);
        pulsar(cuenta(), "Pausar");
        JSONObject c = ultimoCambio();
        assertTrue(c.getBoolean("pausado"));
        assertEquals(0, c.getLong("finMs"));
        // Almost no time passes between mostrar and the press, so the remaining time is expected
        // to be close to the 600 000 ms sent.
        cerca(600_000, c.getLong("restanteMs"));
        assertTrue(texto(cuenta()).startsWith("En pausa · "));
        assertTrue(botones(cuenta()).contains("Reanudar"));

        long restante = c.getLong("restanteMs");
        pulsar(cuenta(), "Reanudar");
        c = ultimoCambio();
        assertFalse(c.getBoolean("pausado"));
        // Resuming is expected to set the end to now plus the time that remained when paused.
        cerca(System.currentTimeMillis() + restante, c.getLong("finMs"));
        assertEquals(c.getLong("finMs"), cuenta().when);
        assertTrue(botones(cuenta()).contains("Pausar"));

        // A repeated REANUDAR does not shift the running end.
        long fin = c.getLong("finMs");
        // The 20 ms pause makes a recomputed end differ from the stored one, so the equality check
        // below would catch a shift.
        Thread.sleep(20);
        llamarServicio(PomodoroService.ACCION_REANUDAR);
        assertEquals(fin, estado().getLong("finMs"));
    }

    private void llamarServicio(String accion) {
        app.startService(new Intent(app, PomodoroService.class).setAction(accion));
        entregar();
    }

    @Test
    public void alFinDelBloqueCambiaDeFaseYSuena() throws Exception {
        mostrar("foco", System.currentTimeMillis() + 1_000, 1_500_000, 300_000);
        // The block ends 1 000 ms ahead, so advancing the looper by that much runs the scheduled
        // switch to the break.
        avanzar(1_000);
        Notification a = aviso();
        assertEquals("Pomodoro — Descanso", titulo(a));
        // "5 min" comes from breakMs 300 000 ms.
        assertEquals("Tomate 5 min de descanso.", texto(a));
        assertEquals(List.of("Listo"), botones(a));
        assertTrue(vibrando());
        assertEquals(ShadowMediaPlayer.State.STARTED, tonos.get(0).getState());
        assertEquals("Descanso", titulo(cuenta()));
        assertTrue(botones(cuenta()).contains("Listo"));
        JSONObject c = ultimoCambio();
        assertEquals("descanso", c.getString("fase"));
        assertTrue(c.getBoolean("sonando"));
        // The break's new end is expected near now plus breakMs.
        cerca(System.currentTimeMillis() + 300_000, c.getLong("finMs"));

        // The next switch was scheduled: back to focus after the break.
        avanzar(300_000);
        assertEquals("Pomodoro — ¡A concentrarse!", titulo(aviso()));
        // "25 min" comes from focusMs 1 500 000 ms.
        assertEquals("Empieza un bloque de foco de 25 min.", texto(aviso()));
        assertEquals("foco", ultimoCambio().getString("fase"));
    }

    @Test
    public void callarDetieneElAvisoYSigueLaCuenta() throws Exception {
        mostrar("foco", System.currentTimeMillis() + 1_000, 1_500_000, 300_000);
        avanzar(1_000);
        pulsar(aviso(), "Listo");
        assertFalse(vibrando());
        // END is the state of a released player, so the tone was released, not only paused.
        assertEquals(ShadowMediaPlayer.State.END, tonos.get(0).getState());
        assertNull(aviso());
        assertFalse(botones(cuenta()).contains("Listo"));
        assertFalse(estado().getBoolean("sonando"));
        // The countdown chronometer stays on after the alert is silenced.
        assertTrue(cuenta().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        // The countdown goes on: the next switch still comes, and callar from the plugin silences it too.
        avanzar(300_000);
        // The 300 000 ms break ends, and the switch back to focus vibrates again.
        assertTrue(vibrando());
        llamar("callar", new JSObject());
        assertFalse(vibrando());
        assertNull(aviso());
        assertEquals("foco", estado().getString("fase"));

        // "Listo" in a fresh process restores the state and schedules the next switch.
        avanzar(1_500_000);
        // The alert posted when the 1 500 000 ms focus block ends is kept before the service is
        // destroyed, so its Listo button can still be pressed.
        Notification a = aviso();
        servicio.destroy();
        // With servicio cleared, the Listo intent builds a new service, which must work from saved
        // state alone.
        servicio = null;
        pulsar(a, "Listo");
        avanzar(300_000);
        // The new service scheduled the next switch itself.
        assertEquals("Pomodoro — ¡A concentrarse!", titulo(aviso()));
        assertEquals("foco", estado().getString("fase"));
    }

    @Test
    public void elAvisoSeCortaSoloALosCincoMinutos() throws Exception {
        mostrar("descanso", System.currentTimeMillis() + 1_000, 1_500_000, 300_000);
        avanzar(1_000);
        int antes = cambios.size();
        // After the break ends the phase is a 25-minute focus block, so no switch falls within
        // these five minutes; the only expected change is the alert stopping on its own.
        avanzar(5 * 60 * 1000);
        assertFalse(vibrando());
        assertNull(aviso());
        assertEquals(List.of("Pausar", "Terminar"), botones(cuenta()));
        // Exactly one more change, and it reports sonando false.
        assertEquals(antes + 1, cambios.size());
        assertFalse(ultimoCambio().getBoolean("sonando"));
        assertEquals("foco", ultimoCambio().getString("fase"));
    }

    @Test
    public void terminarElCiclo() throws Exception {
        mostrar("foco", System.currentTimeMillis() + 600_000, 1_500_000, 300_000);
        pulsar(cuenta(), "Terminar");
        assertFalse(ultimoCambio().getBoolean("activo"));
        // Terminar is expected to stop the service and take it out of the foreground.
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
        assertTrue(shadowOf(servicio.get()).isForegroundStopped());
        assertNull(cuenta());

        // detener from the plugin ends a new cycle the same way.
        servicio = null;
        mostrar("foco", System.currentTimeMillis() + 600_000, 1_500_000, 300_000);
        llamar("detener", new JSObject());
        assertFalse(estado().getBoolean("activo"));
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
    }

    @Test
    public void estadoParaElWebview() throws Exception {
        JSObject e = estado();
        // With nothing started, the state holds only activo, set to false.
        assertEquals(1, e.length());
        assertFalse(e.getBoolean("activo"));

        long fin = System.currentTimeMillis() + 600_000;
        mostrar("descanso", fin, 1_500_000, 300_000);
        e = estado();
        assertTrue(e.getBoolean("activo"));
        assertFalse(e.getBoolean("sonando"));
        assertEquals("descanso", e.getString("fase"));
        assertEquals(fin, e.getLong("finMs"));
        // A running block reports its end and no remaining time.
        assertEquals(0, e.getLong("restanteMs"));
        assertEquals(1_500_000, e.getLong("focusMs"));
        assertEquals(300_000, e.getLong("breakMs"));
        assertFalse(e.getBoolean("pausado"));
    }

    /** The user's answer to the permission dialog, delivered as Android delivers it to the activity. */
    private void responder(String[] permiso, int respuesta) {
        // Robolectric shows a permission request as an activity started for result; the answer
        // goes back to that same intent.
        Intent dialogo = shadowOf(actividad).getNextStartedActivityForResult().intent;
        // The permission is granted before the answer is delivered, so a check made while handling
        // the answer already sees it.
        if (respuesta == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permiso);
        // A result with these two extras is turned by Activity into a call to
        // onRequestPermissionsResult, the callback the bridge handles.
        shadowOf(actividad).receiveResult(dialogo, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permiso)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { respuesta }));
    }

    @Test
    public void pedirPermisoDeAvisos() throws Exception {
        String[] permiso = { Manifest.permission.POST_NOTIFICATIONS };
        PluginCall call = llamar("pedirPermiso", new JSObject());
        // Only the notification permission is requested.
        assertEquals(List.of(permiso), List.of(shadowOf(actividad).getLastRequestedPermission().requestedPermissions));
        // The call stays unanswered until the user replies.
        assertNull(call.getResult());
        responder(permiso, PackageManager.PERMISSION_DENIED);
        assertFalse(call.getResult().getBoolean("otorgado"));

        call = llamar("pedirPermiso", new JSObject());
        responder(permiso, PackageManager.PERMISSION_GRANTED);
        assertTrue(call.getResult().getBoolean("otorgado"));

        // Once granted it answers at once, without asking.
        assertTrue(llamar("pedirPermiso", new JSObject()).getResult().getBoolean("otorgado"));
        // No new permission dialog was started for this call.
        assertNull(shadowOf(actividad).getNextStartedActivityForResult());
    }

    @Test
    public void reinicioSinIntentRecuperaElEstado() throws Exception {
        long fin = System.currentTimeMillis() + 600_000;
        mostrar("descanso", fin, 1_500_000, 300_000);
        // A fresh process: a new service, restarted by the system with a null intent.
        PomodoroService s = Robolectric.buildService(PomodoroService.class).create().get();
        s.onStartCommand(null, 0, 1);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Descanso", titulo(n));
        // The restored notification uses the saved end, so the state came from storage.
        assertEquals(fin, n.when);
        assertFalse(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void tocarLaNotificacionAbreLaApp() throws Exception {
        mostrar("foco", System.currentTimeMillis() + 600_000, 1_500_000, 300_000);
        PendingIntent abrir = cuenta().contentIntent;
        // Sending the content intent starts an activity, which is expected to be MainActivity and
        // to open.
        abrir.send();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(MainActivity.class, i).setup().get());
    }

    // ===================== rules the jobs rest on =====================

    @Test
    public void pausarConElFinYaPasadoGuardaCero() throws Exception {
        // The end passes in real time while the looper's clock stands, so the switch has not run yet.
        mostrar("foco", System.currentTimeMillis() + 1_000, 1_500_000, 300_000);
        // 1 100 ms of real time passes the 1 000 ms end, but the looper never advanced, so the
        // switch has not run.
        Thread.sleep(1_100);
        pulsar(cuenta(), "Pausar");
        // A remaining time already past is reported as 0, not as a negative value, and is shown as
        // 0:00.
        assertEquals(0, estado().getLong("restanteMs"));
        assertEquals("En pausa · 0:00", texto(cuenta()));
    }

    @Test
    public void elAvisoSegunElModoDelTimbre() throws Exception {
        AudioManager am = app.getSystemService(AudioManager.class);
        // In silent mode the alert is expected to have no vibration, no tone and no Listo button,
        // and to be dismissible with a tap.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        mostrar("foco", System.currentTimeMillis() + 1_000, 1_500_000, 300_000);
        avanzar(1_000);
        assertFalse(vibrando());
        assertTrue(tonos.isEmpty());
        assertTrue(botones(aviso()).isEmpty());
        assertTrue((aviso().flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertFalse(estado().getBoolean("sonando"));

        // The mode changes before the next switch, which is therefore expected to vibrate but play
        // no tone, and to post an ongoing alert with Listo.
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        avanzar(300_000);
        assertTrue(vibrando());
        assertTrue(tonos.isEmpty());
        assertEquals(List.of("Listo"), botones(aviso()));
        assertTrue((aviso().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(estado().getBoolean("sonando"));
    }

    @Test
    public void sinNadaGuardadoElServicioSeApaga() throws Exception {
        PomodoroService s = Robolectric.buildService(PomodoroService.class).create().get();
        // With nothing saved, a start with no intent is expected to make the service stop itself.
        s.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(s).isStoppedBySelf());

        // callar with nothing running still starts the service, through entregar, and the service
        // stops itself.
        llamar("callar", new JSObject());
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
        assertFalse(estado().getBoolean("activo"));
    }
}
