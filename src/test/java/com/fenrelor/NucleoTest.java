/*
 * Runs the core in Robolectric with a fake player and checks when the time is spoken. It is spoken
 * after a track is heard for about 30 s and then changed, and every four minutes into a long item.
 * It is not spoken when a track is skipped, while paused, or with spoken time off. Other tests
 * cover the on/off switch, the 15-minute idle alarm and the shortcut buttons. Time moves only
 * through passar, so every duration is exact on the fake clock.
 */
package com.fenrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NucleoTest extends AppDeTeste {

    static final String OUTRO = "com.exemplo.musica";

    /**
     * The listener is connected before the player is added, so the core sees the session from the
     * start.
     */
    private MediaController comPlayer(long duracaoMs) {
        conceder();
        abrir();
        conectarEscuta();
        return player(OUTRO, "Primeira", duracaoMs);
    }

    private boolean anunciando() { return nucleo().anunciador().estaOcupado(); }

    /** Os hh:mm que um anúncio feito entre antes e depois pode dizer. */
    private static List<String> horarios(long antes, long depois) {
        List<String> l = new ArrayList<>();
        // Stepping by 30 s from antes to 60 s past depois puts every minute the announcement could
        // name into the list, including the next one.
        for (long t = antes; t <= depois + 60_000; t += 30_000) l.add(Par.de(t).toString());
        return l;
    }

    @Test
    public void musicaOuvidaAteOFimAnunciaAHoraEPuladaNao() {
        MediaController c = comPlayer(180_000);
        // 31 s of a 180 s track are heard before the change.
        passar(31_000);
        long antes = System.currentTimeMillis();
        item(c, "Segunda", 200_000);
        assertTrue(anunciando());
        String falado = anuncio();
        assertTrue(falado, horarios(antes, System.currentTimeMillis()).contains(falado));

        // After only 20 s the track counts as skipped.
        passar(20_000);
        item(c, "Terceira", 200_000);
        assertFalse(anunciando());
    }

    @Test
    public void semHoraFaladaNadaEAnunciado() {
        MediaController c = comPlayer(180_000);
        clicar(R.id.hora_falada);
        assertFalse(new Prefs(app).fenreLor());

        passar(31_000);
        item(c, "Segunda", 200_000);
        assertFalse(anunciando());
        assertEquals("", anuncio());
    }

    @Test
    public void itemLongoEAnunciadoACadaQuatroMinutos() {
        comPlayer(20 * 60_000);
        // At 3 minutes into a 20-minute item nothing is spoken yet. At 4 minutes it is, with 100
        // ms to spare.
        passar(3 * 60_000);
        assertFalse(anunciando());
        passar(60_000 + 100);
        assertTrue(anunciando());
        assertFalse(anuncio().isEmpty());
    }

    @Test
    public void semDuracaoSoViraItemLongoDepoisDeDezMinutosOuvidos() {
        // A duration of 0 means the length is unknown.
        comPlayer(0);
        passar(9 * 60_000);
        assertFalse(anunciando());
        passar(60_000 + 100);
        assertTrue(anunciando());
    }

    @Test
    public void trocaDentroDe800msEORepiqueDoMesmoItem() {
        MediaController c = comPlayer(180_000);
        passar(31_000);
        item(c, "Segunda", 200_000);
        anuncio();

        // O repique 500 ms depois não recomeça a conta da "Segunda".
        passar(500);
        // Counted from the start of Segunda this adds up to 500 + 29 600 = 30 100 ms. That is
        // enough only because the retitled item, arriving within 800 ms, keeps the same count.
        item(c, "Segunda (ao vivo)", 200_000);
        passar(29_600);
        item(c, "Terceira", 200_000);
        assertTrue(anunciando());
        anuncio();

        // 29 s não bastam.
        passar(29_000);
        // Together with the previous step, this puts the threshold between 29 000 and 30 100 ms.
        item(c, "Quarta", 200_000);
        assertFalse(anunciando());
    }

    @Test
    public void pausaNaoContaComoTempoOuvido() {
        MediaController c = comPlayer(180_000);
        passar(20_000);
        // There are 20 s before the pause and 5 s after it, 25 s of play. The 60 s of pause would
        // push past the threshold if they counted.
        shadowOf(c).executeOnPlaybackStateChanged(estado(PlaybackState.STATE_PAUSED));
        passar(60_000);
        shadowOf(c).executeOnPlaybackStateChanged(estado(PlaybackState.STATE_PLAYING));
        passar(5_000);
        item(c, "Segunda", 200_000);
        assertFalse(anunciando());
    }

    @Test
    public void falarAgoraPassaPeloServicoEAnuncia() {
        conceder();
        abrir();
        clicar(R.id.falar_agora);
        assertEquals("Falando a hora…", aviso());
        // The service must exist after the click, which shows the request goes through it.
        assertNotNull(servicos());
        assertFalse(anuncio().isEmpty());
    }

    @Test
    public void aChaveDesligaEReligaONucleo() throws Exception {
        comPlayer(180_000);
        clicar(R.id.volume_forte);
        // After the volume click the private map estados holds one entry, and switching off must
        // empty it.
        Map<?, ?> estados = campo(nucleo(), "estados");
        assertEquals(1, estados.size());

        clicar(R.id.ativo);
        assertFalse(nucleo().ligado());
        assertNull(servicos());
        assertTrue(estados.isEmpty());
        assertFalse(nucleo().som().volumeAtivo());
        assertFalse(a.findViewById(R.id.falar_agora).isEnabled());
        // A pessoa sai do app e volta: a chave fica como ela deixou.
        tela.pause().resume();
        assertFalse(nucleo().ligado());
        assertNull(servicos());

        clicar(R.id.ativo);
        assertTrue(nucleo().ligado());
        assertNotNull(servicos());
        assertTrue(nucleo().som().volumeAtivo());
    }

    @Test
    public void quinzeMinutosSemNadaTocandoDesligamONucleo() {
        conceder();
        abrir();
        ShadowAlarmManager alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm ocioso = alarmes.peekNextScheduledAlarm();
        // The time left on the elapsed-realtime clock must be within (15 min − 1 s, 15 min].
        long falta = ocioso.triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(falta > 15 * 60_000L - 1_000 && falta <= 15 * 60_000L);

        // Idling after the alarm fires runs its handler, which switches the core off and stops the
        // service.
        alarmes.fireAlarm(ocioso);
        ShadowLooper.idleMainLooper();
        assertFalse(nucleo().ligado());
        assertNull(servicos());
    }

    @Test
    public void oAlarmeDeOciosidadeSoFicaArmadoSemNadaTocandoESemReforco() {
        MediaController c = comPlayer(180_000);
        ShadowAlarmManager alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // There is no alarm while a player is playing. A pause arms one and the volume button
        // removes it.
        assertTrue(alarmes.getScheduledAlarms().isEmpty());

        shadowOf(c).executeOnPlaybackStateChanged(estado(PlaybackState.STATE_PAUSED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, alarmes.getScheduledAlarms().size());

        clicar(R.id.volume_forte);
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
    }

    @Test
    public void atalhosAbremAAcessibilidadeEOsPlayersInstalados() {
        conceder();
        abrir();
        clicar(R.id.abrir_acessibilidade);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // With YouTube not installed, its button is hidden and a click shows the failure toast.
        assertEquals(View.GONE, a.findViewById(R.id.abrir_youtube).getVisibility());
        clicar(R.id.abrir_youtube);
        assertEquals("Não consegui abrir o YouTube.", aviso());

        // Registering a launcher activity under Prefs.YOUTUBE and reopening the screen makes the
        // button visible.
        ComponentName yt = new ComponentName(Prefs.YOUTUBE, Prefs.YOUTUBE + ".Inicio");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(yt);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(yt, f);
        abrir();

        assertEquals(View.VISIBLE, a.findViewById(R.id.abrir_youtube).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.abrir_radiosnet).getVisibility());
        clicar(R.id.abrir_youtube);
        assertEquals(Prefs.YOUTUBE, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }
}
