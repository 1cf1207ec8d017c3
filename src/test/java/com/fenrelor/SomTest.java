/*
 * Robolectric tests that click the app's sound controls and check three results: the notice from
 * aviso(), the saved Prefs, and the MotorSom state reached through nucleo().som(). Each test first
 * opens a screen with a playing player, through telaComPlayer or the same steps written out. The
 * static flag ShadowAudioEffectComControle.controle makes the device refuse effect control, and
 * the tests expect the choice to be undone and OUTRO_APP to be shown. Private fields are read by
 * name through campo, so renaming them in the engine or core breaks these tests.
 */
package com.fenrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.DynamicsProcessing;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.fenrelor.stubs.ShadowAudioEffectComControle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SomTest extends AppDeTeste {

    /**
     * Exact text expected on screen, and in the notification, whenever the device refuses effect
     * control.
     */
    static final String OUTRO_APP = "Outro aplicativo de efeitos de som está no controle do áudio. "
            + "Desligue aumentadores de volume e equalizadores e marque a caixa de novo.";

    /**
     * The steps run in order: grant permission, open the screen, connect the listener, then report
     * a player (source, title, 180 000 ms) so the engine has playback to act on.
     */
    private void telaComPlayer() {
        conceder();
        abrir();
        conectarEscuta();
        player(Prefs.YOUTUBE, "Música", 180_000);
    }

    /**
     * Finds the noise thread only by its name "sintonia-om" among all JVM threads, so the check
     * depends on the engine naming its thread exactly that.
     */
    private static boolean chiadoTocando() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("sintonia-om") && t.isAlive()) return true;
        return false;
    }

    @Test
    public void radioOmTestaGravaELigaOChiadoComOPlayerTocando() {
        telaComPlayer();
        clicar(R.id.radio_om);

        assertEquals("Rádio OM ligado.", aviso());
        assertTrue(new Prefs(app).radioOm());
        assertTrue(nucleo().som().sintoniaTocando());
        assertTrue(chiadoTocando());

        clicar(R.id.radio_om);
        // The off notice and the stopped state are checked only after 2.5 s of simulated time has
        // passed.
        passar(2_500);
        assertEquals("Rádio OM desligado.", aviso());
        assertFalse(nucleo().som().sintoniaTocando());
    }

    @Test
    public void radioOmRecusadoVoltaADesligadoComOMotivo() {
        telaComPlayer();
        // Set before the click, so the effect built by that click already finds control refused.
        ShadowAudioEffectComControle.controle = false;
        clicar(R.id.radio_om);

        assertEquals(OUTRO_APP, aviso());
        assertFalse(((CheckBox) a.findViewById(R.id.radio_om)).isChecked());
        assertFalse(new Prefs(app).radioOm());
        assertFalse(nucleo().som().sintoniaTocando());
    }

    @Test
    public void periodoDaAoAmbienteOPresetDoDiaEDaNoite() throws Exception {
        telaComPlayer();
        Ambiente amb = campo(nucleo(), "ambiente");

        clicar(R.id.periodo_dia);
        assertEquals(Prefs.DIA, new Prefs(app).periodo());
        // Deltas of 0 demand exact values: day gives 1, 1, 1 for ceu, ruido and dial, while night
        // gives 0, 0.55, 0.
        assertEquals(1f, amb.ceu, 0f);
        assertEquals(1f, amb.ruido, 0f);
        assertEquals(1f, amb.dial, 0f);

        clicar(R.id.periodo_noite);
        assertEquals(0f, amb.ceu, 0f);
        assertEquals(0.55f, amb.ruido, 0f);
        assertEquals(0f, amb.dial, 0f);
    }

    @Test
    public void mudarAQualidadeRecriaOChiado() throws Exception {
        telaComPlayer();
        clicar(R.id.radio_om);
        MotorSom som = nucleo().som();
        // Keeps the current noise object so assertNotSame can prove that a new one was built when
        // quality changed to 2.
        Object antes = campo(som, "ruido");

        clicar(R.id.qualidade_ruim);
        assertEquals(2, new Prefs(app).qualidade());
        assertNotSame(antes, campo(som, "ruido"));
        assertEquals(2, (int) campo(som, "qualidadeAtiva"));
        assertTrue(chiadoTocando());
    }

    @Test
    public void cadaNivelDeVolumeETestadoEAplicadoComSeuAviso() {
        telaComPlayer();
        // Parallel arrays: index i pairs a button with its level and notice, and only level 0
        // expects volumeAtivo to be false.
        int[] botoes = {R.id.volume_forte, R.id.volume_muito, R.id.volume_maximo, R.id.volume_desligado};
        int[] niveis = {1, 2, 3, 0};
        String[] avisos = {"Volume forte ligado.", "Volume muito forte ligado.",
                "Volume máximo ligado: cuidado com os ouvidos.", "Reforço de volume desligado."};
        for (int i = 0; i < botoes.length; i++) {
            clicar(botoes[i]);
            assertEquals(avisos[i], aviso());
            assertEquals(niveis[i], new Prefs(app).volumeNivel());
            assertEquals(niveis[i] > 0, nucleo().som().volumeAtivo());
        }
    }

    @Test
    public void volumeRecusadoVoltaADesligado() {
        telaComPlayer();
        ShadowAudioEffectComControle.controle = false;
        clicar(R.id.volume_muito);

        assertEquals(OUTRO_APP, aviso());
        assertEquals(R.id.volume_desligado, ((RadioGroup) a.findViewById(R.id.volume)).getCheckedRadioButtonId());
        assertEquals(0, new Prefs(app).volumeNivel());
        assertFalse(nucleo().som().volumeAtivo());
    }

    @Test
    public void falhaDoSomChegaANotificacaoEATelaEUmAjusteALimpa() {
        // Radio OM is switched on before any player exists, and control is refused only
        // afterwards, so the failure comes when the player with duration 0 starts.
        conceder();
        abrir();
        conectarEscuta();
        clicar(R.id.radio_om);
        ShadowAudioEffectComControle.controle = false;
        player(Prefs.RADIOSNET, "Notícias", 0);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(OUTRO_APP, aviso());
        // Notification id 1 must carry the same refusal text as the screen.
        assertEquals(OUTRO_APP, shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(nucleo().som().sintoniaTocando());

        // With control restored, changing any setting (here the quality) clears the failure, and
        // the notification goes back to its normal text.
        ShadowAudioEffectComControle.controle = true;
        clicar(R.id.qualidade_boa);
        assertEquals("Falando a hora entre as músicas.",
                shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(nucleo().som().sintoniaTocando());
    }

    @Test
    public void ligarOFoneTrocaACurvaDoEfeito() throws Exception {
        telaComPlayer();
        clicar(R.id.radio_om);
        MotorSom som = nucleo().som();
        DynamicsProcessing dp = campo(som, "dp");
        // Compares pre-EQ channel 0, band 1 against the phone curve, then against the external
        // curve once headphones are present.
        assertEquals(MotorSom.PRE_GANHOS_CELULAR[1], dp.getPreEqBandByChannelIndex(0, 1).getGain(), 0f);

        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
        // Runs the main-looper tasks, so the engine's device-change handling finishes before
        // saidaExterna is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(som.saidaExterna());
        assertEquals(MotorSom.PRE_GANHOS_EXTERNO[1], dp.getPreEqBandByChannelIndex(0, 1).getGain(), 0f);
    }
}
