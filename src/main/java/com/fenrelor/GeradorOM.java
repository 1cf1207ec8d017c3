/*
 * Generates the AM static that MotorSom plays on its own track: 24 kHz mono blocks of hiss, storm
 * crackles, a mains buzz while charging, a whistle from other stations, and the bursts of knocks
 * and scratches. Each block it also moves bandaDb, the gain of the four post-EQ bands (the night
 * fading and the wavering of a moving phone), and distorcao, which a knock or scratch raises and
 * which then settles back to 0. The seed makes the output repeatable.
 */
package com.fenrelor;

import java.util.Random;

/**
 * Chiado de rádio OM, bloco a bloco, a partir do ambiente lido pelos sensores.
 */
final class GeradorOM {

    static final int SR = 24_000;

    /** Cortes das 4 bandas da equalização final: graves, médios, presença e agudos. */
    static final float[] CORTES_BANDAS = {300f, 1200f, 3000f, 20000f};

    /** Nível do chiado por qualidade: boa, razoável, ruim. */
    private static final float[] CHIADO = {0.02f, 0.05f, 0.11f};
    /** Profundidade, em dB, do desvanecimento da noite e da oscilação do movimento. */
    private static final float DESVANECER_DB = 14f, OSCILAR_DB = 6f;

    /** Ganho, em dB, de cada banda da equalização final; movido a cada bloco. */
    final float[] bandaDb = new float[CORTES_BANDAS.length];
    /** 0 limpo, 1 muito distorcido; sobe com pancadas e arranhões e volta a 0. */
    float distorcao = 0f;

    private final Random rnd;
    private final float chiado;

    // entradas, lidas a cada bloco
    private float ceu = 1f, ruido = 1f, tempestade = 1f, dial = 1f;
    private float antenaSinal = 1f, antenaCasa = 1f, movimento = 0f, desintonia = 0f;
    private boolean carregando = false;

    // estado do som
    private long amostra = 0;
    private float passaBaixa = 0f;
    private float estalo = 0f;
    private float impacto = 0f;
    private int arranhando = 0;
    private final float assobioHz;
    /** Fase e velocidade (rad/s) do desvanecimento de cada banda. */
    private final double[] fase = new double[CORTES_BANDAS.length], rapidez = new double[CORTES_BANDAS.length];
    private double faseOscilar = 0.0;

    GeradorOM(int qualidade, long semente) {
        rnd = new Random(semente);
        chiado = CHIADO[Math.max(0, Math.min(2, qualidade))];
        // Cada banda desvanece no seu ritmo, de 15 a 60 s por ciclo, o que deixa a noite desigual.
        for (int b = 0; b < CORTES_BANDAS.length; b++) {
            fase[b] = rnd.nextDouble() * 2 * Math.PI;
            rapidez[b] = 2 * Math.PI / (15.0 + rnd.nextDouble() * 45.0);
        }
        assobioHz = 700f + rnd.nextFloat() * 900f;
    }

    /**
     * Ambiente atual. desintonia: quanto o rádio está fora da estação, 0 = em cima dela; sobe o
     * chiado e o assobio.
     */
    void definirEntradas(float ceu, float ruido, float tempestade, float dial, float antenaSinal,
                         float antenaCasa, float movimento, boolean carregando, float desintonia) {
        this.ceu = ceu;
        this.ruido = ruido;
        this.tempestade = tempestade;
        this.dial = dial;
        this.antenaSinal = antenaSinal;
        this.antenaCasa = antenaCasa;
        this.movimento = movimento;
        this.carregando = carregando;
        this.desintonia = desintonia;
    }

    /** Uma batida no aparelho: um baque no som e distorção proporcional à força. */
    void pancada(float forca) {
        impacto = Math.max(impacto, forca);
        distorcao = Math.min(1f, distorcao + 0.6f * forca);
    }

    /** Mexeram no volume: o potenciômetro arranha por 150 ms. */
    void arranhar() {
        arranhando = SR * 150 / 1000;
        distorcao = Math.min(1f, distorcao + 0.2f);
    }

    /** Preenche o bloco com o próximo trecho do chiado e move bandaDb e distorcao. */
    void proximoBloco(short[] buf) {
        double segundos = buf.length / (double) SR;
        moverBandas(segundos);

        // Antena fraca (0,15) quase dobra o chiado; desintonia soma mais.
        float nivel = chiado * ruido * (2f - antenaSinal) * (1f + desintonia);
        float zumbido = carregando ? 0.04f * antenaCasa : 0f;
        float assobio = 0.01f * (1f - dial) + 0.05f * desintonia;
        double hz = assobioHz + 2000.0 * desintonia;
        // Em média 8 estalos por segundo com tempestade 1.
        double chanceEstalo = tempestade * 8.0 / SR;

        for (int i = 0; i < buf.length; i++, amostra++) {
            double t = amostra / (double) SR;
            // Chiado: ruído branco num passa-baixa simples, como o de um receptor OM.
            passaBaixa += 0.45f * ((float) rnd.nextGaussian() - passaBaixa);
            float s = nivel * passaBaixa;
            if (zumbido > 0f) {
                double w = 2 * Math.PI * 60.0 * t;
                s += zumbido * (float) (Math.sin(w) + 0.5 * Math.sin(2 * w) + 0.3 * Math.sin(3 * w));
            }
            if (assobio > 0f) s += assobio * (float) Math.sin(2 * Math.PI * hz * t);
            if (rnd.nextDouble() < chanceEstalo) estalo = 0.1f + 0.4f * rnd.nextFloat();
            if (estalo > 0.001f) {
                s += estalo * (rnd.nextFloat() * 2f - 1f);
                estalo *= 0.992f;
            }
            if (impacto > 0.001f) {
                s += impacto * (0.6f * (float) Math.sin(2 * Math.PI * 90.0 * t)
                        + 0.4f * (rnd.nextFloat() * 2f - 1f));
                impacto *= 0.9995f;
            }
            if (arranhando > 0) {
                arranhando--;
                if (rnd.nextInt(40) == 0) s += 0.3f * (rnd.nextFloat() * 2f - 1f);
            }
            buf[i] = (short) Math.max(-32768, Math.min(32767, Math.round(s * 32767f)));
        }
        // A distorção assenta em cerca de um segundo e termina exatamente em 0.
        distorcao *= (float) Math.pow(0.1, segundos);
        if (distorcao < 0.01f) distorcao = 0f;
    }

    /** De dia (ceu 1) e parado, as bandas ficam em 0 dB; à noite cada uma some no seu ritmo. */
    private void moverBandas(double segundos) {
        faseOscilar += 2 * Math.PI * 3.0 * segundos;
        float oscila = movimento * OSCILAR_DB * (0.5f + 0.5f * (float) Math.sin(faseOscilar));
        for (int b = 0; b < CORTES_BANDAS.length; b++) {
            fase[b] += rapidez[b] * segundos * (0.5 + rnd.nextDouble());
            float fundo = 0.5f - 0.5f * (float) Math.cos(fase[b]);
            bandaDb[b] = -(1f - ceu) * DESVANECER_DB * fundo - oscila;
        }
    }
}
