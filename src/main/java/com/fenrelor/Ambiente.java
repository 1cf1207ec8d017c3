/*
 * Keeps the environment state that sensors report, read by other threads without locks. Level
 * fields are volatile values that are overwritten in place. Strike and scratch events build up in
 * atomic counters, and each read drains them to zero. periodo and sensoresNeutros reset groups of
 * fields to fixed presets.
 */
package com.fenrelor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Estado do ambiente tal como os sensores o descrevem.
 *
 * Campos {@code volatile} e lidos sem cadeado.
 */
final class Ambiente {

    // ── níveis atuais ──────────────────────────────────────────────────────
    volatile float ceu = 1f;
    volatile float ruido = 1f;
    volatile float tempestade = 1f;
    volatile float dial = 1f;
    volatile float antenaSinal = 1f;
    volatile float antenaCasa = 1f;
    volatile float movimento = 0f;
    volatile boolean carregando = false;
    volatile boolean volumeNoMaximo = false;

    // ── eventos: contadores zerados a cada leitura ─────────────────────────
    private final AtomicInteger pancadas = new AtomicInteger();
    private final AtomicInteger arranhoes = new AtomicInteger();
    /** Força da última pancada registada. */
    private volatile float forcaPancada = 0.5f;

    /** Ajusta os níveis ao período; Prefs.DIA conta como dia, o resto como noite. */
    void periodo(int p) {
        // Only Prefs.DIA (0) means day. Any other value, including NOITE (1), gets the night
        // preset (ceu 0, ruido 0.55, dial 0). tempestade is set to 1 either way.
        boolean dia = p == Prefs.DIA;
        ceu = dia ? 1f : 0.0f;
        ruido = dia ? 1f : 0.55f;
        tempestade = 1f;
        dial = dia ? 1f : 0.0f;
    }

    void pancada(float forca) {
        forcaPancada = forca;
        pancadas.incrementAndGet();
    }

    void arranhao() {
        arranhoes.incrementAndGet();
    }

    int pegarPancadas() {
        // getAndSet drains the count atomically, so a strike that lands between the read and the
        // reset is kept for the next read.
        return pancadas.getAndSet(0);
    }

    float forcaPancada() {
        return forcaPancada;
    }

    int pegarArranhoes() {
        return arranhoes.getAndSet(0);
    }

    /** Repõe os sensores nos valores neutros e descarta os eventos pendentes. */
    void sensoresNeutros() {
        antenaSinal = 1f;
        antenaCasa = 1f;
        movimento = 0f;
        // forcaPancada is kept, as are ceu, ruido, tempestade and dial.
        pancadas.set(0);
        arranhoes.set(0);
    }
}
