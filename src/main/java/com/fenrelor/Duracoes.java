/*
 * Gives the length, in samples at SR, of the jingle and of each hour and minute clip. The tables
 * are indexed by hour 0–23 and minute 0–59. The static block scans all 1440 pairs to find the
 * longest spoken time.
 */
package com.fenrelor;

/**
 * Durações, em amostras a {@link #SR} Hz, da vinheta e das locuções de cada
 * hora e de cada minuto.
 */
final class Duracoes {

    static final int SR = 32_000;

    static final int[] HORA = { 32256, 29952, 38016, 38016, 33408, 34560, 32256, 32256, 32256, 32256, 33408, 32256, 33408, 32256, 39168, 33408, 42624, 43776, 39168, 41796, 34560, 43776, 40320, 42624 };
    static final int[] MINUTO = { 30929, 33408, 43776, 43776, 42624, 42624, 44928, 42624, 42624, 43776, 42624, 40320, 44928, 42624, 50688, 42624, 49536, 50688, 48384, 50688, 43776, 48384, 54144, 61056, 58752, 61056, 58752, 58752, 55296, 57600, 47232, 54144, 57600, 58752, 59904, 61056, 58752,
            61056, 59904, 57600, 43776, 57600, 64512, 58752, 61056, 57600, 59904, 57600, 57600, 54144, 49536, 49536, 58752, 59904, 58752, 62333, 59904, 57600, 59904, 63360 };

    static final int VINHETA = 43_248;
    /**
     * Integer division truncates: 43248 × 1000 / 32000 = 1351 ms.
     */
    static final int VINHETA_MS = VINHETA * 1000 / SR;

    /** A maior duração, em ms, de hora mais minuto. */
    static final int FALA_MAX_MS;
    static {
        int m = 0;
        for (int h = 0; h < 24; h++)
            for (int mi = 0; mi < 60; mi++)
                m = Math.max(m, falaMs(h, mi));
        FALA_MAX_MS = m;
    }

    static int falaMs(int h, int mi) {
        // The sum is widened to long before scaling. For example, hour 0 plus minute 0 gives
        // (32256 + 30929) × 1000 / 32000 = 1974 ms.
        return (int) (((long) HORA[h] + MINUTO[mi]) * 1000 / SR);
    }

    private Duracoes() {
    }
}
