/*
 * Base class for the Robolectric tests. Before each test it sets four static fields to null by
 * reflection, so no instance from an earlier test is reused. After each test it switches the core
 * off and waits for any announcement still being spoken. The helpers grant the authorizations,
 * open MainActivity, and replay PrimeiroPlanoService start and stop requests by hand. They also
 * connect the notification listener and create fake players whose metadata and state a test can
 * change. The usual order is conceder, abrir, conectarEscuta, player, and passar moves the fake
 * clock.
 */
package com.fenrelor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.PowerManager;
import android.provider.Settings;

import com.fenrelor.stubs.ShadowAudioEffectComControle;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** O app limpo, com o Robolectric no papel do Android: sobe e para os serviços, liga a escuta. */
abstract class AppDeTeste {

    Application app;
    /** A tela aberta por último. */
    MainActivity a;
    ActivityController<MainActivity> tela;
    private ServiceController<PrimeiroPlanoService> servico;

    @Before
    public void appLimpo() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each pair holds a class simple name and the name of a static field in that class.
        for (String[] c : new String[][]{{"Nucleo", "instancia"}, {"EscutaService", "viva"},
                {"PrimeiroPlanoService", "instancia"}, {"PrimeiroPlanoService", "aviso"}}) {
            Field f = Class.forName("com.fenrelor." + c[0]).getDeclaredField(c[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // This is set again before every test, so a change one test makes does not reach the next.
        ShadowAudioEffectComControle.controle = true;
    }

    @After
    public void fecharApp() {
        // The core is switched off first, and then the helper waits for an announcement already
        // under way.
        nucleo().desligar();
        anuncio();
    }

    Nucleo nucleo() { return Nucleo.get(app); }

    /** As três autorizações que a tela de permissões pede. */
    void conceder() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + EscutaService.class.getName());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    MainActivity abrir() {
        // setup() takes the activity through its whole start-up. servicos() then runs any service
        // start that the activity requested.
        tela = Robolectric.buildActivity(MainActivity.class).setup();
        a = tela.get();
        servicos();
        return a;
    }

    void clicar(int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Faz o que o Android faz com os pedidos de subir e parar o PrimeiroPlanoService. */
    PrimeiroPlanoService servicos() {
        ShadowLooper.idleMainLooper();
        ShadowApplication sa = shadowOf(app);
        // Robolectric only records service requests. Each recorded start is replayed into one
        // ServiceController, and the service is created on the first start. Each stop destroys the
        // service and clears the reference, so the method returns null when the service is stopped
        // or was never started.
        for (Intent i; (i = sa.getNextStartedService()) != null; ) {
            if (servico == null) servico = Robolectric.buildService(PrimeiroPlanoService.class, i).create();
            servico.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = sa.getNextStoppedService()) != null; ) {
            if (servico != null) servico.destroy();
            servico = null;
        }
        ShadowLooper.idleMainLooper();
        return servico == null ? null : servico.get();
    }

    /** O sistema liga o ouvinte de notificações, que passa as sessões de mídia ao núcleo. */
    void conectarEscuta() {
        Robolectric.buildService(EscutaService.class).create().get().onListenerConnected();
    }

    MediaController player(String pacote, String titulo, long duracaoMs) {
        // The session is only used for its token. Adding the controller to the MediaSessionManager
        // shadow makes it appear as an active session.
        MediaController c = new MediaController(app, new MediaSession(app, pacote).getSessionToken());
        shadowOf(c).setPackageName(pacote);
        shadowOf(c).setMetadata(metadados(titulo, duracaoMs));
        shadowOf(c).setPlaybackState(estado(PlaybackState.STATE_PLAYING));
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(c);
        ShadowLooper.idleMainLooper();
        return c;
    }

    static MediaMetadata metadados(String titulo, long duracaoMs) {
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, titulo)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duracaoMs).build();
    }

    static PlaybackState estado(int s) {
        return new PlaybackState.Builder().setState(s, 0, 1f).build();
    }

    void item(MediaController c, String titulo, long duracaoMs) {
        shadowOf(c).executeOnMetadataChanged(metadados(titulo, duracaoMs));
        ShadowLooper.idleMainLooper();
    }

    static void passar(long ms) {
        ShadowLooper.idleMainLooper();
        // Pending tasks run first. Then the main looper clock moves forward by ms and runs the
        // delayed tasks that fall inside that span.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    /** Espera o anúncio em curso terminar e devolve o último hh:mm falado ("" se nenhum). */
    String anuncio() {
        Anunciador anunciador = nucleo().anunciador();
        // The method yields while the announcer is busy and gives up at 15 000 ms on
        // System.currentTimeMillis. Either way it returns the last announcement.
        long limite = System.currentTimeMillis() + 15_000;
        while (anunciador.estaOcupado() && System.currentTimeMillis() < limite) Thread.yield();
        return anunciador.ultimoAnuncio();
    }

    static String aviso() { return ShadowToast.getTextOfLatestToast(); }

    @SuppressWarnings("unchecked")
    static <T> T campo(Object dono, String nome) throws Exception {
        Field f = dono.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return (T) f.get(dono);
    }
}
