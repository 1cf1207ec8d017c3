/*
 * Tests GeradorOM by measuring its output. RMS is used for the hiss and knock levels, a Goertzel
 * filter for the 60 Hz buzz, and the bandaDb and distorcao fields are read block by block. Every
 * generator uses seed 7, so each comparison gives the same result on every run.
 */
package com.fenrelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeradorOMTest {

    /**
     * 1200 samples at 24 000 Hz is 50 ms, so 20 blocks make one second.
     */
    private static final int BLOCO = 1200, SR = 24_000;

    /** Gerador com céu limpo, sem tempestade nem assobio, para medir uma coisa de cada vez. */
    private static GeradorOM calmo(int qualidade, float antenaSinal, float antenaCasa, boolean carregando) {
        GeradorOM g = new GeradorOM(qualidade, 7L);
        // ceu 1 keeps the bands at 0 dB and tempestade 0 leaves out the crackles. dial 1 with
        // desintonia 0 makes the whistle amplitude 0, and movimento is 0.
        g.definirEntradas(1f, 1f, 0f, 1f, antenaSinal, antenaCasa, 0f, carregando, 0f);
        return g;
    }

    private static short[] blocos(GeradorOM g, int n) {
        short[] tudo = new short[n * BLOCO], buf = new short[BLOCO];
        for (int i = 0; i < n; i++) {
            g.proximoBloco(buf);
            System.arraycopy(buf, 0, tudo, i * BLOCO, BLOCO);
        }
        return tudo;
    }

    private static double rms(short[] s) {
        double soma = 0;
        for (short v : s) soma += (double) v * v;
        return Math.sqrt(soma / s.length);
    }

    /** Amplitude da componente de hz (Goertzel). */
    private static double amplitude(short[] s, double hz) {
        // a carries the recurrence and b its previous value. a² + b² − c·a·b is the squared
        // magnitude, and 2/N scales it to the sine's amplitude in sample units.
        double w = 2 * Math.PI * hz / SR, c = 2 * Math.cos(w), a = 0, b = 0;
        for (short v : s) { double n = v + c * a - b; b = a; a = n; }
        return Math.sqrt(a * a + b * b - c * a * b) * 2 / s.length;
    }

    @Test
    public void oChiadoCresceDaQualidadeBoaARuimEComAAntenaFraca() {
        double boa = rms(blocos(calmo(0, 1f, 1f, false), 20));
        double razoavel = rms(blocos(calmo(1, 1f, 1f, false), 20));
        double ruim = rms(blocos(calmo(2, 1f, 1f, false), 20));
        assertTrue(boa < razoavel && razoavel < ruim);
        // antenaSinal 0.15 makes the level factor 2 − 0.15 = 1.85 instead of 1. The 1.5 bound
        // leaves a margin.
        assertTrue(rms(blocos(calmo(1, 0.15f, 1f, false), 20)) > 1.5 * razoavel);
        assertArrayEquals(blocos(calmo(1, 1f, 1f, false), 5), blocos(calmo(1, 1f, 1f, false), 5));
    }

    @Test
    public void oCarregadorTrazOZumbidoDaRedeConformeAAntenaDaCasa() {
        double sem = amplitude(blocos(calmo(0, 1f, 1f, false), 20), 60);
        double casaLonge = amplitude(blocos(calmo(0, 1f, 0.2f, true), 20), 60);
        double casaPerto = amplitude(blocos(calmo(0, 1f, 1f, true), 20), 60);
        // The buzz level is 0.04·antenaCasa. 0.2 gives 0.008 and 1 gives 0.04, a fivefold step,
        // and the test asks for only threefold.
        assertTrue(sem * 5 < casaLonge);
        assertTrue(casaLonge * 3 < casaPerto);
    }

    @Test
    public void aNoiteAsBandasSomemDesiguaisEDeDiaFicamFirmes() {
        GeradorOM dia = calmo(1, 1f, 1f, false), noite = new GeradorOM(1, 7L);
        // ceu 0 gives the full 14 dB fading. ruido and tempestade change the audio but not
        // bandaDb.
        noite.definirEntradas(0f, 0.55f, 1f, 0f, 1f, 1f, 0f, false, 0f);
        short[] buf = new short[BLOCO];
        float[] menor = new float[4], maior = {-99f, -99f, -99f, -99f};
        float desigual = 0f;
        // 1200 blocks of 50 ms make 60 s, which covers a full cycle of even the slowest band (15
        // to 60 s per cycle).
        for (int i = 0; i < 1200; i++) {
            dia.proximoBloco(buf);
            noite.proximoBloco(buf);
            for (int b = 0; b < 4; b++) {
                assertEquals(0f, dia.bandaDb[b], 0f);
                menor[b] = Math.min(menor[b], noite.bandaDb[b]);
                maior[b] = Math.max(maior[b], noite.bandaDb[b]);
                desigual = Math.max(desigual, Math.abs(noite.bandaDb[b] - noite.bandaDb[0]));
            }
        }
        for (int b = 0; b < 4; b++) assertTrue(maior[b] - menor[b] > 6f);
        assertTrue(desigual > 4f);
    }

    @Test
    public void pancadaSeOuveEADistorcaoAssenta() {
        GeradorOM g = calmo(0, 1f, 1f, false);
        double quieto = rms(blocos(g, 4));
        g.pancada(1f);
        // pancada(1) adds 0.6 to a distorcao of 0.
        assertTrue(g.distorcao > 0.5f);
        assertTrue(rms(blocos(g, 1)) > 10 * quieto);
        blocos(g, 40);
        // distorcao shrinks by a factor of 0.1 per second. From 0.6 it drops below 0.01 after
        // about 1.8 s and snaps to 0, so 41 blocks (2.05 s) leave exactly 0.
        assertEquals(0f, g.distorcao, 0f);

        g.arranhar();
        assertTrue(g.distorcao > 0f);
        // The scratch lasts 3600 samples (150 ms), so both measured 50 ms blocks fall inside it.
        assertTrue(rms(blocos(g, 2)) > 2 * quieto);
    }
}
